/*
 * Starts an SppAcceptLoop on its own spp_listen thread during construction and reports that loop's
 * state; stop asks the loop to stop, then waits for the thread to end.
 */
package bellator.device;

import android.bluetooth.BluetoothAdapter;
import android.os.PowerManager;

import java.io.IOException;
import java.util.UUID;

final class SppListener {

    /**
     * Service UUID that SppAcceptLoop registers with its RFCOMM listener; clients must connect
     * with this value.
     */
    static final UUID SPP_UUID = UUID.fromString("ECF54791-1658-403B-B022-2B202C50C8FA");

    private final SppAcceptLoop acceptor;
    private final Thread thread;

    SppListener(Object adapter, HandlerHolder owner, TetherSettings settings, PowerManager.WakeLock wl)
            throws IOException {
        this.acceptor = new SppAcceptLoop((BluetoothAdapter) adapter, owner, settings, wl);
        this.thread = new Thread(acceptor, "spp_listen");
        this.thread.start();
    }

    static Object getDefaultAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    final void stop() {
        acceptor.stop();
        try {
            this.thread.join();
        } catch (InterruptedException ignored) {
        }
    }

    final int getState() {
        return acceptor.getState();
    }
}
