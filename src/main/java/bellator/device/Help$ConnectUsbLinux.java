/*
 * Last step of USB setup with a Linux host. It shows the Linux connect instructions, the help
 * button views the FAQ address in a new task, and next goes back to the main BellaTor activity.
 */
package bellator.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class Help$ConnectUsbLinux
	extends Activity {

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutResources.connect_usb_linux);
		
		DeviceSettings.bindClickIntent(this, IdResources.help,
				new Intent(Intent.ACTION_VIEW, BellaTor.getFaqUri())
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		DeviceSettings.bindClickIntent(this, IdResources.next,
				new Intent(this, BellaTor.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
}
