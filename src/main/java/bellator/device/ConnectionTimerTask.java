/*
 * Runs onRetransmitTimer on a TcpConnection when the timer fires, holding it only weakly so a
 * pending schedule never keeps the connection reachable.
 */
package bellator.device;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

final class ConnectionTimerTask extends TimerTask {

    private final WeakReference<TcpConnection> ref;

    ConnectionTimerTask(TcpConnection conn) {
        this.ref = new WeakReference<TcpConnection>(conn);
    }

    public final void run() {
        TcpConnection conn = this.ref.get();
        if (conn != null) {
            conn.onRetransmitTimer();
        }

    }
}
