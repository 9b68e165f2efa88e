/*
 * Last step of USB setup with a Mac OS X host. A spinner is filled from the version-label array
 * and given a MacosxItemSelectListener built with this activity. hintView and hints hold the hint
 * text view and the version-hint array. The help button opens the FAQ, and next returns to
 * BellaTor.
 */
package bellator.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public final class Help$ConnectUsbMacosx
	extends Activity {

	/**
	 * Package-visible, unlike versionSpinner. It is assigned only in onCreate, together with
	 * hints.
	 */
	TextView hintView;
	CharSequence[] hints;

	private Spinner versionSpinner;

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutResources.connect_usb_macosx);
		
		versionSpinner =
				(Spinner)
				findViewById(IdResources.connect_usb_macosx_version);
		final ArrayAdapter<CharSequence> adapter =
				ArrayAdapter.createFromResource(
						this,
						ArrayResources.macosx_version_labels,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		versionSpinner.setAdapter(adapter);
		// The listener is attached before hintView and hints are assigned further down. Both are
		// set before onCreate returns.
		versionSpinner.setOnItemSelectedListener(
				new MacosxItemSelectListener(
						this));
		hintView =
				(TextView)
				findViewById(IdResources.connect_usb_macosx_hint);
		hints =
				getResources().getTextArray(
						ArrayResources.macosx_version_hints);
		
		DeviceSettings.bindClickIntent(this, IdResources.help,
				new Intent(Intent.ACTION_VIEW, BellaTor.getFaqUri())
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		DeviceSettings.bindClickIntent(this, IdResources.next,
				new Intent(this,
						BellaTor.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
}
