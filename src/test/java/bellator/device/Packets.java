/*
 * Builds the packets and frames that the tethered computer would send and reads back what the
 * device sends, so tests can feed the stack and check its replies byte by byte. Packets are built
 * inside out: echo, udp and dhcp make payloads that ip wraps in an IPv4 header with its checksum,
 * and ARP or IP payloads can then be framed in any of three tunnel formats. sum, pseudo and
 * checksOut carry out the one's-complement checks on replies. Link is a frame writer that puts
 * each outgoing IPv4 packet on a queue, and its take waits for one.
 */
package bellator.device;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Builds and reads the tethered side's packets for the tests. */
final class Packets {
    static final int PHONE = 0xC0A87501;   // 192.168.117.1
    static final int CLIENT = 0xC0A87502;  // 192.168.117.2
    /**
     * The loopback address, so relay tests can reach servers bound on this machine.
     */
    static final int LOOPBACK = 0x7F000001;
    static final long PHONE_MAC = 2200859533922L;
    static final long CLIENT_MAC = 0x0A0B0C0D0E0FL;

    /** The one's-complement sum of data's big-endian words, as the checksum fields need it. */
    static int sum(int sum, final byte[] data, final int offset, final int length) {
        // Steps two bytes at a time; an odd last byte is padded with a zero low byte, so a length
        // of 5 adds the words at 0 and 2 plus byte 4 shifted left by 8.
        for (int i = 0; i < length; i += 2) {
            sum += (data[offset + i] & 0xFF) << 8 | (i + 1 < length ? data[offset + i + 1] & 0xFF : 0);
        }
        while ((sum >>> 16) != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
        return sum;
    }

    static int pseudo(final int protocol, final int source, final int dest, final int length) {
        // The TCP and UDP pseudo-header sum: protocol, both addresses split into 16-bit halves,
        // and the transport length, left unfolded because sum folds it later when it is passed in
        // as the starting value.
        return protocol + (source >>> 16) + (source & 0xFFFF) + (dest >>> 16) + (dest & 0xFFFF) + length;
    }

    static byte[] ip(final int protocol, final int source, final int dest, final int ttl, final int flags,
            final byte[] payload) {
        final byte[] packet = new byte[20 + payload.length];
        // Version 4 with a header length of 5 words, so the header is 20 bytes with no options.
        packet[0] = 0x45;
        ByteUtils.writeUint16BE(packet, 2, packet.length);
        // Bytes 6 and 7 hold the flags and fragment offset, so callers can mark a packet as a
        // fragment.
        ByteUtils.writeUint16BE(packet, 6, flags);
        packet[8] = (byte) ttl;
        packet[9] = (byte) protocol;
        ByteUtils.writeInt32BE(packet, 12, source);
        ByteUtils.writeInt32BE(packet, 16, dest);
        // The sum is taken while the checksum field is still zero and its complement stored, so a
        // correct header later sums to 0xFFFF.
        ByteUtils.writeUint16BE(packet, 10, ~sum(0, packet, 0, 20));
        System.arraycopy(payload, 0, packet, 20, payload.length);
        return packet;
    }

    static byte[] echo(final int sequence, final String data) {
        final byte[] icmp = new byte[8 + data.length()];
        // Type 8 is an echo request, with code 0 and a fixed identifier; the ICMP checksum covers
        // the whole message and has no pseudo-header.
        icmp[0] = 8;
        ByteUtils.writeUint16BE(icmp, 4, 0x4242);
        ByteUtils.writeUint16BE(icmp, 6, sequence);
        System.arraycopy(data.getBytes(), 0, icmp, 8, data.length());
        ByteUtils.writeUint16BE(icmp, 2, ~sum(0, icmp, 0, icmp.length));
        return ip(1, CLIENT, PHONE, 64, 0, icmp);
    }

    static byte[] udp(final int source, final int dest, final int sourcePort, final int destPort, final byte[] data) {
        final byte[] udp = new byte[8 + data.length];
        ByteUtils.writeUint16BE(udp, 0, sourcePort);
        ByteUtils.writeUint16BE(udp, 2, destPort);
        // The UDP length counts its 8-byte header; the checksum field stays zero, which for UDP
        // over IPv4 means no checksum.
        ByteUtils.writeUint16BE(udp, 4, udp.length);
        System.arraycopy(data, 0, udp, 8, data.length);
        return ip(17, source, dest, 64, 0, udp);
    }

    /** A DHCP message of the given type, with options such as {50, 4, a, b, c, d} after it. */
    static byte[] dhcp(final int type, final int... options) {
        // 240 bytes of BOOTP header and magic cookie, 3 bytes for the message-type option, the
        // caller's option bytes, then one end byte.
        final byte[] dhcp = new byte[240 + 3 + options.length + 1];
        // A request (op 1) for Ethernet hardware (type 1) with 6-byte addresses.
        dhcp[0] = 1;
        dhcp[1] = 1;
        dhcp[2] = 6;
        ByteUtils.writeInt32BE(dhcp, 4, 0x12345678);
        // The client hardware address sits at offset 28, followed by the DHCP magic cookie at 236.
        ByteUtils.writeUint48BE(dhcp, 28, CLIENT_MAC);
        ByteUtils.writeInt32BE(dhcp, 236, 0x63825363);
        dhcp[240] = 53;
        dhcp[241] = 1;
        dhcp[242] = (byte) type;
        for (int i = 0; i < options.length; i++) dhcp[243 + i] = (byte) options[i];
        dhcp[dhcp.length - 1] = (byte) 255;
        // Sent from address 0 and port 68 to the all-ones broadcast address and port 67, as a
        // client with no address would send it.
        return udp(0, -1, 68, 67, dhcp);
    }

    static byte[] arpRequest() {
        final byte[] arp = new byte[28];
        // An ARP request for IPv4 over Ethernet with opcode 1; the target hardware address stays
        // zero and only the target IP is set.
        ByteUtils.writeUint16BE(arp, 0, 1);
        ByteUtils.writeUint16BE(arp, 2, 0x0800);
        arp[4] = 6;
        arp[5] = 4;
        ByteUtils.writeUint16BE(arp, 6, 1);
        ByteUtils.writeUint48BE(arp, 8, CLIENT_MAC);
        ByteUtils.writeInt32BE(arp, 14, CLIENT);
        ByteUtils.writeInt32BE(arp, 24, PHONE);
        return arp;
    }

    /** MagicHeaderTunnel's framing: check word, size, Ethernet header, payload. */
    static byte[] magic(final long dest, final int type, final byte[] payload) {
        final byte[] frame = new byte[18 + payload.length];
        // The size counts the 14-byte Ethernet header and the payload, but not the 4-byte check
        // header in front.
        final int size = 14 + payload.length;
        // The check word is the size XORed with a fixed constant and written big-endian, while the
        // size itself is little-endian; readMagic undoes both.
        ByteUtils.writeUint16BE(frame, 0, size ^ 0xE59C);
        ByteUtils.writeUint16LE(frame, 2, size);
        ByteUtils.writeUint48BE(frame, 4, dest);
        ByteUtils.writeUint48BE(frame, 10, CLIENT_MAC);
        ByteUtils.writeUint16BE(frame, 16, type);
        System.arraycopy(payload, 0, frame, 18, payload.length);
        return frame;
    }

    /** Reads one MagicHeaderTunnel frame: its Ethernet header and payload. */
    static byte[] readMagic(final InputStream in) throws IOException {
        final byte[] header = readFully(in, 4);
        final int size = ByteUtils.readUint16LE(header, 2);
        // A check word that doesn't XOR with the size to the constant ends the read with an
        // IOException before any body bytes are taken.
        if ((ByteUtils.readUint16BE(header, 0) ^ size) != 0xE59C) throw new IOException("bad check word");
        return readFully(in, size);
    }

    /** EthernetTunnel's framing with 4-byte alignment: length, Ethernet header, payload, padding. */
    static byte[] ethernet(final long dest, final int type, final byte[] payload) {
        // The 2-byte length, the 14-byte Ethernet header and the payload, rounded up to a multiple
        // of 4; a 28-byte ARP payload gives 44, and a 5-byte one gives 21 rounded up to 24.
        final byte[] frame = new byte[(16 + payload.length + 3) & ~3];
        // The length field counts neither itself nor the padding.
        ByteUtils.writeUint16LE(frame, 0, 14 + payload.length);
        ByteUtils.writeUint48BE(frame, 2, dest);
        ByteUtils.writeUint48BE(frame, 8, CLIENT_MAC);
        ByteUtils.writeUint16BE(frame, 14, type);
        System.arraycopy(payload, 0, frame, 16, payload.length);
        return frame;
    }

    /** Reads one EthernetTunnel frame and returns its Ethernet header and payload. */
    static byte[] readEthernet(final InputStream in) throws IOException {
        final int length = ByteUtils.readUint16LE(readFully(in, 2), 0);
        // Reads the rest of the aligned frame, that is length plus 2 rounded up to 4, minus the 2
        // bytes already read; length 19 gives 24 - 2 = 22 bytes, and the padding is dropped by the
        // copy below.
        final byte[] frame = readFully(in, ((length + 2 + 3) & ~3) - 2);
        final byte[] result = new byte[length];
        System.arraycopy(frame, 0, result, 0, length);
        return result;
    }

    /** PrefixedTunnel's framing: check word and length, then the packet. */
    static byte[] prefixed(final byte[] packet) {
        final byte[] frame = new byte[4 + packet.length];
        // The same check word and little-endian length as magic, but with no Ethernet header, so
        // the length is the packet's own.
        ByteUtils.writeUint16BE(frame, 0, packet.length ^ 0xE59C);
        ByteUtils.writeUint16LE(frame, 2, packet.length);
        System.arraycopy(packet, 0, frame, 4, packet.length);
        return frame;
    }

    static byte[] readFully(final InputStream in, final int length) throws IOException {
        final byte[] data = new byte[length];
        // DataInputStream.readFully blocks until all bytes arrive and throws EOFException if the
        // stream ends first.
        new DataInputStream(in).readFully(data);
        return data;
    }

    /** An IPv4 packet checks out: header sum, and the ICMP, UDP or TCP sum behind it. */
    static boolean checksOut(final byte[] packet, final int offset) {
        // The payload length assumes a plain 20-byte header with no options.
        final int length = ByteUtils.readUint16BE(packet, offset + 2) - 20;
        final int protocol = packet[offset + 9];
        // ICMP starts its sum from zero, while UDP and TCP start from the pseudo-header sum.
        final int sum = protocol == 1 ? 0 : pseudo(protocol, ByteUtils.readInt32BE(packet, offset + 12),
                ByteUtils.readInt32BE(packet, offset + 16), length);
        // Both the header and the payload must fold to 0xFFFF, which is what a correctly stored
        // complement yields.
        return sum(0, packet, offset, 20) == 0xFFFF && sum(sum, packet, offset + 20, length) == 0xFFFF;
    }

    /** A link that keeps the IPv4 packets handed to it, with room for an Ethernet header. */
    static final class Link extends AbstractFrameWriter {
        /**
         * Unbounded, so encapsulate never blocks, and take can wait for packets that other threads
         * add.
         */
        final LinkedBlockingQueue<byte[]> packets = new LinkedBlockingQueue<byte[]>();

        Link(final int... hosts) {
            super(0, 16, hosts);
        }

        @Override void encapsulate(final int address, final byte[] frame, final int length) {
            // Copies only the bytes after the header space, up to length, so each queued array is
            // exactly one IPv4 packet.
            final byte[] packet = new byte[length - headerSize];
            System.arraycopy(frame, headerSize, packet, 0, packet.length);
            packets.add(packet);
        }

        /**
         * The other writer hooks do nothing, so no frame leaves the test.
         */
        @Override void writeFrame(final long destinationMac, final byte[] data, final int size) {}

        @Override void readLoop() {}

        @Override protected void sendFrame(final byte[] frame, final int size) {}

        byte[] take() throws InterruptedException {
            // Waits at most 10 seconds and turns a missing packet into an AssertionError, so a
            // missing reply fails the test instead of hanging it.
            final byte[] packet = packets.poll(10, TimeUnit.SECONDS);
            if (packet == null) throw new AssertionError("no packet from the link");
            return packet;
        }
    }
}
