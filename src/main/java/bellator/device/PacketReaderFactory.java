package bellator.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class PacketReaderFactory {
    /**
     * Reads exactly 4 header bytes, even across short reads. The check is that the big-endian
     * first half XOR the little-endian second half equals 20915. Flags bits 0 to 1 choose the alignment
     * mask 3, 7, 15 or 31, and bit 2 selects Ethernet framing.
     */
    static FrameQueue createReader(int[] resolvers, InputStream input, OutputStream output) throws IOException {
        byte[] header = new byte[4];
        int filled = 0;

        while (true) {
            int read = input.read(header, filled, 4 - filled);
            if (read == 4 - filled) {
                int flags = ByteUtils.readUint16LE(header, 2);
                int magic = ByteUtils.readUint16BE(header, 0);
                if ((magic ^ flags) != 20915) {
                    throw new BadHeaderException(header);
                }

                int alignment = (4 << (flags & 3)) - 1;
                return (flags & 4) == 0 ? new RawIpTunnel(alignment, resolvers, input, output) :
                        new EthernetTunnel(alignment, resolvers, input, output);
            }

            // EOF or a zero-length read before 4 bytes arrive ends the stream.
            if (read <= 0) {
                throw new IOException("closing");
            }

            filled += read;
        }
    }
}
