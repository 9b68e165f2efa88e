/*
 * Stand-in for the host's android.net.LocalSocket under Robolectric, which has no local sockets: a
 * Robolectric shadow that does the work over the JDK's Unix-domain socket channels. The socket name
 * maps to the file of that name in java.io.tmpdir (the JDK has no abstract names).
 */
package bellator.device.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    SocketChannel channel;

    /** The socket file that stands for the local socket name. */
    public static File fileOf(final String name) {
        return new File(System.getProperty("java.io.tmpdir"), name);
    }

    static UnixDomainSocketAddress addressOf(final String name) {
        return UnixDomainSocketAddress.of(fileOf(name).toPath());
    }

    @Implementation
    protected void connect(final LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(addressOf(endpoint.getName()));
    }

    // The channel's own read and write, which lock separately: the JDK's Channels streams share one
    // lock, so a blocked read would stall the writer thread.
    @Implementation
    protected InputStream getInputStream() {
        // Builds a new stream on each call, where Android's LocalSocket hands back one cached
        // stream; these keep no state.
        return new InputStream() {
            @Override public int read() throws IOException {
                final byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override public int read(final byte[] b, final int off, final int len) throws IOException {
                return channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override public void write(final int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override public void write(final byte[] b, final int off, final int len) throws IOException {
                final ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) channel.write(buffer);
            }
        };
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        channel.shutdownInput();
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
    }
}
