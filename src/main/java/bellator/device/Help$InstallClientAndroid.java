/*
 * Client-installation step for an Android host, reached from the SPP selector and from the cable
 * check. Next goes to the Android SPP connect screen in SPP mode and to detaching the device
 * otherwise.
 */
package bellator.device;

import android.os.Bundle;

public final class Help$InstallClientAndroid
	extends BaseSetupActivity {

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutResources.install_client_android);
		setTitle(
				isSppMode()
						? ResourceStrings.spp_setup
						: ResourceStrings.usb_setup);
		
		DeviceSettings.bindClickIntent(this, IdResources.next,
				newSetupIntent(
						isSppMode()
								? Help$ConnectSppAndroid.class
								: Help$DetachDevice.class));
	}
}
