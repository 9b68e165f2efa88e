/*
 * On click, stores -1 under the "wizard" setting, then opens the USB setup help screen and reports
 * the click as handled.
 */
package bellator.device;

import android.content.Intent;
import android.preference.Preference;

final class UsbSetupPrefListener implements Preference.OnPreferenceClickListener
{
    final BellaTor tether;

    UsbSetupPrefListener(BellaTor tether) { this.tether = tether; }

    @Override
    public final boolean onPreferenceClick(Preference pref)
    {
        // commit writes synchronously, before the activity starts.
        tether.settings.edit().putInt("wizard", -1).commit();

        tether.startActivity(new Intent(tether, Help$UsbSetup.class)); return true;
    }
}
