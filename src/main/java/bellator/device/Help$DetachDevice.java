/*
 * Step that asks the user to detach the device. Next continues to enabling ADB for an Android
 * host, and to client installation for every other mode.
 */
package bellator.device;

import android.os.Bundle;

public final class Help$DetachDevice
	extends BaseSetupActivity {

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutResources.detach_device);
		
		// mode 3: USB setup with an Android host
		DeviceSettings.bindClickIntent(this, IdResources.next,
				newSetupIntent(
						mode == 3
								? Help$EnableAdb.class
								: Help$InstallClient.class));
	}
}
