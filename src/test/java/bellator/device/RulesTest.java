/*
 * Tests the rules that the tethering stack rests on, each driven directly. Packets built by
 * Packets go into IP.onPacket and replies are taken from a Link, which covers what IP drops, its
 * ICMP replies, and its DHCP ACK and NAK. OptionTable is parsed and serialized on its own, two
 * tunnels read from in-memory streams to check how they frame data, and TCP connections and UDP
 * sessions are compared by endpoint key to check that their order holds. Each test gets a fresh IP
 * over the Link, which is stopped afterward.
 */
package bellator.device;

import static bellator.device.Packets.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the tethering jobs rest on: what IP drops, DHCP's answers, framing and lookup. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Link link = new Link(0x08080808, 0x08080404);
    private IP ip;

    @Before
    public void start() {
        System.loadLibrary("bellator");
        ip = new IP(link);
    }

    @After
    public void stop() {
        ip.stop();
    }

    private void send(final byte[] packet) {
        // Hands the whole array to IP as one packet starting at offset 0.
        ip.onPacket(packet, 0, packet.length);
    }

    @Test
    public void ipDropsBadChecksumsAndFragmentsAndAnswersTtlZero() throws Exception {
        final byte[] bad = echo(1, "ping");
        // Flipping one bit of the header checksum makes the header sum fail.
        bad[10] ^= 1;
        send(bad);
        final byte[] badIcmp = echo(1, "ping");
        // Byte 22 is the ICMP checksum, so the ICMP sum fails; the header checksum is cleared and
        // recomputed so that only the ICMP sum is wrong.
        badIcmp[22] ^= 1;
        badIcmp[10] = badIcmp[11] = 0;
        ByteUtils.writeUint16BE(badIcmp, 10, ~sum(0, badIcmp, 0, 20));
        send(badIcmp);
        // The 8-byte ICMP header and 4 data bytes, whose checksum still matches, so these packets
        // can be rejected only because they are fragments.
        final byte[] icmp = new byte[12];
        System.arraycopy(echo(1, "ping"), 20, icmp, 0, 12);
        // 0x2000 sets the more-fragments flag and 0x0001 gives a fragment offset of 1; both are
        // dropped.
        send(ip(1, CLIENT, PHONE, 64, 0x2000, icmp));
        send(ip(1, CLIENT, PHONE, 64, 0x0001, icmp));
        // A poll with no wait: none of the four bad packets produced a reply.
        assertNull(link.packets.poll());

        send(echo(1, "ping"));
        // A good echo request is answered with type 0, an echo reply.
        assertEquals(0, link.take()[20]);

        // A TTL of 0 gets a time-exceeded reply (type 11) from PHONE that quotes the expired
        // packet's first 28 bytes after its own 8-byte ICMP header, starting at 20 + 8.
        final byte[] expired = ip(1, CLIENT, PHONE, 0, 0, icmp);
        send(expired);
        final byte[] exceeded = link.take();
        assertTrue(checksOut(exceeded, 0));
        assertEquals(11, exceeded[20]);
        assertEquals(PHONE, ByteUtils.readInt32BE(exceeded, 12));
        for (int i = 0; i < 28; i++) assertEquals(expired[i], exceeded[28 + i]);
    }

    @Test
    public void optionTableRejectsMalformedOptions() {
        // Each list must make parse throw IllegalArgumentException; accepting any of them fails
        // the test.
        final byte[][] malformed = {
            {53, 1, 1, 51},              // length missing
            {53, 1, 1, 51, 4, 0, 0},     // value past the end
            {53, 1, 1, 53, 1, 3, 51, 2, 0, 1}, // lease time of 2 bytes
            {53, 1, 1, 55, 0},           // empty parameter list
        };
        for (final byte[] options : malformed) {
            try {
                new OptionTable().parse(options, 0, options.length);
                fail("accepted " + java.util.Arrays.toString(options));
            } catch (IllegalArgumentException expected) {
            }
        }
        // The leading 0 is padding and is skipped, and 255 ends the options, so the 51 after it is
        // never read.
        final byte[] good = {0, 53, 1, 3, 50, 4, (byte) 192, (byte) 168, 117, 2, (byte) 255, 51};
        final OptionTable table = new OptionTable();
        table.parse(good, 0, good.length);
        assertEquals(3, table.getMessageType());
        // Option 50's four bytes read as a big-endian int equal CLIENT.
        assertEquals(CLIENT, table.getIntOr(50, 0));
        assertTrue(!table.has(51));
    }

    @Test
    public void optionTableKeepsParsedOptionsAsSent() {
        // Serializing returns the byte count and reproduces the parsed bytes exactly, including
        // the end byte.
        final byte[] options = {12, 2, 'p', 'c', 33, 8, 10, 0, 0, 0, (byte) 192, (byte) 168, 117, 1, (byte) 255};
        final OptionTable table = new OptionTable();
        table.parse(options, 0, options.length);
        final byte[] out = new byte[options.length];
        assertEquals(options.length, table.serialize(out, 0, out.length));
        assertEquals(java.util.Arrays.toString(options), java.util.Arrays.toString(out));

        final byte[] requested = {55, 3, 1, 3, 1};
        table.parse(requested, 0, requested.length);
        // The requested list 1, 3, 1 comes back as [1, 3], with the repeated code kept once.
        assertEquals("[1, 3]", java.util.Arrays.toString(table.getBytes(55)));
    }

    @Test
    public void dhcpAcksTheOfferedAddressAndNaksAnother() throws Exception {
        // A request (type 3) for an address other than CLIENT gets a NAK broadcast to all-ones,
        // with a zero your-address field and no DNS option 6.
        send(dhcp(3, 50, 4, 192, 168, 117, 9));
        byte[] reply = link.take();
        assertTrue(checksOut(reply, 0));
        assertEquals(-1, ByteUtils.readInt32BE(reply, 16));
        // Offset 28 skips the IP and UDP headers, and 16 is the your-address field inside the
        // BOOTP header.
        assertEquals(0, ByteUtils.readInt32BE(reply, 28 + 16));
        final OptionTable nak = new OptionTable();
        // Options begin after the 240 bytes of BOOTP header and magic cookie.
        nak.parse(reply, 28 + 240, reply.length);
        assertEquals(6, nak.getMessageType());
        assertTrue(!nak.has(6));

        // A request for CLIENT gets an ACK (type 5) that gives CLIENT as the address and PHONE as
        // the server ID.
        send(dhcp(3, 50, 4, 192, 168, 117, 2));
        reply = link.take();
        assertEquals(CLIENT, ByteUtils.readInt32BE(reply, 28 + 16));
        final OptionTable ack = new OptionTable();
        ack.parse(reply, 28 + 240, reply.length);
        assertEquals(5, ack.getMessageType());
        assertEquals(PHONE, ack.getServerId());

        // With a client identifier (option 61) present, this request gets no reply, and neither
        // does a discover with an empty identifier.
        send(dhcp(3, 61, 2, 1, 9, 50, 4, 192, 168, 117, 2));
        assertNull(link.packets.poll());
        send(dhcp(1, 61, 0));
        assertNull(link.packets.poll());
    }

    @Test
    public void magicHeaderTunnelStaysInStepAfterAShortFrame() throws Exception {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // A 14-byte frame whose size of 10 is too short for the 14-byte Ethernet header, placed
        // before a valid ARP broadcast, so the tunnel must skip it and still read the next frame.
        final byte[] shortFrame = new byte[14];
        ByteUtils.writeUint16BE(shortFrame, 0, 10 ^ 0xE59C);
        ByteUtils.writeUint16LE(shortFrame, 2, 10);
        stream.write(shortFrame);
        stream.write(magic(FrameQueue.BROADCAST_MAC, 0x0806, arpRequest()));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final MagicHeaderTunnel tunnel = new MagicHeaderTunnel(new int[0],
                new ByteArrayInputStream(stream.toByteArray()), out);
        // The tunnel runs as a writer on its own thread, while readLoop reads the input on this
        // thread until the stream ends.
        final Thread writer = new Thread(tunnel);
        writer.start();
        tunnel.readLoop();
        // Waits up to 5 seconds, checking every 10 ms, for the tunnel to write anything.
        for (long end = System.currentTimeMillis() + 5000; out.size() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        tunnel.stop();
        writer.join();
        // The reply's Ethernet type at offset 12 must be ARP, and the sender IP at ARP offset 14,
        // after the 14-byte Ethernet header, must be PHONE.
        final byte[] arp = readMagic(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(0x0806, ByteUtils.readUint16BE(arp, 12));
        assertEquals(PHONE, ByteUtils.readInt32BE(arp, 14 + 14));
    }

    @Test
    public void rawIpTunnelEndsOnATotalLengthBelowAHeader() throws Exception {
        final byte[] packet = echo(1, "ping");
        // A total length of zero is below the 20-byte header, and readLoop is expected to return
        // rather than wait.
        packet[2] = packet[3] = 0;
        final RawIpTunnel tunnel = new RawIpTunnel(3, new int[0],
                new ByteArrayInputStream(packet), new ByteArrayOutputStream());
        final Thread reader = new Thread(tunnel::readLoop);
        // A daemon thread, so a readLoop that never returns can't keep the JVM alive; the join
        // waits at most 5 seconds.
        reader.setDaemon(true);
        reader.start();
        reader.join(5000);
        assertTrue(!reader.isAlive());
    }

    /** Each of the three must sort below the others a different number of times, or the order runs in a circle. */
    private static void assertTotalOrder(final int[] below) {
        // With a consistent order the lowest element counts 2, the middle 1 and the highest 0,
        // because comparing with itself gives 0; a circular order gives 1 each.
        java.util.Arrays.sort(below);
        assertEquals("[0, 1, 2]", java.util.Arrays.toString(below));
    }

    @Test
    public void connectionsAndSessionsKeepAnOrderAcrossHighPorts() throws Exception {
        // Ports of 32768 or more set the sign bit once shifted into the high 16 bits of the key,
        // so the order is checked across negative keys.
        final int[] ports = {1000, 33000, 65000};
        final TcpConnection[] connections = new TcpConnection[3];
        final UdpForwarder[] sessions = new UdpForwarder[3];
        for (int i = 0; i < 3; i++) {
            connections[i] = new TcpConnection(link, new Timer(true), CLIENT, 0x08080808, ports[i], 80, 0, 1, 0);
            sessions[i] = new UdpForwarder(link, CLIENT, LOOPBACK, ports[i], 9);
        }
        final int[] tcpBelow = new int[3];
        final int[] udpBelow = new int[3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // The key packs the client port in the high 16 bits and the remote port in the low
                // 16.
                if (connections[i].compareEndpoint(CLIENT, 0x08080808, ports[j] << 16 | 80) < 0) tcpBelow[i]++;
                if (sessions[i].compareKey(CLIENT, LOOPBACK, ports[j] << 16 | 9) < 0) udpBelow[i]++;
            }
            // Each forwarder is stopped once its comparisons are done.
            sessions[i].stop();
        }
        assertTotalOrder(tcpBelow);
        assertTotalOrder(udpBelow);
    }
}
