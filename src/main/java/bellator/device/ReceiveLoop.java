/*
 * Receives datagrams on the shared socket and sends each back over the link to the endpoint
 * recorded for its ID. The outer loop waits on the state for a socket it has not used yet; the
 * inner loop receives until an IOException sends it back to wait. The thread returns only once the
 * state is closed.
 */
package bellator.device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

final class ReceiveLoop implements Runnable
{
    private final PassthruState state;

    ReceiveLoop(final PassthruState state)
    {
        this.state = state;
    }

    @Override
    public final void run()
    {
        final PassthruState state = this.state;

        // Same headroom DhcpHandler leaves before its message: the link header plus 0x14 and 8
        // bytes.
        final int headroom = state.owner.headerSize + 0x14 + 8;
        DatagramSocket socket = null;
        while (true)
        {
            // Wait until a new socket is available
            synchronized (state)
            {
                while (true)
                {
                    if (state.closed)
                    {
                        return;
                    }

                    // Requiring a different socket keeps a failed one from being read again.
                    if (state.socket != null
                        && socket != state.socket)
                    {
                        socket = state.socket;
                        break;
                    }

                    // Interrupts are ignored; the loop simply checks again.
                    try
                    {
                        state.wait();
                    }
                    catch (final InterruptedException e)
                    {
                    }
                }
            }

            try
            {
                final byte[] datagramBuffer = new byte[2048];
                final DatagramPacket packet = new DatagramPacket(
                    datagramBuffer, datagramBuffer.length);

                do
                {
                    // setData resets the length to the full 2048 bytes; without it each receive
                    // would be cut to the previous datagram's length.
                    packet.setData(datagramBuffer);
                    socket.receive(packet);

                    final int length = packet.getLength();
                    // Datagrams under 12 bytes or over bufferSize are dropped; continue goes to
                    // the next receive.
                    if (length < 12 || length > state.bufferSize)
                    {
                        continue;
                    }

                    final int payloadLength =
                        length + headroom;

                    // The first two bytes are read unsigned and shifted by one, so the ID is never
                    // 0 and cannot match a slot find has cleared.
                    final int id = ByteUtils.readUint16BE(
                        packet.getData(), packet.getOffset()) + 1;

                    final int source;
                    final int destination;
                    final int sourcePort;
                    final int destinationPort;
                    synchronized (state)
                    {
                        // find clears the slot it returns, so a second reply with the same ID is
                        // dropped.
                        final int index = state.idTable.find(id);
                        if (index < 0)
                        {
                            continue;
                        }

                        source = state.idTable.sourceAddresses[index];
                        destination = state.idTable.destinationAddresses[index];
                        sourcePort = state.idTable.sourcePorts[index];
                        destinationPort = state.idTable.destinationPorts[index];
                    }

                    // The data goes at headroom in a buffer sized by paddedLength, then goes back
                    // with endpoints swapped: from the stored destination to the stored source.
                    final byte[] payload = new byte[
                        state.owner.paddedLength(payloadLength)];
                    System.arraycopy(packet.getData(), packet.
                        getOffset(), payload, headroom, length);

                    UdpSession.sendUdp(state.owner, payload,
                        length, destination, source, destinationPort, sourcePort);
                }
                while (true);
            }
            catch (final IOException e)
            {
                // An IOException, including the one receive throws once close shuts the socket,
                // returns to waiting.
                continue;
            }
        }
    }
}
