package bellator.device;

abstract class AbstractFrameWriter extends FrameQueue
{
    /**
     * Fixed constant carried by every writer instance.
     */
    final long magic = 2200859533922L;

    /**
     * Created once per writer in the constructor.
     */
    protected final StampTable scratch;

    protected
    AbstractFrameWriter(int buffersize, int buffers, int[] devices)
    {
        super(buffersize, buffers, devices); scratch = new StampTable();
    }

    abstract void writeFrame(long stamp, byte[] data, int size);
}
