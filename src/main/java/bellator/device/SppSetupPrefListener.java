/*
 * Click handler that opens the SPP setup help screen when the SDK level is Eclair or later, and
 * otherwise pops up a no_bluetooth_api message.
 */
package bellator.device;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.preference.Preference;

final class SppSetupPrefListener implements Preference.OnPreferenceClickListener
{
    final BellaTor tether;

    SppSetupPrefListener(BellaTor tether) { this.tether = tether; }

    @Override
    public final boolean onPreferenceClick(Preference pref)
    {
        // Below Eclair a dialog is shown instead of the Bluetooth setup screen.
        if (DeviceSettings.getSdkInt() >= Build.VERSION_CODES.ECLAIR)
        {
            // The SDK level comes from DeviceSettings.getSdkInt rather than being read inline.
            tether.startActivity(new Intent(tether, Help$SppSetup.class));
        }
        else
        {
            new AlertDialog.Builder(tether)
                .setMessage(R.string.no_bluetooth_api).show();
        }

        // Returning true reports the click as handled on both branches.
        return true;
    }
}
