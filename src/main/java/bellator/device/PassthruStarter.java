package bellator.device;

final class PassthruStarter
{
    final PassthruState state;

    final Thread rx;

    final Thread tx;

    /**
     * Both threads share one state, run at maximum priority, and start at once.
     */
    PassthruStarter(final FrameQueue context)
    {
        state = new PassthruState(context);

        rx = new Thread(new ReceiveLoop(state), "dnspassthru_rx");
        rx.setPriority(10);

        tx = new Thread(new UdpSendLoop(state), "dnspassthru_tx");
        tx.setPriority(10);

        rx.start();
        tx.start();
    }
}
