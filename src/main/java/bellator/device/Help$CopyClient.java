/*
 * Step that offers a link to the drivers page, which opens in a new task. Next continues to client
 * installation when isSppMode() is true, and to detaching the device otherwise.
 */
package bellator.device;

import android.content.Intent;
import android.os.Bundle;

public final class Help$CopyClient
	extends BaseSetupActivity {

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutResources.copy_client);
		// isSppMode picks the SPP or USB title; the same check chooses the next step.
		setTitle(
				isSppMode()
						? ResourceStrings.spp_setup
						: ResourceStrings.usb_setup);
		
		DeviceSettings.bindClickIntent(this, IdResources.copy_client_link,
				new Intent(Intent.ACTION_VIEW, BellaTor.getDriversUri())
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// Next uses the same targets as the download step, so taking the copy route rejoins the
		// same path.
		DeviceSettings.bindClickIntent(this, IdResources.next,
				newSetupIntent(
						isSppMode()
								? Help$InstallClient.class
								: Help$DetachDevice.class));
	}
}
