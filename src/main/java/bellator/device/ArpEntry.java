package bellator.device;

/**
 * Holds a single IPv4 address and MAC address pair; reads are synchronized, so writers must lock
 * on this instance when updating both fields.
 */
final class ArpEntry {
    int address;
    long mac;

    final synchronized long getMac(int address) {
        // A matching address returns the stored MAC, address -1 returns 2^48-1, and any other
        // address returns 0.
        return address == this.address ? mac : (address == -1 ? 281474976710655L : 0);
    }
}
