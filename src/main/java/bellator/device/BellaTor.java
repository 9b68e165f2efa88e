package bellator.device;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/** The BellaTor Activity */
public final class BellaTor extends PreferenceActivity implements ServiceConnection {
	private static final Uri aboutUri = Uri.parse("http://www.vendor.example/bellator/android.html");
	private static final Uri faqUri = Uri.parse("http://www.vendor.example/bellator/android_faq.html");
	private static final Uri driversUri = Uri.parse("http://www.vendor.example/bellator/drivers.html");
	
	SharedPreferences settings;
	CheckBoxPreference usbPreference;
	ListPreference usbResolverPreference;
	CheckBoxPreference sppPreference;
	
	//
	// Handler that runs on the UI thread
	//
	final Handler handler = new Handler(new TetherMessageHandler(this));
	
	// Engine connection
	private boolean engineBound;
	private IEngine engine;
	
	private final IListener engineCallback = new TetherCallbacks(this);
	
	// Welcome Wizard
	private final DialogInterface.OnClickListener welcomeListener = new WizardDialogListener(this);
	
	final DialogInterface.OnClickListener setupListener = new ConfirmDialogListener(this);
	
	static Uri getDriversUri() {
		return driversUri;
	}
	
	/**
	 * Show the USB tethering state; non-positive states show it as disabled
	 * and may report the reason in a dialog
	 */
	static void showUsbStatus(final BellaTor tether, final int status) {
		// Status codes come from the engine's USB broadcast. 1 to 3 show tethering as on with a
		// matching summary, and any other positive value leaves the preference untouched. Zero and
		// negatives show it as off.
		if(status > 0) {
			final int summary;
			switch(status) {
				case 1:
					summary = ResourceStrings.usb_enabled;
					break;
				case 2:
					summary = ResourceStrings.usb_connected_legacy;
					break;
				case 3:
					summary = ResourceStrings.usb_connected;
					break;
				default:
					return;
			}
			tether.usbPreference.setSummary(summary);
			tether.usbPreference.setChecked(true);
			tether.usbPreference.setEnabled(true);
		} else {
			tether.usbPreference.setSummary(ResourceStrings.usb_disabled);
			tether.usbPreference.setChecked(false);
			tether.usbPreference.setEnabled(true);
			// -3 is sent when USB debugging is off. The dialog's button routes through
			// setupListener, and the message differs from Ice Cream Sandwich on.
			if(status == -3) {
				new AlertDialog.Builder(tether)
						.setMessage(DeviceSettings.getSdkInt() < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? ResourceStrings.adb_disabled : ResourceStrings.adb_disabled_ics)
						.setPositiveButton(ResourceStrings.enable_adb_settings, tether.setupListener)
						.show();
			} else {
				final int message;
				switch(status) {
					case -2:
						message = ResourceStrings.jni_failed;
						break;
					case -1:
						message = ResourceStrings.port_busy;
						break;
					// A non-positive code with no known reason, such as 0 for a plain stop, only
					// updates the checkbox and shows no dialog.
					default:
						return;
				}
				new AlertDialog.Builder(tether).setMessage(message).show();
			}
		}
	}
	
	/**
	 * Show the selected USB resolver; flag 1 reports that the change is delayed
	 */
	static void showResolver(final BellaTor tether, final String resolver, final int flags) {
		// The summary is read back from the entry after setValue, so it matches the selected
		// value's label. A resolver not in the list gives a null entry.
		tether.usbResolverPreference.setValue(resolver);
		tether.usbResolverPreference.setSummary(tether.usbResolverPreference.getEntry());
		tether.usbResolverPreference.setEnabled(true);
		// Bit 1 is set by the engine when USB is in state 2 or 3, so the new resolver does not
		// apply at once.
		if((flags & 1) != 0) {
			new AlertDialog.Builder(tether).setMessage(ResourceStrings.resolver_delayed).show();
		}
	}
	
	/**
	 * Enabling goes through startService with the mode bits (1 USB, 2 Bluetooth) rather than the
	 * binder, so it works even before the bind completes. Disabling needs the bound engine, and
	 * with no binding or a remote failure it returns false.
	 */
	final boolean setTethering(int mode, boolean enabled) {
		if(enabled) {
			startService(new Intent(this, Engine.class).putExtra("enable", mode));
			return true;
		} else {
			if(engine != null) try {
				return engine.disable(mode);
			} catch(final RemoteException e) {}
			return false;
		}
	}
	
	/**
	 * Returns false while unbound or on a remote failure.
	 */
	final boolean selectUsbResolver(final String resolver) {
		if(engine != null) try {
			return engine.selectResolver(resolver);
		} catch(final RemoteException e) {}
		return false;
	}
	
	static Uri getFaqUri() {
		return faqUri;
	}
	
	/**
	 * Show the Bluetooth tethering state; negative states show it as disabled
	 * and may report the reason in a dialog
	 */
	static void showSppStatus(final BellaTor tether, final int status) {
		// Unlike USB, Bluetooth uses 0 for enabled and 1 for connected. Every negative means off,
		// and the engine sends -1 when Bluetooth tethering is simply inactive, which shows no
		// dialog.
		if(status >= 0) {
			final int summary;
			switch(status) {
				case 0:
					summary = ResourceStrings.spp_enabled;
					break;
				case 1:
					summary = ResourceStrings.spp_connected;
					break;
				default:
					return;
			}
			tether.sppPreference.setSummary(summary);
			tether.sppPreference.setChecked(true);
			tether.sppPreference.setEnabled(true);
		} else {
			tether.sppPreference.setSummary(ResourceStrings.spp_disabled);
			tether.sppPreference.setChecked(false);
			tether.sppPreference.setEnabled(true);
			final int message;
			switch(status) {
				case -6:
					message = ResourceStrings.no_bluetooth_api;
					break;
				case -5:
					message = ResourceStrings.no_bluetooth_hw;
					break;
				case -4:
					message = ResourceStrings.jni_failed;
					break;
				case -3:
					message = ResourceStrings.permission_bug;
					break;
				case -2:
					message = ResourceStrings.rfcomm_failed;
					break;
				default:
					return;
			}
			new AlertDialog.Builder(tether).setMessage(message).show();
		}
	}
	
	/**
	 * Disables every control until the engine reports real state after binding, so no toggle acts
	 * on stale values.
	 */
	private void showObtainingStatus() {
		setTitle(ResourceStrings.bellator);
		usbPreference.setSummary(ResourceStrings.obtaining_status);
		usbPreference.setChecked(false);
		usbPreference.setEnabled(false);
		usbResolverPreference.setSummary(ResourceStrings.obtaining_status);
		usbResolverPreference.setEnabled(false);
		sppPreference.setSummary(ResourceStrings.obtaining_status);
		sppPreference.setChecked(false);
		sppPreference.setEnabled(false);
	}
	
	@Override protected final void onCreate(final Bundle state) {
		//
		// Initialize and layout the interface
		//
		super.onCreate(state);
		
		addPreferencesFromResource(PreferenceResources.settings);
		
		// A separate preferences file from the engine's settings keeps UI-only state such as the
		// wizard flag.
		settings = this.getSharedPreferences(getPackageName() + "_ui_preferences", 0);
		
		// Ensure the services are running
		startService(new Intent(this, Engine.class));
		
		//
		// Allow the user to enable/disable tethering by clicking the USB Tethering checkbox
		//
		usbPreference = (CheckBoxPreference) this.findPreference("usb");
		usbPreference.setOnPreferenceChangeListener(new UsbPrefListener(this));
		
		//
		// Handle clicks on the USB setup entry
		//
		this.findPreference("usb_setup").setOnPreferenceClickListener(new UsbSetupPrefListener(this));
		
		// Allow the user to choose the DNS resolver
		usbResolverPreference = (ListPreference) this.findPreference("usb_resolver");
		usbResolverPreference.setOnPreferenceChangeListener(new ResolverPrefListener(this));
		
		//
		// Allow users to turn on Bluetooth (SPP) tethering by clicking the checkbox
		//
		sppPreference = (CheckBoxPreference) this.findPreference("spp");
		sppPreference.setOnPreferenceChangeListener(new SppPrefListener(this));
		
		//
		// Handle clicks on the SPP setup entry
		//
		this.findPreference("spp_setup").setOnPreferenceClickListener(new SppSetupPrefListener(this));
		
		//
		// Link to the website if the user clicks "About"
		//
		final Preference aboutPreference = this.findPreference("about");
		// NEW_TASK opens the browser outside this activity's task.
		aboutPreference.setIntent(new Intent(Intent.ACTION_VIEW, aboutUri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		try {
			final PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			// If the package lookup fails, the title from the resource stays.
			aboutPreference.setTitle(info.versionName);
		} catch(final PackageManager.NameNotFoundException e) {}
		
		//
		// Link the website if the user clicks "Help"
		//
		this.findPreference("help").setIntent(new Intent(Intent.ACTION_VIEW, faqUri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		
		//
		//  Show the welcome dialog while the "wizard" setting is not negative
		//
		if(settings.getInt("wizard", 0) >= 0) {
			// Shown on every create until the wizard listener stores a negative "wizard" value.
			new AlertDialog.Builder(this).setMessage(ResourceStrings.welcome)
					.setPositiveButton(ResourceStrings.welcome_yes, welcomeListener)
					.setNegativeButton(ResourceStrings.welcome_no, welcomeListener)
					.show();
		}
	}
	
	@Override protected final void onPause() {
		if(engine != null) {
			try {
				// The listener is unregistered before unbinding so the engine does not call back
				// into a paused activity. engine is cleared even if the remote call fails.
				engine.unregisterListener(engineCallback);
			} catch(final RemoteException e) {
			} finally {
				engine = null;
			}
		}
		
		//
		// Unbind from the service
		//
		if(engineBound) {
			this.unbindService(this);
			engineBound = false;
		}
		
		super.onPause();
	}
	
	@Override protected final void onResume() {
		super.onResume();
		
		//
		// Re-bind to the service each time the app is switched to
		//
		
		showObtainingStatus();
		// Bound again on every resume because onPause unbinds. If bindService returns false,
		// engineBound stays false and the controls keep the obtaining status.
		engineBound = this.bindService(new Intent("bellator.device.Engine.BIND").setClass(this, Engine.class), this, BIND_AUTO_CREATE);
	}
	
	@Override public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		engine = EngineStub.asInterface(binder);
		
		try {
			//
			// Receive state updates from the engine
			//
			engine.registerListener(engineCallback);
		} catch(final RemoteException e) {}
	}
	
	@Override public final void onServiceDisconnected(final ComponentName name) {
		// show the pending status until the service comes back
		engine = null;
		showObtainingStatus();
	}
}
