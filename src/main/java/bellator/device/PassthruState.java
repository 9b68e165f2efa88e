/*
 * Holds what the receive and send threads share: the socket, the table of pending query IDs, 32
 * preallocated buffers with per-slot endpoints, and a lazily filled cache of resolved name server
 * addresses. ReceiveLoop waits on this object for a socket, and close wakes waiters on both this
 * object and buffers.
 */
package bellator.device;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

final class PassthruState
{
    private final int[] addresses;

    private final InetAddress[] resolved;

    final QueryTable idTable = new QueryTable();

    final int[] sourceAddresses = new int[32];

    final int[] destinationAddresses = new int[32];

    final int[] sourcePorts = new int[32];

    final int[] destinationPorts = new int[32];

    final byte[][] buffers = new byte[32][];

    final int[] sizes = new int[32];

    final int bufferSize;

    int count;

    int head;

    DatagramSocket socket;

    volatile boolean closed;

    final FrameQueue owner;

    PassthruState(final FrameQueue owner)
    {
        this.owner = owner;
        this.addresses = owner.nameServers;
        this.resolved = new InetAddress[addresses.length];

        // Payload room once 28 header bytes are taken from maxPayload; 1500 gives 1472.
        // ReceiveLoop drops datagrams longer than this.
        this.bufferSize = owner.maxPayload - 28;
        for (int i = buffers.length; i > 0;)
        {
            buffers[--i] = new byte[bufferSize];
        }
    }

    /**
     * Addresses in nameServers are resolved once and then cached. Any other address is resolved on every
     * call.
     */
    final InetAddress resolve(final int address) throws UnknownHostException
    {
        for (int i = addresses.length; i > 0;)
        {
            // Index i ties an address to its cache slot; if getByName throws UnknownHostException
            // the slot stays null, so the next call tries again.
            if (addresses[--i] == address)
            {
                final InetAddress existing = resolved[i];
                if (existing == null)
                {
                    return resolved[i] =
                        InetAddress.getByName(IP.toAddressString(address));
                }

                return existing;
            }
        }

        return InetAddress.
            getByName(IP.toAddressString(address));
    }

    final synchronized void close()
    {
        // Runs once; later calls see closed and return.
        if (!closed)
        {
            closed = true;

            if (socket != null)
            {
                socket.close();
                socket = null;
            }

            // Waiters on buffers are woken after count is reset and every buffer is set to null.
            synchronized (buffers)
            {
                count = 0;

                Arrays.fill(buffers, null);
                buffers.notifyAll();
            }

            // Wakes ReceiveLoop, which waits on this object and returns once it sees closed.
            notifyAll();
        }
    }
}
