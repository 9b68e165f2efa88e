/*
 * Holds one Handler reference, fixed at construction.
 */
package bellator.device;

import android.os.Handler;

final class HandlerHolder
{
    final Handler handler;

    HandlerHolder(Handler handler) { this.handler = handler; }
}
