/*
 * Runs the RFCOMM server loop: it accepts one client at a time, builds a FrameQueue over the
 * client's streams, runs that queue on a spp_drain thread while calling its readLoop on this
 * thread, then cleans up and accepts again. A wake lock is held for each session. stop, called
 * from another thread, sets the final state -1 and closes both sockets so a blocked accept fails.
 * Each state change posts message 5 to the owner's handler.
 */
package bellator.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Message;
import android.os.PowerManager;

import java.io.IOException;

final class SppAcceptLoop implements Runnable {

    private BluetoothSocket connectedSocket;
    private final BluetoothServerSocket serverSocket;
    private final HandlerHolder owner;
    private final TetherSettings settings;
    private final PowerManager.WakeLock wakeLock;
    /**
     * 0 while waiting for a client, 1 during a session, 2 after the loop failed, -1 after stop; -1
     * is final because setState ignores changes once it is negative.
     */
    private int state = 0;

    SppAcceptLoop(BluetoothAdapter adapter, HandlerHolder owner, TetherSettings settings, PowerManager.WakeLock wakeLock)
            throws IOException {
        this.serverSocket = adapter.listenUsingRfcommWithServiceRecord("BellaTor", SppListener.SPP_UUID);
        this.owner = owner;
        this.settings = settings;
        this.wakeLock = wakeLock;
    }

    /**
     * A header that fails the check is not lost: its bytes go to PrefixedTunnel together with the
     * same streams.
     */
    private FrameQueue createStream(BluetoothSocket socket) throws IOException {
        FrameQueue queue;
        try {
            queue = PacketReaderFactory.createReader(this.settings.resolverAddresses(),
                    socket.getInputStream(), socket.getOutputStream());
        } catch (BadHeaderException e) {
            queue = new PrefixedTunnel(this.settings.resolverAddresses(),
                    socket.getInputStream(), socket.getOutputStream(), e.header);
        }
        return queue;
    }

    /**
     * Posts message 5 with no object; after stop, both the change and the message are skipped.
     */
    private synchronized void setState(int s) {
        if (state >= 0) {
            state = s;
            HandlerHolder owner = this.owner;
            Message msg = Message.obtain(owner.handler, 5, null);
            owner.handler.sendMessage(msg);
        }
    }

    private synchronized void closeServer() {
        try {
            this.serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private synchronized void closeSocket() {
        if (this.connectedSocket != null) {
            try {
                this.connectedSocket.close();
            } catch (IOException ignored) {
            } finally {
                this.connectedSocket = null;
            }
        }
    }

    /**
     * Only the first call acts; it closes the server socket to unblock accept and closes any
     * connected socket.
     */
    final synchronized void stop() {
        if (state >= 0) {
            state = -1;
            this.closeServer();
            this.closeSocket();
        }
    }

    final synchronized int getState() {
        return this.state;
    }

    public final void run() {
        FrameQueue queue;
        Thread thread;

        try {
            while (true) {
                setState(0);
                BluetoothSocket socket = this.serverSocket.accept();
                // The socket is published under the lock so stop can close it; if stop ran while
                // accept was returning, the socket is closed here and the loop exits.
                synchronized (this) {
                    this.connectedSocket = socket;
                    if (this.state < 0) {
                        this.setState(2);
                        this.closeServer();
                        this.closeSocket();
                        return;
                    }
                }

                this.setState(1);
                queue = null;
                thread = null;
                try {
                    // Released in finally, so a failed stream setup or read still frees the wake
                    // lock.
                    this.wakeLock.acquire();
                    queue = this.createStream(socket);
                    thread = new Thread(queue, "spp_drain");
                    thread.start();
                    queue.readLoop();
                } catch (IOException ignored) {
                } finally {
                    this.wakeLock.release();
                }

                // Closing the socket, stopping the queue and joining spp_drain ensures the
                // previous session's thread has ended before the next accept.
                this.closeSocket();
                if (queue != null) {
                    queue.stop();
                }

                if (thread != null) {
                    try {
                        thread.join();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        } catch (IOException e) {
            // Reached when accept fails, for example after the server socket is closed; the state
            // becomes 2 unless stop already set -1.
            this.setState(2);
            this.closeServer();
            this.closeSocket();
        } catch (Throwable finallyException) {
            this.setState(2);
            this.closeServer();
            this.closeSocket();
            throw finallyException;
        }

    }
}
