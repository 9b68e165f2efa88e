/*
 * Checks that the engine's binder and the IEngine and IListener proxies carry calls both ways. An
 * EngineProxy over the binder from Engine.onBind registers a recording listener, changes the
 * resolver, unregisters and changes it again, and the recorder's log shows which callbacks
 * arrived. A ListenerProxy wrapped around the recorder then forwards each listener call to it.
 */
package bellator.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 9: IEngine and IListener carried across Binder transactions. */
@RunWith(RobolectricTestRunner.class)
public class BinderTest {

    /**
     * Logs each callback as a string, so the order and arguments of all calls can be compared in
     * one assertion.
     */
    private static final class Recorder extends ListenerStub {
        final List<String> calls = new ArrayList<String>();

        @Override public void onUsbState(final int state) { calls.add("state " + state); }

        @Override public void onResolver(final String resolver, final int flags) { calls.add(resolver + " " + flags); }

        @Override public void onSppState(final int state) { calls.add("spp " + state); }
    }

    @Test
    public void proxiesReachTheEngineAndTheListener() throws Exception {
        final Engine engine = Robolectric.buildService(Engine.class).create().get();
        final IBinder binder = engine.onBind(new Intent("bellator.device.Engine.BIND"));
        // The BIND action yields a binder, while another action yields null.
        assertEquals(null, engine.onBind(new Intent("other")));
        final IEngine proxy = new EngineProxy(binder);
        final Recorder listener = new Recorder();

        assertTrue(proxy.registerListener(listener));
        assertTrue(proxy.selectResolver("opendns"));
        // Callbacks are delivered through the main looper, so idling runs them before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Registering replays the current state first (USB 0, resolver google with flags 0, SPP
        // -1); the new choice then adds opendns 0.
        assertEquals("[state 0, google 0, spp -1, opendns 0]", listener.calls.toString());
        assertEquals("opendns", engine.settings.getResolver());

        assertTrue(proxy.unregisterListener(listener));
        assertTrue(proxy.selectResolver("google"));
        shadowOf(Looper.getMainLooper()).idle();
        // After unregistering, the second resolver change adds no entry, so the log still has
        // four.
        assertEquals(4, listener.calls.size());

        // Each ListenerProxy call reaches the recorder with its arguments intact and is logged
        // after the first four entries.
        final IListener remote = new ListenerProxy(listener);
        remote.onUsbState(3);
        remote.onResolver("google", 1);
        remote.onSppState(1);
        assertEquals("[state 3, google 1, spp 1]", listener.calls.subList(4, 7).toString());
    }
}
