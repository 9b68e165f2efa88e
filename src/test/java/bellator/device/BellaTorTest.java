/*
 * Robolectric tests drive the main settings screen through a Host that holds the app, the screen
 * and the engine. The first test checks the titles and summaries shown before any change, then the
 * welcome dialog: declining it starts no screen, and a second launch shows no dialog, so the
 * answer is kept. The second test accepts the welcome and expects the USB setup wizard. The third
 * picks a resolver from the list and follows that choice into the engine's settings, the default
 * shared preferences and the summary text.
 */
package bellator.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import bellator.device.stubs.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 5: the main screen bound to the real Engine, and the resolver choice. */
@RunWith(RobolectricTestRunner.class)
public class BellaTorTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own Host and screen.
     */
    private final Host phone = new Host(false);

    @After
    public void close() {
        // Runs after every test, passing or failing, so each Host is closed before the next test
        // builds one.
        phone.close();
    }

    @Test
    public void mainScreenShowsEngineStateAndWelcomeUntilAnswered() {
        final BellaTor activity = phone.screen;
        assertEquals(phone.app.getString(ResourceStrings.bellator), activity.getTitle().toString());
        final CheckBoxPreference usb = (CheckBoxPreference) activity.findPreference("usb");
        // USB starts disabled and unchecked but enabled, so the user can still turn it on.
        assertEquals(phone.app.getString(ResourceStrings.usb_disabled), phone.summary("usb"));
        assertFalse(usb.isChecked());
        assertTrue(usb.isEnabled());
        // The summary shows the resolver's display name, not its stored key.
        assertEquals("Google Public DNS", phone.summary("usb_resolver"));
        assertEquals(phone.app.getString(ResourceStrings.spp_disabled), phone.summary("spp"));
        assertEquals("1.0", activity.findPreference("about").getTitle().toString());
        assertEquals(Intent.ACTION_VIEW, activity.findPreference("help").getIntent().getAction());

        // The welcome dialog is expected to have been shown when the Host first opened the screen.
        final AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(welcome);
        assertEquals(phone.app.getString(ResourceStrings.welcome), shadowOf(welcome).getMessage().toString());
        welcome.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets work posted by the click run before checking whether any screen was started.
        phone.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Clearing the recorded dialog means any welcome shown by this second launch would be
        // seen; none is, since the first answer is remembered.
        ShadowAlertDialog.reset();
        Robolectric.setupActivity(BellaTor.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void welcomeYesOpensUsbSetup() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();
        // The Yes answer starts the first screen of the USB setup wizard.
        assertEquals(Help$UsbSetup.class.getName(),
                shadowOf(phone.screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resolverChoiceReachesEngineAndSummary() {
        // Picks the list entry whose value is opendns.
        phone.tap("usb_resolver", "opendns");
        assertEquals("opendns", phone.engine.settings.getResolver());
        // The choice is also stored under the key resolver in the default shared preferences.
        assertEquals("opendns", PreferenceManager.getDefaultSharedPreferences(phone.app).getString("resolver", null));
        assertEquals("OpenDNS", phone.summary("usb_resolver"));
        assertTrue(phone.screen.findPreference("usb_resolver").isEnabled());
        // The engine derives its address list from the chosen key; the first entry is compared as
        // an int in the same high-byte-first form that Packets uses for addresses.
        assertEquals(0xd043dede, phone.engine.settings.resolverAddresses()[0]);
    }
}
