/*
 * Click handler that opens the system development settings by passing its help activity to
 * DeviceSettings.openDevelopmentSettings on each click.
 */
package bellator.device;

import android.view.View;

final class EnableAdbClickListener implements android.view.View.OnClickListener {
    final Help$EnableAdb helpActivity;

    EnableAdbClickListener(Help$EnableAdb enableadb) {
        helpActivity = enableadb;
    }

    @Override
    public final void onClick(View view) {
        DeviceSettings.openDevelopmentSettings(helpActivity);
    }
}
