/*
 * Answers ARP on the tether link and keeps a cache of one peer. onArpPacket reads the fixed
 * 28-byte Ethernet/IPv4 ARP body and updates the shared ArpEntry's address and MAC while holding
 * the entry's monitor. When a request targets sender.localAddress, it builds a reply in a buffer
 * from sender.allocBuffer and passes it to sender.writeFrame. Packets that are not requests never
 * produce output.
 */
package bellator.device;

/** Processes ARP requests and responses received from the tether. */
final class ArpHandler {
    /**
     * Supplies the local IPv4 address and MAC written into replies, the size of the link header,
     * buffer allocation and frame output.
     */
    private final AbstractFrameWriter sender;
    /**
     * Holds the one cached peer; this class reads and writes it only inside synchronized (entry).
     */
    private final ArpEntry entry;

    ArpHandler(AbstractFrameWriter sender, ArpEntry entry) {
        this.sender = sender;
        this.entry = entry;
    }

    /* Specifies that the link-layer is Ethernet (and few others). */
    private static final int HW_ETHERNET = 1;

    private static final int OP_REQUEST = 1;

    private static final int OP_REPLY = 2;

    /* Specifies that the protocol addresses are IPv4 addresses. */
    private static final int P_ETHERNET_II = 2048;

    /**
     * position is where the ARP body starts in buffer and length is its byte count. Bodies shorter
     * than 28 bytes are ignored and bytes past 28 are not read. The offsets follow the ARP layout:
     * operation at 6, sender MAC at 8, sender IP at 14 and target IP at 24; the target MAC at 18
     * is skipped.
     */
    final void onArpPacket(byte[] buffer, int position, int length) {
        // received an ARP packet
        if (length >= 28) {
            int hardwareType = ByteUtils.readUint16BE(buffer, position + 0);
            int protocolType = ByteUtils.readUint16BE(buffer, position + 2);
            byte hardwareLength = buffer[position + 4];
            byte protocolLength = buffer[position + 5];
            int operation = ByteUtils.readUint16BE(buffer, position + 6);
            long senderMac = ByteUtils.readUint48BE(buffer, position + 8);
            final int senderIp = ByteUtils.readInt32BE(buffer, position + 14);
            final int targetIp = ByteUtils.readInt32BE(buffer, position + 24);
            boolean ipEncountered = false;

            // Any other hardware or protocol type, or address lengths other than 6 and 4, is
            // dropped before the cache is touched.
            if (hardwareType == HW_ETHERNET && hardwareLength == 6 && protocolType == P_ETHERNET_II && protocolLength == 4) {
                synchronized (entry) {
                    // A packet from the cached IP refreshes its MAC even when it is not addressed
                    // to us, so a MAC change is picked up from any ARP that peer sends.
                    if (entry.address == senderIp) {
                        ipEncountered = true;
                        entry.mac = senderMac;
                    }
                    // only answering for the tether device address (192.168.117.1)
                    if (targetIp != sender.localAddress) {
                        return;
                    } else if (!ipEncountered) {
                        // The cache holds only one peer, so a new sender that targets our address
                        // replaces whatever address was stored before.
                        entry.address = senderIp;
                        entry.mac = senderMac;
                    }
                }

                // The lock has already been released here, so the reply is built and written
                // without holding the entry.
                if (operation == OP_REQUEST) {
                    // sending ARP reply
                    int start = sender.headerSize;
                    byte[] data = sender.allocBuffer(start + 28);
                    ByteUtils.writeUint16BE(data, start + 0, HW_ETHERNET);
                    ByteUtils.writeUint16BE(data, start + 2, P_ETHERNET_II);
                    data[start + 4] = (byte) 6;
                    data[start + 5] = (byte) 4;
                    ByteUtils.writeUint16BE(data, start + 6, OP_REPLY);
                    // virtual MAC address of the tether device
                    ByteUtils.writeUint48BE(data, start + 8, sender.localMac);
                    ByteUtils.writeInt32BE(data, start + 14, sender.localAddress);
                    // The target fields echo the requester's MAC and IPv4 address taken from the
                    // request.
                    ByteUtils.writeUint48BE(data, start + 18, senderMac);
                    ByteUtils.writeInt32BE(data, start + 24, senderIp);
                    // The frame is addressed to the requester's MAC, and its length covers the
                    // reserved header space plus the 28-byte body.
                    sender.writeFrame(senderMac, data, start + 28);
                }
            }
        }
    }
}
