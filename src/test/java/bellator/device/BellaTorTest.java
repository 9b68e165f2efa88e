package bellator.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 5: the main screen bound to the real Engine, and the resolver choice. */
@RunWith(RobolectricTestRunner.class)
public class BellaTorTest {
    private Application app;
    private Engine engine;

    @Before
    public void bindEngine() {
        app = RuntimeEnvironment.getApplication();
        engine = Robolectric.buildService(Engine.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Engine.class),
                engine.onBind(new Intent("bellator.device.Engine.BIND")));
    }

    private BellaTor start() {
        final BellaTor activity = Robolectric.setupActivity(BellaTor.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void mainScreenShowsEngineStateAndWelcomeUntilAnswered() {
        final BellaTor activity = start();
        assertEquals(app.getString(ResourceStrings.bellator), activity.getTitle().toString());
        final CheckBoxPreference usb = (CheckBoxPreference) activity.findPreference("usb");
        assertEquals(app.getString(ResourceStrings.usb_disabled), usb.getSummary().toString());
        assertFalse(usb.isChecked());
        assertTrue(usb.isEnabled());
        assertEquals("Google Public DNS", activity.findPreference("usb_resolver").getSummary().toString());
        assertEquals(app.getString(ResourceStrings.spp_disabled), activity.findPreference("spp").getSummary().toString());
        assertEquals("1.0", activity.findPreference("about").getTitle().toString());
        assertEquals(Intent.ACTION_VIEW, activity.findPreference("help").getIntent().getAction());

        final AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(welcome);
        assertEquals(app.getString(ResourceStrings.welcome), shadowOf(welcome).getMessage().toString());
        welcome.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void welcomeYesOpensUsbSetup() {
        final BellaTor activity = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Help$UsbSetup.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resolverChoiceReachesEngineAndSummary() {
        final BellaTor activity = start();
        final ListPreference resolver = (ListPreference) activity.findPreference("usb_resolver");
        assertFalse(resolver.getOnPreferenceChangeListener().onPreferenceChange(resolver, "opendns"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("opendns", engine.settings.getResolver());
        assertEquals("opendns", PreferenceManager.getDefaultSharedPreferences(app).getString("resolver", null));
        assertEquals("OpenDNS", resolver.getSummary().toString());
        assertTrue(resolver.isEnabled());
        assertEquals(0xd043dede, engine.settings.resolverAddresses()[0]);
    }
}
