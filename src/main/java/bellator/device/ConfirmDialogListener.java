/*
 * Dialog click handler that opens the device's development settings when the positive button is
 * pressed; any other button does nothing.
 */
package bellator.device;

import android.content.DialogInterface;

final class ConfirmDialogListener implements DialogInterface.OnClickListener
{
    final BellaTor tether;

    ConfirmDialogListener(BellaTor tether) { this.tether = tether; }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
            DeviceSettings.openDevelopmentSettings(tether);
    }
}
