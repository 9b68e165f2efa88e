package bellator.device;

final class ConfigBlock {

  final long seed;
  final byte[] payload;
  final int magic;

  private final int flags;
  private final int[] codes;
  private final int[] values;

  ConfigBlock(final long seed, final byte[] payload, final int[] values) {
    this.seed = seed;
    this.payload = payload;
    // These fixed ints are written as they stand into the options below.
    magic = -1062701822;
    flags = -0x100;
    codes = new int[] {-1062701823};
    this.values = values;
  }

  // Options 1, 3, 6 and 51: subnet mask, routers, name servers and lease time
  final void writeTo(final OptionTable out) {
    out.putInt(1, flags);
    out.putInts(3, codes);
    out.putInts(6, values);
    // An all-ones lease time is written for option 51.
    out.putInt(51, -1);
  }
}
