package bellator.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
Exchanges Ethernet frames over a pair of streams. Each frame is preceded by a check word (0xE59C XOR size,
big-endian) and the little-endian size, followed by the Ethernet header. Only IPv4 and ARP frames sent to
this side's MAC address or to broadcast are handled.
*/
final class MagicHeaderTunnel extends AbstractFrameWriter {
	private final InputStream input;
	private final OutputStream output;
	
	// Bytes to place at the start of the buffer before reading the first header.
	private byte[] pending;
	
	MagicHeaderTunnel(int[] nameServers, InputStream input, OutputStream output) {
		super(0, 20, nameServers);
		this.input = input;
		this.output = output;
		this.pending = null;
	}
	
	private static void writeHeader(byte[] buffer, int count, long destinationMac, int protocol) {
		// The size counts the bytes after the 4-byte check/size header, which starts at offset 2.
		int size = count - 6;
		ByteUtils.writeUint16BE(buffer, 2, size ^ 0xE59C);
		ByteUtils.writeUint16LE(buffer, 4, size);
		ByteUtils.writeUint48BE(buffer, 6, destinationMac);
		// This side's MAC address.
		ByteUtils.writeUint48BE(buffer, 12, 2200859533922L);
		ByteUtils.writeUint16BE(buffer, 18, protocol);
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
	
	/**
	 * Read headers and payloads until the stream ends, fails or sends a header that doesn't check out.
	 */
	@Override
	final void readLoop() {
		ArpHandler arp = new ArpHandler(this, arpEntry);
		IP ip = new IP(this);
		try {
			// Header and payload share this buffer; the payload overwrites the header once its
			// fields have been read.
			byte[] buffer = new byte[1500];
			int bytesRead, count, size, length, payloadRead, type;
			long destination;
						
			if (pending != null) {
				System.arraycopy(pending, 0, buffer, 0, pending.length);
				bytesRead = pending.length;
				pending = null;
			} else {
				bytesRead = 0;
			}
			
			while (true) {
				// Read the rest of the 18-byte header.
				count = input.read(buffer, bytesRead, 18 - bytesRead);
				// A short read is kept and the read is retried until all 18 header bytes are
				// present.
				if (count != 18 - bytesRead) {
					if (count <= 0) {
						return;
					}
					bytesRead += count;
					continue;
				}
				
				size = ByteUtils.readUint16LE(buffer, 2);
				if ((ByteUtils.readUint16BE(buffer, 0) ^ size) != 0xE59C) {
					// This is not a header from the client.
					return;
				}
				
				// The size covers the MAC addresses and the type, which are already read.
				length = size - 14;
				if (length < 0) {
					// The last -length of the 18 bytes read are the start of the next header.
					bytesRead = -length;
					System.arraycopy(buffer, length + 18, buffer, 0, bytesRead);
					continue;
				}
				if (length > 1500) {
					return;
				}
				
				destination = ByteUtils.readUint48BE(buffer, 4);
				type = ByteUtils.readUint16BE(buffer, 16);
				
				// Read the payload.
				payloadRead = 0;
				while (true) {
					// A zero-length payload asks to read 0 bytes; read returns 0, which matches
					// the expected count and ends the loop.
					count = input.read(buffer, payloadRead, length - payloadRead);
					if (count == length - payloadRead) {
						break;
					}
					if (count <= 0) {
						return;
					}
					payloadRead += count;
				}
				
				switch (destination == localMac || destination == BROADCAST_MAC ? type : -1) {
				case 0x0800:
					ip.onPacket(buffer, 0, length);
					break;
				case 0x0806:
					arp.onArpPacket(buffer, 0, length);
					break;
				}
				bytesRead = 0;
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
			// Buffers keep 2 unused bytes at the front, which are not sent.
			output.write(buffer, 2, count - 2);
		} catch (IOException e) {
			// Ignored; the frame is dropped.
		}
	}
}
