package bellator.device;

abstract class AbstractFrameWriter extends FrameQueue
{
    /**
     * This side's MAC address.
     */
    final long localMac = 2200859533922L;

    /**
     * The other side's address pair, learnt from its ARP packets.
     */
    protected final ArpEntry arpEntry;

    protected
    AbstractFrameWriter(int alignment, int headerSize, int[] nameServers)
    {
        super(alignment, headerSize, nameServers); arpEntry = new ArpEntry();
    }

    abstract void writeFrame(long destinationMac, byte[] data, int size);
}
