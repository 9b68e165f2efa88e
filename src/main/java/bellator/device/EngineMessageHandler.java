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
        // service query, 4 USB update, 5 Bluetooth update.
        switch (msg.what)
        {
            case 1:
                // A freshly registered listener gets the current USB, echo and Bluetooth state
                // pushed to it.
                if (engine.callbacks.register((IListener) msg.obj))
                {
                    engine.updateUsbState();

                    engine.setEchoMessage(engine.settings.getEchoMessage());

                    engine.updateBluetoothState();
                }

                return true;

            case 2:
                // Bit 1 clears USB state and bit 2 clears Bluetooth state; both may be set.
                if ((msg.arg1 & 1) != 0) engine.clearUsbState();

                if ((msg.arg1 & 2) != 0) engine.clearBluetoothState();

                engine.stopIfIdle();

                return true;

            case 3:
                engine.hasService((String) msg.obj);

                return true;

            case 4: engine.updateUsbState(); return true;

            case 5: engine.updateBluetoothState(); return true;
        }

        return false;
    }
}
