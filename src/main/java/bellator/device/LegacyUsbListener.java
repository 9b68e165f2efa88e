/*
 * Accepts one TCP client at a time on a loopback port and relays its traffic through a
 * MagicHeaderTunnel until the connection ends, then goes back to accepting. In each session this
 * thread reads while a drainer thread runs the writer, and the shared TetherState admits one
 * session across listeners. stop() may be called from another thread: it closes the server socket
 * to end accept and shuts down input on the live socket to end the read loop, and run() then
 * disables the state on exit.
 */
package bellator.device;

import android.os.PowerManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Listens for USB tethering using a socket on localhost, and runs a thread forwarding packets
 * from any device that connects to the Internet.
 */
final class LegacyUsbListener implements Runnable {

  private final ServerSocket serverSocket;
  private final TetherState state;
  private final TetherSettings options;
  private final PowerManager.WakeLock wakeLock;

  private Socket currentSocket;
  private volatile boolean stopped;

  LegacyUsbListener(final TetherState state, final TetherSettings options,
      final PowerManager.WakeLock wakeLock) throws IOException {
    try {
      serverSocket = new ServerSocket(
          33333, 1, InetAddress.getByAddress(
              "localhost", new byte[] {127, 0, 0, 1}));
    } catch (UnknownHostException e) {
      // Rethrown as an IOException so the constructor declares a single exception type.
      throw new IOException(e.getMessage());
    }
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
    }
  }

  @Override
  public final void run() {
    try {
      state.setIdle();
      do {
        final Socket acceptedSocket = serverSocket.accept();
        // Setting the socket under the lock lets stop() see it; a connection accepted after stop()
        // leaves the loop and is closed in the outer finally.
        synchronized (this) {
          currentSocket = acceptedSocket;
          if (stopped) break;
        }

        // acquire fails while another session holds the state, so the new client is dropped and
        // accept resumes.
        if (!state.acquire(true)) {
          closeCurrentSocket();
          continue;
        }

        AbstractFrameWriter writer = null;
        Thread drainer = null;
        try {
          try {
            wakeLock.acquire();
            acceptedSocket.setTcpNoDelay(true);
            writer = new MagicHeaderTunnel(options.resolverAddresses(),
                acceptedSocket.getInputStream(), acceptedSocket.getOutputStream());
            drainer = new Thread(writer, "legacyusb_drain");
            drainer.start();
            writer.readLoop();  // Blocks till finished
          } catch (IOException e) {
            // Continue to clean up and go back to listening
          } finally {
            // Released once the read loop ends or setup fails, so the lock is not held between
            // sessions.
            wakeLock.release();
          }
          // The socket is closed and the writer stopped before the join, so the drainer thread can
          // finish.
          closeCurrentSocket();
          if (writer != null) writer.stop();
          if (drainer != null) try {
            drainer.join();
          } catch (InterruptedException e) {}
        } finally {
          // Frees the session slot before the next accept, even if cleanup throws.
          state.release();
        }
      } while (true);
    } catch (IOException e) {
      // Accept failed; stop listening
    } finally {
      closeServerSocket();
      closeCurrentSocket();
      // Moves the shared state to 0, after which TetherState ignores every later change.
      state.disable();
    }
  }
}
