/*
 * Walks the setup wizards screen by screen: each step clicks a button, checks which activity the
 * click started and builds that activity from the same intent, as the system would. USB setup
 * branches by host (Windows, Android, and a Mac mode passed as an intent extra), and the adb
 * screen shows its on or off view and starts the engine when adb is enabled in secure settings,
 * but not when it is off. Bluetooth setup reuses several USB screens and starts the engine with
 * its own mode. The last test opens downloaded files by a view intent and expects the explainer to
 * stay open only for the client and driver names it knows.
 */
package bellator.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 6, 7 and 8: the setup wizards and opening a downloaded file. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /** Taps the button and opens the screen that it starts, as the system would. */
    private static Activity tap(final Activity from, final int button, final Class<? extends Activity> expected) {
        from.findViewById(button).performClick();
        // The click's started intent is recorded on the shadow rather than run, so it is read back
        // here.
        final Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Building from the started intent itself carries its extras, such as the setup mode, to
        // the next screen; setup runs the lifecycle through resume.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private static Intent startedEngine(final Activity activity) {
        // Fails unless the screen started the Engine service, and returns that intent so its
        // extras can be read.
        final Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(Engine.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void usbSetupLeadsToTheConnectScreen() {
        // Turning adb on before the wizard starts lets the adb screen show its on view and start
        // the engine.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "adb_enabled", 1);
        Activity screen = Robolectric.setupActivity(Help$UsbSetup.class);
        // The Windows path goes through the indirect download and copy screens before the install
        // steps.
        screen = tap(screen, IdResources.windows, Help$DownloadClient.class);
        screen = tap(screen, IdResources.download_client_indirectly, Help$CopyClient.class);
        screen = tap(screen, IdResources.next, Help$DetachDevice.class);
        screen = tap(screen, IdResources.next, Help$InstallClient.class);
        screen = tap(screen, IdResources.next, Help$EnableAdb.class);
        assertEquals(View.VISIBLE, screen.findViewById(IdResources.enable_adb_on).getVisibility());
        assertEquals(View.GONE, screen.findViewById(IdResources.enable_adb_off).getVisibility());
        // The extra enable is 1 for USB; the default of 0 would show up if the extra were missing.
        assertEquals(1, startedEngine(screen).getIntExtra("enable", 0));
        screen = tap(screen, IdResources.next, Help$AttachDevice.class);
        screen = tap(screen, IdResources.next, Help$ConnectUsbWindows.class);
        screen.findViewById(IdResources.next).performClick();
        // The final Next returns to the main screen.
        assertEquals(BellaTor.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void androidAndMacHostsTakeTheirOwnPaths() {
        // No adb setting is written here, so the adb screen sees adb as off.
        Activity screen = Robolectric.setupActivity(Help$UsbSetup.class);
        screen = tap(screen, IdResources.android, Help$CheckCable.class);
        screen = tap(screen, IdResources.next, Help$InstallClientAndroid.class);
        screen = tap(screen, IdResources.next, Help$DetachDevice.class);
        screen = tap(screen, IdResources.next, Help$EnableAdb.class);
        // With adb off, Next is disabled, the off view is shown and no engine start is recorded.
        assertFalse(screen.findViewById(IdResources.next).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(IdResources.enable_adb_off).getVisibility());
        assertEquals(null, shadowOf(screen).getNextStartedService());
        screen = tap(screen, IdResources.next, Help$AttachDevice.class);
        tap(screen, IdResources.next, Help$ConnectUsbAndroid.class);

        // With the mode extra set to 1, the same attach screen's Next leads to the Mac connect
        // screen instead of the Android one.
        final Intent mac = new Intent(RuntimeEnvironment.getApplication(), Help$AttachDevice.class)
                .putExtra("bellator.device.Setup.MODE", 1);
        final Activity macosx = tap(Robolectric.buildActivity(Help$AttachDevice.class, mac).setup().get(),
                IdResources.next, Help$ConnectUsbMacosx.class);
        final String[] hints = macosx.getResources().getStringArray(ArrayResources.macosx_version_hints);
        // The hints must line up one for one with the version labels, since the selected index
        // picks the hint.
        assertEquals(macosx.getResources().getStringArray(ArrayResources.macosx_version_labels).length, hints.length);
        ((android.widget.Spinner) macosx.findViewById(IdResources.connect_usb_macosx_version)).setSelection(hints.length - 1);
        // The spinner's selection callback is posted to the main looper, so idling runs it before
        // the hint is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(hints[hints.length - 1],
                ((TextView) macosx.findViewById(IdResources.connect_usb_macosx_hint)).getText().toString());
    }

    @Test
    public void bluetoothSetupForAndroidStartsTethering() {
        Activity screen = Robolectric.setupActivity(Help$SppSetup.class);
        screen = tap(screen, IdResources.android, Help$InstallClientAndroid.class);
        // The shared install screen takes the Bluetooth setup title when reached from that wizard.
        assertEquals(RuntimeEnvironment.getApplication().getString(ResourceStrings.spp_setup), screen.getTitle().toString());
        screen = tap(screen, IdResources.next, Help$ConnectSppAndroid.class);
        // The Bluetooth connect screen starts the engine with enable 2, where USB uses 1.
        assertEquals(2, startedEngine(screen).getIntExtra("enable", 0));

        // The Windows Bluetooth path goes from download straight to install, with no indirect
        // download or copy step.
        screen = tap(Robolectric.setupActivity(Help$SppSetup.class), IdResources.windows, Help$DownloadClient.class);
        screen = tap(screen, IdResources.next, Help$InstallClient.class);
        tap(screen, IdResources.next, Help$ConnectSppWindows.class);
    }

    /**
     * Opens the explainer as a view intent would for a file in the download folder.
     */
    private static Activity open(final String path) {
        return Robolectric.buildActivity(Help$OpenClient.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/" + path))).setup().get();
    }

    @Test
    public void openClientExplainsOnlyClientAndDriverFiles() {
        // A known client installer name keeps the screen open and shows the core text.
        final Activity client = open("easytether_x64-2.msi");
        assertFalse(client.isFinishing());
        assertEquals(client.getString(ResourceStrings.open_client_core),
                ((TextView) client.findViewById(IdResources.open_client)).getText().toString());
        final Activity driver = open("SAMSUNG_USB_Driver_for_Mobile_Phones.exe");
        assertEquals(driver.getString(ResourceStrings.open_client_extra),
                ((TextView) driver.findViewById(IdResources.open_client)).getText().toString());
        // An unrelated file, or an intent with no data, makes the screen finish at once.
        assertTrue(open("holiday.jpg").isFinishing());
        assertTrue(Robolectric.buildActivity(Help$OpenClient.class).setup().get().isFinishing());
    }
}
