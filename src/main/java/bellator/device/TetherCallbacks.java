/*
 * Listener callbacks that repost each engine event as a message to BellaTor's handler, so the
 * display updates run on that handler's thread rather than the caller's.
 */
package bellator.device;

import android.os.Message;

final class TetherCallbacks extends ListenerStub
{
    final BellaTor tether;

    TetherCallbacks(BellaTor tether) { this.tether = tether; }

    @Override
    public final void onUsbState(int state)
    {
        // The state goes in arg1 and obj stays null.
        tether.handler.sendMessage(Message.obtain(
            tether.handler, 1, state, 0, null));
    }

    @Override
    public final void onResolver(String resolver, int flags)
    {
        // The flags go in arg1 and the resolver in obj, which TetherMessageHandler case 2 expects.
        tether.handler.sendMessage(Message.obtain(
            tether.handler, 2, flags, 0, resolver));
    }

    @Override
    public final void onSppState(int state)
    {
        // Code 3 pairs with TetherMessageHandler's Bluetooth status case.
        tether.handler.sendMessage(Message.obtain(
            tether.handler, 3, state, 0, null));
    }
}
