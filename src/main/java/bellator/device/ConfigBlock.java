/*
 * Holds one client's network settings, keyed by a hardware address and client id, and writes the
 * subnet mask, router and name-server values into an OptionTable as numbered options.
 */
package bellator.device;

final class ConfigBlock {

  final long hardwareAddress;
  final byte[] clientId;
  final int address;

  private final int subnetMask;
  private final int[] routers;
  private final int[] nameServers;

  ConfigBlock(final long hardwareAddress, final byte[] clientId, final int[] nameServers) {
    this.hardwareAddress = hardwareAddress;
    this.clientId = clientId;
    address = -1062701822;
    // -0x100 as a 32-bit int is 0xFFFFFF00, a 24-bit mask.
    subnetMask = -0x100;
    routers = new int[] {-1062701823};
    this.nameServers = nameServers;
  }

  // Options 1, 3, 6 and 51: subnet mask, routers, name servers and lease time
  final void writeTo(final OptionTable out) {
    out.putInt(1, subnetMask);
    out.putInts(3, routers);
    out.putInts(6, nameServers);
    // -1 is written as 32 bits of all ones, which DHCP treats as an infinite lease.
    out.putInt(51, -1);
  }
}
