/*
 * Drains PassthruState's 32-slot ring of queued UDP payloads and sends each to its resolved
 * destination. Under the buffers lock it waits for a nonzero count and trades its packet's array
 * for the queued one. Under the queue lock it opens the shared socket if needed and records the
 * packet's id and addresses in the idTable ring before sending. The loop returns once closed is
 * set.
 */
package bellator.device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.UnknownHostException;

final class UdpSendLoop implements Runnable
{
    private final PassthruState queue;

    UdpSendLoop(PassthruState queue)
    {
        this.queue = queue;
    }

    @Override
    public final void run()
    {
        PassthruState queue = this.queue;

        // One packet is reused for every send; its backing array is exchanged with queue slots
        // rather than copied.
        DatagramPacket packet = new DatagramPacket(
            new byte[queue.bufferSize], queue.bufferSize);

        for (;;)
        {
            byte[] b;

            int sourcePort;
            int source;
            int destination;
            int destinationPort;

            synchronized (queue.buffers)
            {
                for (;;)
                {
                    if (queue.closed) return;

                    if (queue.count > 0) break;

                    // An interrupt just loops back to recheck closed and count.
                    try { queue.buffers.wait(); }
                    catch (InterruptedException e) { /* wait some more */ }
                }

                --queue.count;

                b = packet.getData();

                packet.setData(queue.buffers[queue.head],
                    0, queue.sizes[queue.head]);

                // The packet's previous array goes back into the slot, so producer and consumer
                // trade arrays instead of allocating.
                queue.buffers[queue.head] = b;

                source = queue.sourceAddresses[queue.head];
                destination = queue.destinationAddresses[queue.head];
                sourcePort = queue.sourcePorts[queue.head];
                destinationPort = queue.destinationPorts[queue.head];

                // head moves downward and wraps at 32: head 0 becomes -1, then 31.
                if (--queue.head < 0) queue.head += 32;
            }

            // A destination that cannot be resolved drops the packet, whose array has already left
            // the ring.
            try { packet.setAddress(queue.resolve(destination)); }
            catch (UnknownHostException e) { continue; }

            packet.setPort(destinationPort);

            DatagramSocket socket;
            synchronized (queue)
            {
                if (queue.closed) return;

                socket = queue.socket;

                if (socket == null)
                {
                    try
                       { socket = new DatagramSocket(); queue.socket = socket; }
                    catch (IOException e) { continue; }

                    // notify wakes one thread waiting on the queue monitor once a new socket is
                    // stored.
                    queue.notify();
                }

                // The id is the payload's first two bytes read big-endian plus one, so bytes 0x12
                // 0x34 give 4661; it is never 0, unlike a cleared slot.
                int id = ByteUtils.readUint16BE(packet.getData(), 0) + 1;

                // record the packet in the next slot of the 32-entry ring
                if (++queue.idTable.index >= 32) queue.idTable.index -= 32;

                queue.idTable.ids[queue.idTable.index] = id;
                queue.idTable.sourceAddresses[queue.idTable.index] = source;
                queue.idTable.destinationAddresses[queue.idTable.index] = destination;
                queue.idTable.sourcePorts[queue.idTable.index] = sourcePort;
                queue.idTable.destinationPorts[queue.idTable.index] = destinationPort;
            }

            // The send runs outside the lock, so the queue monitor is free during network I/O.
            try { socket.send(packet); }
            catch (IOException e)
            {
                // On a send failure the slot just recorded is cleared, index is stepped back, and
                // the socket is closed so the next packet opens a new one.
                synchronized (queue)
                {
                    // drop the slot recorded for the packet that failed
                    queue.idTable.ids[queue.idTable.index] = 0;
                    // Stepping back from 0 wraps to 31, so the next record reuses the cleared
                    // slot.
                    if (--queue.idTable.index < 0) queue.idTable.index += 32;

                    socket.close(); queue.socket = null;
                }
            }
        }
    }
}
