package bellator.device;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the listener events on the handler's thread: 1 shows the USB state, 2 the resolver, 3 the
 * Bluetooth state.
 */
final class TetherMessageHandler implements Handler.Callback
{
    final BellaTor tether;

    TetherMessageHandler(BellaTor tether) { this.tether = tether; }

    @Override
    public final boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 1: BellaTor.showUsbStatus(tether, msg.arg1); return true;

            case 2: BellaTor.showResolver(tether, (String) msg.obj, msg.arg1);
                return true;

            case 3: BellaTor.showSppStatus(tether, msg.arg1); return true;
        }

        // Any other code is left unhandled.
        return false;
    }
}
