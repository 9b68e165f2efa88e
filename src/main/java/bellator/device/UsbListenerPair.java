/*
 * Starts the local-socket and loopback TCP listeners on their own threads, sharing one TetherState
 * so only one tethering session runs at a time. stop() signals both listeners before joining
 * either thread.
 */
package bellator.device;

import android.os.PowerManager;

import java.io.IOException;

/**
 * A pair of listeners for USB tethering connections.
 */
final class UsbListenerPair {

  final TetherState state;
  private final UsbListener usbListener;
  private final LegacyUsbListener legacyListener;
  private final Thread usbThread;
  private final Thread legacyThread;

  UsbListenerPair(final HandlerHolder service, final TetherSettings settings,
      final PowerManager.WakeLock wakeLock) throws IOException {
    state = new TetherState(service);
    usbListener = new UsbListener(state, settings, wakeLock);
    LegacyUsbListener legacyListener = null;
    try {
      legacyListener = new LegacyUsbListener(state, settings, wakeLock);
    } catch (IOException e) {
      // Closes the local socket that is already bound, so a failed construction leaves nothing
      // listening.
      usbListener.stop();
      throw e;
    }
    this.legacyListener = legacyListener;

    usbThread = new Thread(usbListener, "usb_listen");
    usbThread.start();

    if (legacyListener != null) {
      legacyThread = new Thread(legacyListener, "legacyusb_listen");
      legacyThread.start();
    } else {
      legacyThread = null;
    }
  }

  final void stop() {
    // Both listeners are signalled first so they shut down in parallel; the joins then wait for
    // each run() to return.
    if (legacyListener != null) legacyListener.stop();
    usbListener.stop();
    if (legacyThread != null) try {
      legacyThread.join();
    } catch (InterruptedException e) {}
    try {
      usbThread.join();
    } catch (InterruptedException e) {}
  }
}
