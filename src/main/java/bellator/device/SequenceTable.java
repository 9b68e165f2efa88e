package bellator.device;

final class SequenceTable
{
    final int[] ids = new int[32];

    final int[] kinds = new int[32];

    final int[] sizes = new int[32];

    final int[] offsets = new int[32];

    final int[] flags = new int[32];

    int index;

    SequenceTable()
    {}

    /**
     * Searches backwards from index, wrapping over all 32 slots. A hit is cleared so each id
     * matches only once, and -1 means not found.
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
