/*
 * Handles VIEW intents for downloaded files. It matches the URI's last path segment against known
 * client and driver file names and shows an info-icon screen with the summary for that kind of
 * file. A different action, a missing URI or segment, or an unknown name finishes the activity
 * before any layout is set.
 */
package bellator.device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public final class Help$OpenClient
	extends Activity {

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();
		if (!Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			finish();
			return;
		}
		final Uri data = intent.getData();
		if (null == data)
		{
			finish();
			return;
		}
		final String name = data.getLastPathSegment();
		if (null == name)
		{
			finish();
			return;
		}
		final int summary;
		// Matches client package names, with an optional "-N" suffix for a repeated download, such
		// as bellator-1.exe.
		if (name.matches("easytether_(win2k|x86|x64)(-\\d+)?\\.msi")
				|| name.matches("easytether(-\\d+)?\\.(exe|zip)")
				|| name.matches("easytether(-\\d+)?\\.dmg")
				|| name.matches(
						"easytether_\\d+\\.\\d+\\.\\d+-\\d+_(i386|amd64|armel|armhf|powerpc)(-\\d+)?\\.deb")
				|| name.matches(
						"easytether-\\d+\\.\\d+\\.\\d+-\\d+\\.(i686|x86_64|arm|armhfp|ppc|ppc64)(-\\d+)?\\.rpm"))
		{
			summary = ResourceStrings.open_client_core;
		}
		else
			if (name.matches("SAMSUNG_USB_Driver_for_Mobile_Phones(-\\d+)?\\.(exe|zip)")
			|| name.matches("LGUnitedMobileDriver[_ ]S51MAN312AP22[_ ]ML[_ ]WHQL[_ ]Ver[_ ]3\\.12\\.3(-\\d+)?\\.(exe|zip)"))
		{
			summary = ResourceStrings.open_client_extra;
		}
		else
		{
			finish();
			return;
		}
		// requestWindowFeature must run before setContentView. That is why the left icon is
		// requested first and its drawable is set only after the content view.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(LayoutResources.open_client);
		((TextView) findViewById(IdResources.open_client))
				.setText(summary);
		
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_dialog_info);
	}
}
