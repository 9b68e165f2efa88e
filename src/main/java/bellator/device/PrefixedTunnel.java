package bellator.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Exchanges IPv4 packets over a pair of streams. Each packet is preceded by a 4-byte header: a check word
 * (0xE59C XOR length, big-endian) and the little-endian length.
 */
final class PrefixedTunnel extends FrameQueue {
	private final InputStream input;
	private final OutputStream output;
	// Bytes read before this tunnel started; they hold the first packet header.
	// Set to null once they have been used.
	private byte[] initialBytes;
	
	PrefixedTunnel(int[] nameServers, InputStream input, OutputStream output, byte[] initialBytes) {
		super(0, 4, nameServers);
		this.input = input;
		this.output = output;
		this.initialBytes = initialBytes;
	}

	@Override
	final void encapsulate(int address, byte[] buffer, int count) {
		int size = count - 4;
		// The check word lets the reader reject streams that are not in step: the high word XOR
		// the length must equal 0xE59C.
		ByteUtils.writeUint16BE(buffer, 0, size ^ 0xE59C);
		ByteUtils.writeUint16LE(buffer, 2, size);
		enqueue(buffer, count);
	}
	
	/**
	 * Read headers and packets until the stream ends, fails or sends a header that doesn't check out.
	 */
	@Override
	final void readLoop() {
		IP ip = new IP(this);
		try {
			byte[] buffer = new byte[1500];
			int bytesRead, i, length;
						
			// initialBytes must contain at least the first 4-byte header, which is parsed on the
			// first pass.
			System.arraycopy(initialBytes, 0, buffer, 0, initialBytes.length);
			initialBytes = null;
			
			while (true) {
				// The header is at the start of the buffer.
				length = ByteUtils.readUint16LE(buffer, 2);
				if ((ByteUtils.readUint16BE(buffer, 0) ^ length) != 0xE59C) {
					// This is not a header from the client.
					return;
				} else if (length > 1500) {
					// Too long for the buffer.
					return;
				}
				
				// Read the packet.
				bytesRead = 0;
				while (true) {
					i = input.read(buffer, bytesRead, length - bytesRead);
					// A zero-length packet reads 0 bytes, which matches the expected count and
					// returns at once.
					if (i == length - bytesRead) {
						break;
					} else if (i > 0) {
						bytesRead += i;
					} else {
						return;
					}
				}
				
				ip.onPacket(buffer, 0, length);

				// Read the next header.
				bytesRead = 0;
				while (true) {
					i = input.read(buffer, bytesRead, 4 - bytesRead);
					if (i == 4 - bytesRead) {
						break;
					} else if (i > 0) {
						bytesRead += i;
					} else {
						return;
					}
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
			output.write(buffer, 0, count);
		} catch (IOException e) {
			// Ignored; the packet is dropped.
		}
	}
}
