package bellator.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Exchanges Ethernet frames over a pair of streams. Each frame is preceded by its little-endian length.
 * Only IPv4 and ARP frames sent to this side's MAC address or to broadcast are handled.
 */
final class EthernetTunnel extends AbstractFrameWriter {
	private final InputStream input;
	private final OutputStream output;
	
	EthernetTunnel(int alignment, int[] nameServers, InputStream input, OutputStream output) {
		super(alignment, 16, nameServers);
		this.input = input;
		this.output = output;
	}
	
	private static void writeHeader(byte[] buffer, int count, long destinationMac, int protocol) {
		// The length prefix counts the bytes after itself, so the 2 prefix bytes are subtracted.
		ByteUtils.writeUint16LE(buffer, 0, count - 2);
		ByteUtils.writeUint48BE(buffer, 2, destinationMac);
		// This side's MAC address.
		ByteUtils.writeUint48BE(buffer, 8, 2200859533922L);
		ByteUtils.writeUint16BE(buffer, 14, protocol);
	}

	@Override
	final void encapsulate(int address, byte[] buffer, int count) {
		long destinationMac = arpEntry.getMac(address);
		writeHeader(buffer, count, destinationMac, 0x0800);
		enqueue(buffer, count);
	}

	@Override
	final void writeFrame(long destinationMac, byte[] buffer, int offset) {
		writeHeader(buffer, offset, destinationMac, 0x0806);
		enqueue(buffer, offset);
	}
	
	@Override
	final void readLoop() {
		ArpHandler arp = new ArpHandler(this, arpEntry);
		IP ip = new IP(this);
		try {
			// The buffer holds two maximum padded frames, so a partial frame can stay in place
			// while the next read arrives.
			byte[] buffer = new byte[2 * paddedLength(headerSize + maxPayload)];

			// Reads fill the buffer at least up to this position.
			int readLimit = buffer.length - paddedLength(headerSize + maxPayload) + paddedLength(2);
			int length = 0, buffered = 0, bufferStart = 0, read, i, target, type;
			long destination;
			while (true) {
				target = readLimit;
				if (length != 0) {
					// Read at least up to the end of the current frame.
					target = Math.max(target, bufferStart + paddedLength(length + 2));
				}
				i = bufferStart + buffered;
				read = target - i;
				if (read > 0) {
					read = input.read(buffer, i, read);
					if (read <= 0) {
						return;
					} else {
						buffered += read;
					}
				}
				
				// Loop through all the fully received frames at the head of the buffer.
				while (buffered >= 2) {
					if (length == 0) {
						length = ByteUtils.readUint16LE(buffer, bufferStart);
						// The limit 1514 is a 1500-byte payload plus the 14-byte Ethernet header;
						// larger lengths end the loop.
						if (length > 1514) {
							// The other side sent us a bogus frame.
							return;
						}
					}
					i = paddedLength(length + 2);
					if (buffered < i) {
						// Keep reading.
						break;
					}

					// The Ethernet header follows the two length bytes.
					destination = ByteUtils.readUint48BE(buffer, bufferStart + 2);
					type = ByteUtils.readUint16BE(buffer, bufferStart + 2 + 12);
					// Frames for other MAC addresses map to -1, which matches no case and is
					// skipped.
					switch (destination == localMac || destination == BROADCAST_MAC ? type : -1) {
					case 0x0800:
						ip.onPacket(buffer, bufferStart + headerSize, length - 14);
						break;
					case 0x0806:
						arp.onArpPacket(buffer, bufferStart + headerSize, length - 14);
						break;
					}
					
					// Advance the buffer position; start over at zero once everything is used up.
					buffered -= i;
					if (buffered == 0) {
						bufferStart = 0;
					} else {
						bufferStart += i;
					}
					// The current position is now a length value.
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
			// The padded length is sent, so the bytes past count up to the boundary go out as
			// well.
			output.write(buffer, 0, paddedLength(count));
		} catch (IOException e) {
			// Ignored; the frame is dropped.
		}
	}
}
