package bellator.device;

import android.preference.Preference;

final class UsbPrefListener implements Preference.OnPreferenceChangeListener
{
    final BellaTor tether;

    UsbPrefListener(BellaTor tether) { this.tether = tether; }

    /**
     * Mode 1 here and mode 2 in SppPrefListener; a null newValue would throw on unboxing.
     */
    @Override
    public final boolean
    onPreferenceChange(Preference pref, Object newValue)
    {
        // The preference change is always rejected, so the stored value only changes through
        // setTethering.
        if (tether.setTethering(
            1, (Boolean) newValue))
        {
            // When the request is accepted, the preference is disabled and its summary cleared.
            pref.setSummary(null); pref.setEnabled(false);
        }

        return false;
    }
}
