/*
 * Holds up to 64 UdpForwarder slots for one link, a PassthruStarter, and a DhcpHandler only when
 * the link is an AbstractFrameWriter. sendUdp wraps a payload that is already in place after the
 * IP and UDP headers into a datagram and passes it to the link.
 */
package bellator.device;

final class UdpSession {
    final UdpForwarder[] forwarders = new UdpForwarder[64];
    int count;
    final FrameQueue link;
    volatile boolean closed;
    final PassthruStarter dnsRelay;
    final DhcpHandler dhcp;

    UdpSession(FrameQueue link) {
        this.link = link;
        this.dnsRelay = new PassthruStarter(link);
        this.dhcp = link instanceof AbstractFrameWriter ? new DhcpHandler(link) : null;
    }

    static void sendUdp(FrameQueue link, byte[] packet, int length, int srcIp, int dstIp, int srcPort,
                        int dstPort) {
        int udpLength = length + 8;
        int udpOffset = IP.writeIpPacketHeader(packet, link.headerSize, udpLength, (byte) 17, srcIp, dstIp);
        ByteUtils.writeUint16BE(packet, udpOffset + 0, srcPort);
        ByteUtils.writeUint16BE(packet, udpOffset + 2, dstPort);
        ByteUtils.writeUint16BE(packet, udpOffset + 4, udpLength);
        int pseudoSum = (srcIp >> 16 & '\uffff') + 17 + (srcIp & '\uffff') + (dstIp >> 16 & '\uffff') + (dstIp & '\uffff') + udpLength;
        int checksum = IP.calculateChecksum(pseudoSum, packet, udpOffset, udpLength);
        // A sum of 0xffff would complement to zero, which UDP reserves for "no checksum", so that
        // case is written as 0xffff.
        ByteUtils.writeUint16BE(packet, udpOffset + 6, checksum != '\uffff' ? ~checksum : checksum);
        link.encapsulate(dstIp, packet, udpOffset + udpLength);
    }
}
