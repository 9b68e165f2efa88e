/*
 * Stand-in for the host's android.net.LocalServerSocket under Robolectric, which answers "socket not
 * created": a Robolectric shadow that listens on a JDK Unix-domain server channel bound to the file
 * of the socket's name in java.io.tmpdir.
 */
package bellator.device.stubs;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.StandardProtocolFamily;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel channel;
    private File file;

    @Implementation
    protected void __constructor__(final String name) throws IOException {
        file = ShadowLocalSocket.fileOf(name);
        // A file that still answers belongs to a live listener; one that doesn't is left over.
        if (file.exists()) {
            try (SocketChannel probe = SocketChannel.open(ShadowLocalSocket.addressOf(name))) {
            } catch (final IOException e) {
                // Android's abstract names vanish with their listener; dropping the stale file
                // lets a new bind succeed as there.
                file.delete();
            }
        }
        if (file.exists()) throw new BindException("Address already in use: " + file);
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(ShadowLocalSocket.addressOf(name));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        final SocketChannel accepted = channel.accept();
        final LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = accepted;
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        channel.close();
        file.delete();
    }
}
