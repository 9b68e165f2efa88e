/*
 * Preference listener that passes a newly chosen resolver string to selectUsbResolver.
 */
package bellator.device;

import android.preference.Preference;

final class ResolverPrefListener implements Preference.OnPreferenceChangeListener
{
    final BellaTor tether;

    ResolverPrefListener(BellaTor tether) { this.tether = tether; }

    @Override
    public final boolean
    onPreferenceChange(Preference pref, Object newValue)
    {
        // On success the preference is disabled and its summary cleared; false is always returned,
        // so the stored value is not written here.
        if (tether.selectUsbResolver((String) newValue))
        {
            pref.setSummary(null); pref.setEnabled(false);
        }

        return false;
    }
}
