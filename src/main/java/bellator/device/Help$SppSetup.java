/*
 * Host selector for SPP setup. Each button starts the next step with its setup mode under the
 * bellator.device.Setup.MODE extra. Windows goes to the download step, and Android goes straight
 * to the Android client install step.
 */
package bellator.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class Help$SppSetup
	extends Activity {

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutResources.select_spp);
		
		// modes 4 and 5: SPP setup with a Windows or an Android host
		DeviceSettings.bindClickIntent(this, IdResources.windows,
				new Intent(this, Help$DownloadClient.class)
						.putExtra("bellator.device.Setup.MODE",
								4));
		DeviceSettings.bindClickIntent(this, IdResources.android,
				new Intent(this, Help$InstallClientAndroid.class)
						.putExtra("bellator.device.Setup.MODE",
								5));
	}
}
