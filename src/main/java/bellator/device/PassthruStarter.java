/*
 * Builds one PassthruState for the link and starts two threads sharing it, running ReceiveLoop and
 * UdpSendLoop, both at maximum priority, before the constructor returns.
 */
package bellator.device;

final class PassthruStarter
{
    final PassthruState state;

    final Thread rx;

    final Thread tx;

    PassthruStarter(final FrameQueue link)
    {
        state = new PassthruState(link);

        rx = new Thread(new ReceiveLoop(state), "dnspassthru_rx");
        rx.setPriority(Thread.MAX_PRIORITY);

        tx = new Thread(new UdpSendLoop(state), "dnspassthru_tx");
        tx.setPriority(Thread.MAX_PRIORITY);

        rx.start();
        tx.start();
    }
}
