/*
 * Last step of SPP setup with an Android host. It shows the connect instructions, binds next to
 * bring back the main BellaTor activity, and starts the Engine service with an enable extra of 2
 * as soon as the screen is created.
 */
package bellator.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class Help$ConnectSppAndroid
	extends Activity {

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutResources.connect_spp_android);
		
		DeviceSettings.bindClickIntent(this, IdResources.next,
				new Intent(this, BellaTor.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		
		startService(new Intent(this, Engine.class)
				.putExtra("enable", 2));
	}
}
