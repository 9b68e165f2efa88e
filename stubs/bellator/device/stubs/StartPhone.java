/*
 * The start: a stand-in for the phone that runs BellaTor on Robolectric for a tethering client.
 * It plays the system's part through Host, taps the preferences listed in -Dbellator.tap (such as
 * usb, spp or usb_resolver=opendns) in order, prints the screen's title, each summary when it
 * changes and each dialog's message, and keeps running for -Dbellator.seconds seconds.
 */
package bellator.device.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartPhone {
    private static final String[] KEYS = {"usb", "usb_resolver", "spp"};

    private final Map<String, String> shown = new HashMap<String, String>();
    private AlertDialog dialog;

    private void print(final Host host) {
        host.idle();
        for (final String key : KEYS) {
            final String summary = host.summary(key);
            if (summary != null && !summary.equals(shown.put(key, summary))) {
                System.out.println(host.screen.findPreference(key).getTitle() + ": " + summary);
            }
        }
        final AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest != dialog) {
            dialog = latest;
            System.out.println("Dialog: " + shadowOf(latest).getMessage());
        }
    }

    private void pause(final Host host, final long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            print(host);
            Thread.sleep(100);
        }
    }

    @Test
    public void run() throws InterruptedException {
        final Host host = new Host(true);
        System.out.println(host.screen.getTitle());
        pause(host, 500);
        for (final String tap : System.getProperty("bellator.tap", "").split(",")) {
            if (tap.isEmpty()) continue;
            final String[] keyValue = tap.split("=", 2);
            final Preference preference = host.screen.findPreference(keyValue[0]);
            System.out.println("Tap: " + tap);
            host.tap(keyValue[0], keyValue.length > 1 ? keyValue[1]
                    : (Object) !((CheckBoxPreference) preference).isChecked());
            pause(host, 1000);
        }
        pause(host, 1000L * Integer.parseInt(System.getProperty("bellator.seconds", "0")));
        host.close();
    }
}
