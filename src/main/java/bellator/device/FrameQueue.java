package bellator.device;

import java.util.Arrays;

/**
 * Queues frames for a dedicated writer thread, which hands them to sendFrame() in the order
 * they were enqueued. Subclasses read incoming frames in readLoop().
 */
abstract class FrameQueue implements Runnable {
	/**
	 * The MAC address indicating a packet should be transmitted to all devices.
	 */
	protected static final long BROADCAST_MAC = 0xFFFFFFFFFFFFL;

	/**
	 * The IPv4 address 192.168.117.1.
	 */
	final int localAddress;
	
	/**
	 * The alignment of buffers to be queued, in bytes, minus one; e.g., for 32-bit alignment, this would be 3.
	 */
	final int alignment;
	
	/**
	 * The size of the protocol's preamble. The encapsulate() method is expected to fill a frame with its payload
	 * starting at this offset within the buffer it's passed.
	 */
	final int headerSize;
	
	/**
	 * The maximum number of payload bytes per frame.
	 */
	final int maxPayload;
	
	// The netmask 255.255.255.0.
	final int netmask;

	// A circular buffer of byte buffers; each one is a single frame to be sent. null means an empty slot.
	// [head] is the oldest used slot; [head] minus [count], modulo the array length, is the next free slot.
	protected final byte[][] buffers;
	
	// The number of bytes to transmit for each of the buffers. Indices are the same as for [buffers].
	// Only meaningful when [buffers] has a non-null entry in the corresponding position.
	protected final int[] lengths;
	
	// The name servers' IPv4 addresses, given at construction.
	final int[] nameServers;
	
	// The number of used slots in the buffer ring. Must be >= 0 and <= BUFS.
	protected int count;
	
	// The oldest used slot, taken next by the writer thread. Must be >= 0 and < BUFS.
	protected int head;
	
	// The slots in the data buffer ring.
	private static final int BUFS = 256;
	
	// Whether stop() has been called.
	private volatile boolean closed;

	protected FrameQueue(int alignment, int headerSize, int[] nameServers) {
		this.localAddress = -1062701823;
		// The field comments give this value as 255.255.255.0.
		this.netmask = -256;
		this.buffers = new byte[BUFS][];
		this.lengths = new int[BUFS];
		this.alignment = alignment;
		this.headerSize = headerSize;
		this.maxPayload = 1500;
		this.nameServers = nameServers;
	}
	
	/**
	 * Stop the writer thread.
	 */
	final synchronized void stop() {
		if (!closed) {
			closed = true;
			// Clearing the queue drops every frame not yet sent; the writer thread returns on its
			// next wakeup.
			count = 0;
			Arrays.fill(buffers, null);
			notifyAll();
		}
	}
	
	/**
	 * Encapsulate the frame in the given buffer and enqueue it for sending.
	 * @param address the value used to look up the destination MAC address, where needed.
	 * @param frame the actual frame data.
	 * @param length the length of the frame, in bytes.
	 */
	abstract void encapsulate(int address, byte[] frame, int length);
	
	/**
	 * Read and dispatch incoming frames until the stream ends or fails.
	 */
	abstract void readLoop();

	/**
	 * Enqueue a buffer with length [length] for sending by the dedicated writer thread.
	 */
	protected final synchronized void enqueue(byte[] buffer, int length) {
		if (closed || count >= BUFS) {
			// Drop the buffer if stopped or if the queue is full.
			return;
		}
		// The ring fills downwards: the tail is head minus count, wrapped into 0..BUFS-1. For
		// example, head 0 and count 1 give tail 255.
		int tail = head - count;
		// Count is increased before the wrap; the later check never goes past count, since the
		// full queue was already rejected.
		count += 1;
		if (tail < 0) {
			tail += BUFS;
		}
		buffers[tail] = buffer;
		lengths[tail] = length;
		// Wake the writer thread.
		notifyAll();
	}

	/**
	 * Get an appropriately-sized buffer for writing a message to the device.
	 */
	final byte[] allocBuffer(int payloadSize) {
		return new byte[paddedLength(payloadSize)];
	}
	
	final int paddedLength(int realLength) {
		// Rounds up to the next multiple of alignment+1. With alignment 3, a length of 5 gives 8
		// and 8 stays 8.
		return (realLength + alignment) & ~alignment;
	}
	
	/**
	 * The writer thread which dequeues full frame buffers and (in a subclass method) sends them.
	 */
	@Override
	public final void run() {
		while (true) {
			// Wait for a frame to arrive.
			byte[] frame;
			int size;
			synchronized (this) {
				while (true) {
					if (closed) {
						return;
					} else if (count > 0) {
						break;
					}
					
					// Wait for something to do.
					try {
						// An interrupt only re-checks the conditions, so stop() is the only way to
						// end this thread.
						wait();
					} catch (InterruptedException e) {
						// Restart the loop.
					}
				}
				
				// We have at least one entry; get it.
				count--;
				int index = head;
				// Head moves down the ring, the same way enqueue places new entries.
				if (--head < 0) head += BUFS;
				frame = buffers[index];
				buffers[index] = null;
				size = lengths[index];
			}
			// sendFrame runs outside the lock, so enqueue does not wait for slow writes.
			sendFrame(frame, size);
		}
	}

	protected abstract void sendFrame(byte[] frame, int size);
}
