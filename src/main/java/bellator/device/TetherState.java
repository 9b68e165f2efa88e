/*
 * Tracks the tethering status shared by both USB listeners and posts message 4 to the service
 * handler on each change. acquire admits a session only when the count is not positive, release
 * returns the state to idle, and disable is final because setState ignores all changes once the
 * state is 0.
 */
package bellator.device;

import android.os.Message;

final class TetherState {

  private final HandlerHolder service;

  // 0 disabled, 1 idle, 2 legacy connection, 3 connection
  private int state = 1;
  private int count;

  private void setState(final int value) {
    if (state > 0) {
      state = value;
      service.handler.sendMessage(Message.obtain(service.handler, 4, null));
    }
  }

  TetherState(final HandlerHolder service) {
    this.service = service;
  }

  final synchronized void setIdle() {
    setState(1);
  }

  final synchronized boolean acquire(final boolean useMagic) {
    final boolean acquired = count <= 0;
    if (acquired) {
      ++count;
      setState(useMagic ? 2 : 3);
    }
    return acquired;
  }

  final synchronized void release() {
    --count;
    setState(1);
  }

  final synchronized void disable() {
    setState(0);
  }

  final synchronized int getState() {
    return state;
  }
}
