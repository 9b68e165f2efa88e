/*
 * Accepts clients one at a time on an Android local socket, hands each to a frame queue built by
 * PacketReaderFactory, and relays until the session ends before accepting again. This thread reads
 * while a drainer thread runs the queue, and TetherState limits sessions to one across listeners.
 * stop() ends the session's reads by shutting down input and wakes the blocked accept by
 * connecting a throwaway client. run() then sees the stopped flag, breaks out and disables the
 * state.
 */
package bellator.device;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Listens for USB tethering sockets, and runs a thread forwarding packets from any
 * device that connects to the Internet.
 */
final class UsbListener implements Runnable {

  private final LocalServerSocket serverSocket;
  private final TetherState state;
  private final TetherSettings options;
  private final PowerManager.WakeLock wakeLock;

  private LocalSocket currentSocket;
  private volatile boolean stopped;

  UsbListener(final TetherState state, final TetherSettings options,
      final PowerManager.WakeLock wakeLock) throws IOException {
    // Binds a name in the abstract namespace; stop() connects to the same name.
    serverSocket = new LocalServerSocket("easytetherx");
    this.state = state;
    this.options = options;
    this.wakeLock = wakeLock;
  }

  private synchronized void closeServerSocket() {
    try {
      serverSocket.close();
    } catch (IOException e) {}
  }

  private synchronized void closeCurrentSocket() {
    if (currentSocket != null) try {
      currentSocket.close();
    } catch (IOException e) {} finally {
      currentSocket = null;
    }
  }

  final synchronized void stop() {
    if (!stopped) {
      stopped = true;
      closeServerSocket();
      if (currentSocket != null) {
        try {
          currentSocket.shutdownInput();
        } catch (IOException e) {}
      }
      try {
        // A blocked accept returns with this connection; run() then sees stopped, breaks out and
        // closes it.
        final LocalSocket completer = new LocalSocket();
        // Not a typo; needs to connect to the same path as serverSocket is bound to
        completer.connect(new LocalSocketAddress("easytetherx"));
        completer.close();
      } catch (IOException e) {}
    }
  }

  @Override
  public final void run() {
    try {
      state.setIdle();
      do {
        final LocalSocket acceptedSocket = serverSocket.accept();
        synchronized (this) {
          currentSocket = acceptedSocket;
          if (stopped) break;
        }

        // Passing false records the session as state 3 instead of the legacy state 2.
        if (!state.acquire(false)) {
          closeCurrentSocket();
          continue;
        }

        FrameQueue queue = null;
        Thread drainer = null;
        try {
          try {
            wakeLock.acquire();
            // A bad header from the factory is handled like an I/O error: cleanup runs and
            // listening resumes.
            queue = PacketReaderFactory.createReader(options.resolverAddresses(),
                acceptedSocket.getInputStream(), acceptedSocket.getOutputStream());
            drainer = new Thread(queue, "usb_drain");
            drainer.start();
            queue.readLoop();  // Blocks until finished
          } catch (BadHeaderException e) {
          } catch (IOException e) {
            // Continue to clean up and go back to listening
          } finally {
            wakeLock.release();
          }
          // Same teardown order as the legacy listener: close the socket, stop the queue, then
          // join the drainer.
          closeCurrentSocket();
          if (queue != null) queue.stop();
          if (drainer != null) try {
            drainer.join();
          } catch (InterruptedException e) {}
        } finally {
          // Frees the session slot so the next client of either listener can acquire it.
          state.release();
        }
      } while (true);
    } catch (IOException e) {
      // Accept failed; stop listening
    } finally {
      closeServerSocket();
      closeCurrentSocket();
      // Disables the shared state, which also stops any later status messages from the other
      // listener.
      state.disable();
    }
  }
}
