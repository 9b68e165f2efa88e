/*
 * Keeps 32 slots of pending query IDs with the addresses and ports of each query, which
 * ReceiveLoop reads to route a reply.
 */
package bellator.device;

final class QueryTable
{
    final int[] ids = new int[32];

    final int[] sourceAddresses = new int[32];

    final int[] destinationAddresses = new int[32];

    final int[] sourcePorts = new int[32];

    final int[] destinationPorts = new int[32];

    int index;

    QueryTable()
    {}

    /**
     * Checks all 32 slots backwards from index, wrapping 0 to 31 (index 2 checks 2, 1, 0, 31 ...
     * 3). The matching slot's id is set to 0, so each id matches once; -1 when none matches.
     */
    final int find(final int id)
    {
        int index = this.index;
        while (id != ids[index])
        {
            if (--index < 0)
            {
                index += 32;
            }

            if (index == this.index)
            {
                return -1;
            }
        }

        ids[index] = 0;
        return index;
    }
}
