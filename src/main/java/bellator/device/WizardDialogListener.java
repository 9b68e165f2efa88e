/*
 * Dialog click handler that stores -1 under "wizard" for every button, and opens the USB setup
 * help screen only for the positive one.
 */
package bellator.device;

import android.content.DialogInterface;
import android.content.Intent;

final class WizardDialogListener implements DialogInterface.OnClickListener
{
    final BellaTor tether;

    WizardDialogListener(BellaTor tether) { this.tether = tether; }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Written before the button check, so every button leaves the same stored value.
        tether.settings.edit().putInt("wizard", -1).commit();

        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            tether.startActivity(new Intent(tether, Help$UsbSetup.class));
        }
    }
}
