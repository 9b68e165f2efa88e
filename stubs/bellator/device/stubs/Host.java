/*
 * Stand-in for the Android system's part under Robolectric: it binds the BellaTor screen to the real
 * Engine, hands the Engine the intents started for it, runs the main looper and taps preferences
 * through their own listeners, as a finger on the phone's screen would.
 */
package bellator.device.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;

import bellator.device.BellaTor;
import bellator.device.Engine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Engine engine = Robolectric.buildService(Engine.class).create().get();
    public final BellaTor screen;

    /** Sets USB debugging as a user would, then starts the screen as the launcher does. */
    public Host(final boolean adbEnabled) {
        Settings.Secure.putInt(app.getContentResolver(), "adb_enabled", adbEnabled ? 1 : 0);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Engine.class),
                engine.onBind(new Intent("bellator.device.Engine.BIND")));
        screen = Robolectric.setupActivity(BellaTor.class);
        idle();
    }

    /** Hands the intents started for the Engine to it and runs the main looper. */
    public void idle() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Every start gets flags 0 and startId 1, where Android gives each start request its
            // own startId.
            engine.onStartCommand(started, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void tap(final String key, final Object value) {
        final Preference preference = screen.findPreference(key);
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        idle();
    }

    public String summary(final String key) {
        final CharSequence summary = screen.findPreference(key).getSummary();
        return summary == null ? null : summary.toString();
    }

    /** Runs the main looper until the summary of key reads expected, for at most ten seconds. */
    public String await(final String key, final String expected) {
        final long end = System.currentTimeMillis() + 10000;
        do {
            idle();
            if (expected.equals(summary(key))) break;
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        } while (System.currentTimeMillis() < end);
        return summary(key);
    }

    public void close() {
        engine.onDestroy();
    }
}
