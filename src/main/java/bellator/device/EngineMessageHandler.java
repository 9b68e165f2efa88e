package bellator.device;

import android.os.Handler;
import android.os.Message;

final class EngineMessageHandler implements Handler.Callback
{
    final Engine engine;

    EngineMessageHandler(Engine engine) { this.engine = engine; }

    @Override
    public final boolean handleMessage(Message msg)
    {
        // Cases: 1 register a listener, 2 clear state for the mask bits and stop if idle, 3
        // resolver choice, 4 USB update, 5 Bluetooth update.
        switch (msg.what)
        {
            case 1:
                // A freshly registered listener gets the current USB, resolver and Bluetooth state
                // pushed to it.
                if (engine.callbacks.register((IListener) msg.obj))
                {
                    engine.updateUsbState();

                    Engine.notifyResolver(engine, engine.settings.getResolver());

                    engine.updateBluetoothState();
                }

                return true;

            case 2:
                // Bit 1 clears USB state and bit 2 clears Bluetooth state; both may be set.
                if ((msg.arg1 & 1) != 0) Engine.disableUsb(engine);

                if ((msg.arg1 & 2) != 0) Engine.disableBluetooth(engine);

                engine.stopIfIdle();

                return true;

            case 3:
                Engine.selectResolver(engine, (String) msg.obj);

                return true;

            case 4: engine.updateUsbState(); return true;

            case 5: engine.updateBluetoothState(); return true;
        }

        return false;
    }
}
