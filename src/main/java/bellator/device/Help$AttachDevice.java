/*
 * Shows the attach-device step of the setup flow and points its next button at the USB connect
 * screen for the host picked by the inherited mode value. Only modes 0 to 3 have a target here.
 */
package bellator.device;

import android.content.Intent;
import android.os.Bundle;

public final class Help$AttachDevice
	extends BaseSetupActivity {

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutResources.attach_device);
		
		final Intent connect;
		// 0..3: USB setup for Windows, Mac OS X, Linux and Android hosts
		switch (mode)
		{
			case 0:
				connect = new Intent(this, Help$ConnectUsbWindows.class);
				break;
			case 1:
				connect = new Intent(this, Help$ConnectUsbMacosx.class);
				break;
			case 2:
				connect = new Intent(this, Help$ConnectUsbLinux.class);
				break;
			case 3:
				connect = new Intent(this, Help$ConnectUsbAndroid.class);
				break;
			// Any mode outside 0..3 leaves connect null, and that null is what gets bound to the
			// next button.
			default:
				connect = null;
				break;
		}
		DeviceSettings.bindClickIntent(this, IdResources.next, connect);
	}
}
