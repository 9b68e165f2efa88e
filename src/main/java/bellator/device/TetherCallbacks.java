package bellator.device;

import android.os.Message;

/**
 * Forwards listener calls as handler messages so the activity is updated on its handler thread
 * instead of the calling thread.
 */
final class TetherCallbacks extends ListenerStub
{
    final BellaTor tether;

    TetherCallbacks(BellaTor tether) { this.tether = tether; }

    @Override
    public final void onState(int message)
    {
        tether.handler.sendMessage(Message.obtain(
            tether.handler, 1, message, 0, null));
    }

    @Override
    public final void onMessage(String description, int code)
    {
        // The code goes in arg1 and the text in obj, which TetherMessageHandler case 2 expects.
        tether.handler.sendMessage(Message.obtain(
            tether.handler, 2, code, 0, description));
    }

    @Override
    public final void onError(int error)
    {
        tether.handler.sendMessage(Message.obtain(
            tether.handler, 3, error, 0, null));
    }
}
