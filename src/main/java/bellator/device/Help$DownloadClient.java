/*
 * First step after a Windows, Mac OS X or Linux host is picked. Its title follows isSppMode(). One
 * button branches to the copy-client step, and next goes to client installation in SPP mode or to
 * detaching the device otherwise.
 */
package bellator.device;

import android.os.Bundle;

public final class Help$DownloadClient
	extends BaseSetupActivity {

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutResources.download_client);
		setTitle(
				isSppMode()
						? ResourceStrings.spp_setup
						: ResourceStrings.usb_setup);
		
		DeviceSettings.bindClickIntent(this, IdResources.download_client_indirectly,
				newSetupIntent(Help$CopyClient.class));
		
		DeviceSettings.bindClickIntent(this, IdResources.next,
				newSetupIntent(
						isSppMode()
								? Help$InstallClient.class
								: Help$DetachDevice.class));
	}
	
}
