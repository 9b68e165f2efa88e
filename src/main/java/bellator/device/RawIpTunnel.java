package bellator.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Exchanges raw IPv4 packets over a pair of streams. The length of each incoming packet is taken
 * from the total length field of its own IP header.
 */
final class RawIpTunnel extends FrameQueue {
	private final InputStream input;
	private final OutputStream output;
	
	RawIpTunnel(int alignment, int[] nameServers, InputStream input, OutputStream output) {
		super(alignment, 0, nameServers);
		this.input = input;
		this.output = output;
	}
	
	@Override
	final void encapsulate(int address, byte[] buffer, int count) {
		// No link header is added, and the address is not used.
		enqueue(buffer, count);
	}

	@Override
	final void readLoop() {
		IP ip = new IP(this);
		try {
			// There is no length prefix; the length comes from the IPv4 total-length field at
			// offset 2.
			byte[] buffer = new byte[2 * paddedLength(maxPayload)];
			// Reads fill the buffer at least up to this position.
			int readLimit = buffer.length - paddedLength(maxPayload) + paddedLength(4);
			// bufferStart is where the current packet begins, buffered counts the bytes held from
			// there, and length is 0 until a header is read.
			int length = 0, buffered = 0, bufferStart = 0, read, i, target;
			while (true) {
				target = readLimit;
				if (length != 0) {
					// Read at least up to the end of the current packet.
					target = Math.max(target, bufferStart + paddedLength(length));
				}
				i = bufferStart + buffered;
				// read is zero or negative when enough is already buffered, and then no read is
				// made.
				read = target - i;
				if (read > 0) {
					read = input.read(buffer, i, read);
					// End of stream ends the loop, and the finally block still stops IP.
					if (read <= 0) {
						return;
					} else {
						buffered += read;
					}
				}
				
				// Loop through all the fully received packets at the head of the buffer.
				while (buffered >= 4) {
					if (length == 0) {
						length = ByteUtils.readUint16BE(buffer, bufferStart + 2);
						// A total length above maxPayload ends the loop, because it would not fit
						// the buffer, and so does one below an IP header (zero would advance nothing).
						if (length > 1500 || length < 20) {
							// The other side sent us a bogus packet.
							return;
						}
					}
					// Packets occupy their padded length, so the padding is skipped along with
					// each packet.
					i = paddedLength(length);
					if (buffered < i) {
						// Keep reading.
						break;
					}

					// The packet is handed over in place; the buffer is reused as soon as this
					// returns.
					ip.onPacket(buffer, bufferStart, length);
					
					// Advance the buffer position; start over at zero once everything is used up.
					buffered -= i;
					// Returning to zero when everything is used keeps bufferStart from creeping
					// towards the end of the buffer.
					if (buffered == 0) {
						bufferStart = 0;
					} else {
						bufferStart += i;
					}
					// The next packet's length is not known yet.
					length = 0;
				}
			}
		} catch (IOException e) {
			return;
		} finally {
			ip.stop();
		}
	}

	@Override
	protected final void sendFrame(byte[] buffer, int count) {
		try {
			// The padded length is written, so the bytes from count up to the padding go out as
			// well.
			output.write(buffer, 0, paddedLength(count));
		} catch (IOException e) {
			// Ignored; the packet is dropped.
		}
	}
}
