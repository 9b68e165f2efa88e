/*
 * Implements the engine stub by posting each request to the engine's handler, so registering,
 * disabling and resolver selection run on that handler's thread; unregistering calls the callback
 * list directly.
 */
package bellator.device;

import android.os.Message;

final class EngineCallbacks extends EngineStub
{
    final Engine engine;

    EngineCallbacks(Engine engine) { this.engine = engine; }

    @Override
    public final boolean disable(int mask)
    {
        // The mask travels in arg1, and the returned boolean only reports whether the message was
        // queued, not whether anything was disabled.
        return engine.handler.sendMessage(
            Message.obtain(engine.handler, 2, mask, 0, null));
    }

    @Override
    public final boolean registerListener(IListener listener)
    {
        return engine.handler.sendMessage(
            Message.obtain(engine.handler, 1, listener));
    }

    @Override
    public final boolean selectResolver(String service)
    {
        return engine.handler.sendMessage(
            Message.obtain(engine.handler, 3, service));
    }

    @Override
    public final boolean unregisterListener(IListener listener)
    {
        return engine.callbacks.unregister(listener);
    }
}
