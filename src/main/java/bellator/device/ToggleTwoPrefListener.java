package bellator.device;

import android.preference.Preference;

final class ToggleTwoPrefListener implements Preference.OnPreferenceChangeListener
{
    final BellaTor tether;

    ToggleTwoPrefListener(BellaTor tether) { this.tether = tether; }

    @Override
    public final boolean
    onPreferenceChange(Preference pref, Object newValue)
    {
        // Same as ToggleOnePrefListener, but with mode 2.
        if (tether.setTethering(
            2, (boolean) (Boolean) newValue))
        {
            pref.setSummary(null); pref.setEnabled(false);
        }

        return false;
    }
}
