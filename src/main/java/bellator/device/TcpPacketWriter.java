/*
 * Holds a link's timer, a table of up to 128 connections and a closing flag. Its static helpers
 * send bare 40-byte IP/TCP segments with no payload and a zero window; TcpConnection uses them to
 * answer segments once it is closed.
 */
package bellator.device;

import java.util.Timer;

final class TcpPacketWriter {

    final FrameQueue link;
    final Timer timer = new Timer();
    final TcpConnection[] connections = new TcpConnection[128];
    int count;
    volatile boolean closing;

    TcpPacketWriter(FrameQueue link) {
        this.link = link;
    }

    /**
     * The TCP header is 20 bytes (80 at offset 12) with no options, and its length is fixed at 20
     * in the pseudo-header sum.
     */
    static void sendSegment(FrameQueue link, int srcIp, int dstIp, int srcPort, int dstPort, int seq,
                            int ack, int flags) {
        byte[] packet = link.allocBuffer(link.headerSize + 20 + 20);
        int tcpOffset = IP.writeIpPacketHeader(packet, link.headerSize, 20, (byte) 6, srcIp, dstIp);
        ByteUtils.writeUint16BE(packet, tcpOffset + 0, srcPort);
        ByteUtils.writeUint16BE(packet, tcpOffset + 2, dstPort);
        ByteUtils.writeInt32BE(packet, tcpOffset + 4, seq);
        ByteUtils.writeInt32BE(packet, tcpOffset + 8, ack);
        packet[tcpOffset + 12] = 80;
        packet[tcpOffset + 13] = (byte) flags;
        ByteUtils.writeUint16BE(packet, tcpOffset + 14, 0);
        int pseudoSum = (srcIp >> 16 & '\uffff') + 6 + (srcIp & '\uffff') + (dstIp >> 16 & '\uffff') +
                (dstIp & '\uffff') + 20;
        int checksum = IP.calculateChecksum(pseudoSum, packet, tcpOffset, 20);
        ByteUtils.writeUint16BE(packet, tcpOffset + 16, ~checksum);
        link.encapsulate(dstIp, packet, tcpOffset + 20);
    }

    /**
     * Never answers a RST. A segment without ACK gets RST|ACK covering everything it used, so a
     * SYN at seq 100 with no data gets ACK 101; a segment with ACK gets a bare RST whose seq is
     * that ACK.
     */
    static void sendSegmentFlags(FrameQueue link, int srcIp, int dstIp, int srcPort, int dstPort,
                                 int seq, int ack, int flags, int length) {
        if ((flags & 4) == 0) {
            if ((flags & 16) == 0) {
                sendSegment(link, srcIp, dstIp, srcPort, dstPort, 0, seq + length + (flags & 1) + ((flags & 2) >> 1),
                        20);
            } else {
                sendSegment(link, srcIp, dstIp, srcPort, dstPort, ack, 0, 4);
            }
        }

    }
}
