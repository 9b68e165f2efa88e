/*
 * Passes the Bluetooth preference toggle to setTethering as mode 2, with the new checked value.
 */
package bellator.device;

import android.preference.Preference;

final class SppPrefListener implements Preference.OnPreferenceChangeListener
{
    final BellaTor tether;

    SppPrefListener(BellaTor tether) { this.tether = tether; }

    @Override
    public final boolean
    onPreferenceChange(Preference pref, Object newValue)
    {
        // Same as UsbPrefListener, but with mode 2.
        if (tether.setTethering(
            2, (Boolean) newValue))
        {
            // An accepted request disables the preference and clears its summary.
            pref.setSummary(null); pref.setEnabled(false);
        }

        // Returning false leaves the stored preference value unchanged.
        return false;
    }
}
