/*
 * Static helpers that read and write 16-, 32- and 48-bit integers at an offset in a byte array,
 * high byte first (BE) or low byte first (LE).
 */
package bellator.device;

/**
 * Big- and little-endian integer reads and writes on byte arrays.
 */
final class ByteUtils {
	/**
	 * Masking with 0xFF stops sign extension: bytes 0x80 0x01 read as 32769.
	 */
	static int readUint16BE(byte[] buffer, int i) {
		return ((buffer[i] & 0xFF) << 8) | (buffer[i + 1] & 0xFF);
	}
	
	static void writeUint16BE(byte[] buffer, int i, int value) {
		buffer[i] = (byte)(value >> 8);
		buffer[i+1] = (byte)value;
	}
	
	/**
	 * Bytes are widened to long first; an int shift by 40 would act as a shift by 8.
	 */
	static long readUint48BE(byte[] buffer, int i) {
		return (((long)buffer[i + 0] & 0xFF) << 40)
				| (((long)buffer[i + 1] & 0xFF) << 32)
				| (((long)buffer[i + 2] & 0xFF) << 24)
				| (((long)buffer[i + 3] & 0xFF) << 16)
				| (((long)buffer[i + 4] & 0xFF) << 8)
				| ((long)buffer[i + 5] & 0xFF);
	}
	
	static void writeUint48BE(byte[] buffer, int i, long value) {
		buffer[i] = (byte)(value >> 40);
		buffer[i + 1] = (byte)(value >> 32);
		buffer[i + 2] = (byte)(value >> 24);
		buffer[i + 3] = (byte)(value >> 16);
		buffer[i + 4] = (byte)(value >> 8);
		buffer[i + 5] = (byte)value;
	}
	
	/**
	 * The top byte stays unmasked so its sign extends: bytes FF FF FF FE read as -2.
	 */
	static int readInt32BE(byte[] buffer, int i) {
		return buffer[i] << 24
				| ((buffer[i + 1] & 0xFF) << 16)
				| ((buffer[i + 2] & 0xFF) << 8)
				| (buffer[i + 3] & 0xFF);
	}
	
	static void writeInt32BE(byte[] buffer, int i, int value) {
		buffer[i] = (byte)(value >> 24);
		buffer[i+1] = (byte)(value >> 16);
		buffer[i+2] = (byte)(value >> 8);
		buffer[i+3] = (byte)value;
	}
	
	static int readUint16LE(byte[] buffer, int i) {
		return (buffer[i] & 0xFF) | ((buffer[i + 1] & 0xFF) << 8);
	}
	
	static void writeUint16LE(byte[] buffer, int i, int value) {
		buffer[i] = (byte)value;
		buffer[i+1] = (byte)(value >> 8);
	}
}
