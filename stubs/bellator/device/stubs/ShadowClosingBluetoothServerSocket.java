/*
 * Stand-in for the host's android.bluetooth.BluetoothServerSocket under Robolectric: its own shadow,
 * whose close() does not wake a thread blocked in accept(), as the real socket's does. This one
 * interrupts that thread, so accept() fails with an IOException as on a phone.
 */
package bellator.device.stubs;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

@Implements(BluetoothServerSocket.class)
public class ShadowClosingBluetoothServerSocket extends ShadowBluetoothServerSocket {
    private volatile Thread accepting;

    @Implementation
    @Override
    protected BluetoothSocket accept(final int timeout) throws IOException {
        accepting = Thread.currentThread();
        try {
            return super.accept(timeout);
        } finally {
            accepting = null;
        }
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        final Thread thread = accepting;
        if (thread != null) thread.interrupt();
    }
}
