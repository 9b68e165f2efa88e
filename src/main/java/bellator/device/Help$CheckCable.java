/*
 * Shows the cable-check step, and its next button moves on to the Android client install step of
 * the setup flow.
 */
package bellator.device;

import android.os.Bundle;

public final class Help$CheckCable
	extends BaseSetupActivity {

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutResources.check_cable);
		
		DeviceSettings.bindClickIntent(this, IdResources.next,
				newSetupIntent(Help$InstallClientAndroid.class));
	}
}
