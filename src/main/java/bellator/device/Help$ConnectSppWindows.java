package bellator.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Final SPP step with a Windows host, offering the FAQ and a return to the main screen.
 */
public final class Help$ConnectSppWindows
	extends Activity {

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutResources.connect_spp_windows);
		
		DeviceSettings.bindClickIntent(this, IdResources.help,
				new Intent(Intent.ACTION_VIEW, BellaTor.getFaqUri())
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// CLEAR_TOP brings back an existing BellaTor activity and drops the setup screens above
		// it.
		DeviceSettings.bindClickIntent(this, IdResources.next,
				new Intent(this, BellaTor.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
}
