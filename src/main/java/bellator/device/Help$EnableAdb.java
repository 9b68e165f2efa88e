/*
 * Step that asks the user to turn ADB on. Each time the screen resumes, it checks the live ADB
 * setting, shows the matching on or off view, enables next to match, and starts the Engine service
 * when ADB is on.
 */
package bellator.device;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public final class Help$EnableAdb
	extends BaseSetupActivity {

	private View nextButton;
	private View adbOffView;
	private View adbOnView;

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutResources.enable_adb);
		
		if (DeviceSettings.getSdkInt() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			((TextView) findViewById(IdResources.enable_adb))
					.setText(ResourceStrings.enable_adb_ics);
		}
		adbOnView = findViewById(IdResources.enable_adb_on);
		adbOffView = findViewById(IdResources.enable_adb_off);
		findViewById(IdResources.enable_adb_settings)
				.setOnClickListener(new EnableAdbClickListener(this));
		
		nextButton = findViewById(IdResources.next);
		DeviceSettings.bindClickIntent(this, IdResources.next,
				newSetupIntent(Help$AttachDevice.class));
	}

	/**
	 * The check runs in onResume rather than onCreate, so a setting changed while this screen was
	 * in the background is picked up on return.
	 */
	@Override
	protected final void onResume()
	{
		super.onResume();
		
		final boolean adb = DeviceSettings.isAdbEnabled(this);
		adbOnView.setVisibility(adb ? View.VISIBLE : View.GONE);
		adbOffView.setVisibility(adb ? View.GONE : View.VISIBLE);
		nextButton.setEnabled(adb);
		if (adb)
		{
			// Engine is started with enable 1 on every resume that finds ADB on, so it can be
			// started more than once.
			startService(new Intent(this, Engine.class)
					.putExtra("enable", 1));
		}
	}
}
