/*
 * Runs each relay against a real server on the loopback address, while a Link plays the tethered
 * side so every packet sent toward the client can be taken and checked. The TCP test acts as the
 * client by hand: it reads the relay's SYN-ACK, sends data and ACKs through onReceive, and follows
 * the close from both sides. The UDP test passes one datagram each way through a forwarder. The
 * DNS test writes two queries straight into a passthru relay's shared ring and answers them out of
 * order, checking that each reply goes back to the port that asked and still carries its ID.
 */
package bellator.device;

import static bellator.device.Packets.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3's relays, each against a loopback server: TCP, UDP and the DNS relay. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    /**
     * Shared by each test's relays; its queue collects every IPv4 packet they send toward the
     * client.
     */
    private final Link link = new Link(LOOPBACK);

    @Before
    public void loadLibrary() {
        // Runs before every test; loading the same library again in one class loader has no
        // further effect.
        System.loadLibrary("bellator");
    }

    /** A TCP segment from the client, as TcpConnection.onReceive reads it. */
    private static byte[] segment(final int seq, final int ack, final int flags, final String data) {
        // Ports and checksum stay zero; onReceive is given the header and data lengths separately.
        final byte[] tcp = new byte[20 + data.length()];
        ByteUtils.writeInt32BE(tcp, 4, seq);
        ByteUtils.writeInt32BE(tcp, 8, ack);
        // A data offset of 5 words, so the segment has a 20-byte header with no options.
        tcp[12] = 0x50;
        tcp[13] = (byte) flags;
        ByteUtils.writeUint16BE(tcp, 14, 65535);
        System.arraycopy(data.getBytes(), 0, tcp, 20, data.length());
        return tcp;
    }

    private byte[] nextSegment(final int flags) throws Exception {
        final byte[] packet = link.take();
        assertTrue(checksOut(packet, 0));
        assertEquals(6, packet[9]);
        assertEquals(CLIENT, ByteUtils.readInt32BE(packet, 16));
        // The flags byte sits at 20 + 13; the tests expect 0x12 for SYN-ACK, 0x10 for ACK, 0x18
        // for PSH-ACK and 0x11 for FIN-ACK.
        assertEquals(flags, packet[33]);
        return packet;
    }

    @Test
    public void tcpCarriesDataBothWaysAndCloses() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            final TcpConnection connection = new TcpConnection(link, new Timer(true), CLIENT, LOOPBACK,
                    40000, server.getLocalPort(), 1000, 1001, 1400);
            connection.start();
            // start makes the relay's socket connect, so accept returns that socket as the
            // server's end.
            final Socket peer = server.accept();
            final byte[] synAck = nextSegment(0x12);
            // The SYN-ACK must acknowledge 1001 as the client's next sequence number; the relay's
            // own sequence number, plus one for its SYN, is what the client acknowledges from here
            // on.
            assertEquals(1001, ByteUtils.readInt32BE(synAck, 28));
            final int seq = ByteUtils.readInt32BE(synAck, 24) + 1;

            // A bare ACK with no data completes the handshake.
            byte[] tcp = segment(1001, seq, 0x10, "");
            connection.onReceive(tcp, 0, 20, 0);
            tcp = segment(1001, seq, 0x18, "hello");
            connection.onReceive(tcp, 0, 20, 5);
            // The relay acknowledges the 5 data bytes: 1001 + 5 = 1006.
            assertEquals(1006, ByteUtils.readInt32BE(nextSegment(0x10), 28));
            final InputStream in = peer.getInputStream();
            assertEquals("hello", new String(readFully(in, 5)));

            peer.getOutputStream().write("world".getBytes());
            final byte[] data = nextSegment(0x18);
            assertEquals(seq, ByteUtils.readInt32BE(data, 24));
            // Data from the server comes back at the relay's next sequence number, with its
            // payload after the 20-byte IP and 20-byte TCP headers at offset 40.
            assertEquals("world", new String(data, 40, 5));
            connection.onReceive(segment(1006, seq + 5, 0x10, ""), 0, 20, 0);

            peer.close();
            // Closing the server's socket makes the relay send FIN-ACK at seq + 5, just after the
            // data it sent.
            assertEquals(seq + 5, ByteUtils.readInt32BE(nextSegment(0x11), 24));
            // The client's own FIN at 1006 also acknowledges the relay's FIN, which takes one
            // sequence number, hence seq + 6.
            connection.onReceive(segment(1006, seq + 6, 0x11, ""), 0, 20, 0);
            // The relay acknowledges the client's FIN with 1006 + 1 = 1007, and only then does the
            // connection report itself closed.
            assertEquals(1007, ByteUtils.readInt32BE(nextSegment(0x10), 28));
            assertTrue(connection.isClosed());
        }
    }

    @Test
    public void udpForwarderRelaysBothWays() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            final UdpForwarder forwarder = new UdpForwarder(link, CLIENT, LOOPBACK, 5000, server.getLocalPort());
            forwarder.start();
            // The bytes reach the server as one datagram with the same content.
            forwarder.send("question".getBytes(), 0, 8);
            final DatagramPacket received = new DatagramPacket(new byte[100], 100);
            server.receive(received);
            assertEquals("question", new String(received.getData(), 0, received.getLength()));
            // The answer goes to the source of the received datagram, which is the forwarder's
            // socket.
            server.send(new DatagramPacket("answer".getBytes(), 6, received.getSocketAddress()));

            // The answer comes back on the link as UDP from the server's address and port to
            // client port 5000, with its payload after the 28 header bytes.
            final byte[] reply = link.take();
            assertTrue(checksOut(reply, 0));
            assertEquals(LOOPBACK, ByteUtils.readInt32BE(reply, 12));
            assertEquals(CLIENT, ByteUtils.readInt32BE(reply, 16));
            assertEquals(server.getLocalPort(), ByteUtils.readUint16BE(reply, 20));
            assertEquals(5000, ByteUtils.readUint16BE(reply, 22));
            assertEquals("answer", new String(reply, 28, 6));
            forwarder.stop();
        }
    }

    /** Queues a DNS query as IP does for the client's port and the server's address and port. */
    private static void query(final PassthruState state, final int clientPort, final int serverPort, final int id) {
        // Holds the buffers' monitor while the slot and count change, and notify wakes a thread
        // waiting on that monitor.
        synchronized (state.buffers) {
            // Slots are filled backward from head in a ring of 32: with head 0, the first query
            // takes slot 0 and the second takes -1 + 32 = 31.
            int slot = state.head - state.count++;
            if (slot < 0) slot += 32;
            state.sourceAddresses[slot] = CLIENT;
            state.destinationAddresses[slot] = LOOPBACK;
            state.sourcePorts[slot] = clientPort;
            state.destinationPorts[slot] = serverPort;
            // A 12-byte DNS header with only the ID set.
            final byte[] query = new byte[12];
            ByteUtils.writeUint16BE(query, 0, id);
            System.arraycopy(query, 0, state.buffers[slot], 0, 12);
            state.sizes[slot] = 12;
            state.buffers.notify();
        }
    }

    @Test
    public void dnsRepliesGoBackToTheQueryWithTheirId() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            final PassthruStarter relay = new PassthruStarter(link);
            // Two queries from different client ports to the same server, told apart by their IDs.
            query(relay.state, 5353, server.getLocalPort(), 0x1111);
            query(relay.state, 6363, server.getLocalPort(), 0x2222);
            final DatagramPacket first = new DatagramPacket(new byte[100], 100);
            server.receive(first);
            final DatagramPacket second = new DatagramPacket(new byte[100], 100);
            server.receive(second);
            // The server answers the second query first, echoing each unchanged, so every reply
            // carries its query's ID.
            server.send(new DatagramPacket(second.getData(), second.getLength(), second.getSocketAddress()));
            server.send(new DatagramPacket(first.getData(), first.getLength(), first.getSocketAddress()));

            // Replies arrive in answer order, and each must go to the port that sent its ID:
            // 0x1111 to 5353 and 0x2222 to 6363; the ID sits just after the 28 header bytes.
            for (final int id : new int[] {0x2222, 0x1111}) {
                final byte[] reply = link.take();
                assertTrue(checksOut(reply, 0));
                assertEquals(LOOPBACK, ByteUtils.readInt32BE(reply, 12));
                assertEquals(CLIENT, ByteUtils.readInt32BE(reply, 16));
                assertEquals(server.getLocalPort(), ByteUtils.readUint16BE(reply, 20));
                assertEquals(id == 0x1111 ? 5353 : 6363, ByteUtils.readUint16BE(reply, 22));
                assertEquals(id, ByteUtils.readUint16BE(reply, 28));
            }
            // After the state is closed, both relay threads are joined so they end before the
            // server socket is closed.
            relay.state.close();
            relay.rx.join();
            relay.tx.join();
        }
    }
}
