/*
 * Host selector for USB setup. Each button starts a step with its mode under the
 * bellator.device.Setup.MODE extra. Windows, Mac OS X and Linux share the download step and differ
 * only in mode, while Android goes first to the cable check.
 */
package bellator.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class Help$UsbSetup
	extends Activity {

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutResources.select_usb);
		
		// modes 0..3: USB setup with a Windows, Mac OS X, Linux or Android host
		DeviceSettings.bindClickIntent(this, IdResources.windows,
				new Intent(this,
						Help$DownloadClient.class)
						.putExtra("bellator.device.Setup.MODE",
								0));
		DeviceSettings.bindClickIntent(this, IdResources.macosx,
				new Intent(this,
						Help$DownloadClient.class)
						.putExtra("bellator.device.Setup.MODE",
								1));
		DeviceSettings.bindClickIntent(this, IdResources.linux,
				new Intent(this,
						Help$DownloadClient.class)
						.putExtra("bellator.device.Setup.MODE",
								2));
		// Android skips the download step. Later steps use mode 3 to route toward enabling ADB.
		DeviceSettings.bindClickIntent(this, IdResources.android,
				new Intent(this,
						Help$CheckCable.class)
						.putExtra("bellator.device.Setup.MODE",
								3));
	}
}
