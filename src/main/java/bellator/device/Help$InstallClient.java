/*
 * Client-installation step. Its title follows isSppMode(). Next goes to the Windows SPP connect
 * screen in SPP mode and to enabling ADB otherwise. Help opens the FAQ in a new task.
 */
package bellator.device;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

public final class Help$InstallClient
	extends BaseSetupActivity {

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutResources.install_client);
		setTitle(
				isSppMode()
						? ResourceStrings.spp_setup
						: ResourceStrings.usb_setup);
		
		// mode 0: USB setup with a Windows host
		if (0 == mode)
		{
			// The check compares Build.BRAND against two brand names and Build.USER against one of
			// them, ignoring case. Any match in mode 0 makes install_client_extra visible;
			// otherwise its visibility is left as the layout set it.
			final boolean vendorDriver =
					"samsung".equalsIgnoreCase(Build.BRAND)
							|| "lge".equalsIgnoreCase(Build.BRAND)
							|| "lge".equalsIgnoreCase(Build.USER);
			if (vendorDriver)
			{
				findViewById(IdResources.install_client_extra)
						.setVisibility(View.VISIBLE);
			}
		}
		
		DeviceSettings.bindClickIntent(this, IdResources.next,
				newSetupIntent(
						isSppMode()
								? Help$ConnectSppWindows.class
								: Help$EnableAdb.class));
		DeviceSettings.bindClickIntent(this, IdResources.help,
				new Intent(
						Intent.ACTION_VIEW,
						BellaTor.getFaqUri())
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

}
