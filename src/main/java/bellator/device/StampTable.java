package bellator.device;

/**
 * Holds a single key and stamp pair; reads are synchronized, so writers must lock on this instance
 * when updating both fields.
 */
final class StampTable {
    int key;
    long value;

    final synchronized long getStamp(int key) {
        // A matching key returns the stored stamp, key -1 returns 2^48-1, and any other key
        // returns 0.
        return key == this.key ? value : (key == -1 ? 281474976710655L : 0);
    }
}
