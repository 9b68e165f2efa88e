/*
 * Base for setup screens that pass an integer mode from one screen to the next. onCreate restores
 * the mode from saved state or from the launching intent, onSaveInstanceState stores it again, and
 * newSetupIntent attaches it to the intent for the next screen.
 */
package bellator.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

abstract class BaseSetupActivity extends Activity {
    protected int mode;

    /**
     * Each intent built here carries the current mode under the key that onCreate reads, so the
     * next screen starts in the same mode.
     */
    protected final Intent newSetupIntent(Class clazz) {
        return new Intent(this, clazz).putExtra("bellator.device.Setup.MODE", mode);
    }

    protected final boolean isSppMode() {
        // Bit 4 of the mode flags marks the Bluetooth (SPP) setup modes, 4 and 5.
        return (mode & 4) == 4;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            mode = bundle.getInt("bellator.device.Setup.MODE");
        } else {
            // A first launch without the extra gives mode 0.
            mode = getIntent().getIntExtra("bellator.device.Setup.MODE", 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("bellator.device.Setup.MODE", mode);
    }
}
