/*
 * Keeps USB and SPP on/off flags and a resolver name in the default shared preferences, caching
 * the name in a field so getResolver and resolverAddresses skip the preferences.
 */
package bellator.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Maintained settings.
 */
final class TetherSettings {
	private final SharedPreferences prefs;
	private String resolverName;
	
	TetherSettings(Context host) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(host);
		// Defaults to "google" when nothing is stored, so resolverAddresses yields two addresses
		// on first run.
		this.resolverName = prefs.getString("resolver", "google");
	}

	synchronized void setUsbEnabled(boolean value) {
		prefs.edit().putBoolean("usb", value).commit();
	}
	
	synchronized boolean isUsbEnabled() {
		return prefs.getBoolean("usb", false);
	}
	
	synchronized boolean setResolver(String resolverName) {
		// commit() writes synchronously; its result is ignored and true is always returned.
		prefs.edit().putString("resolver", resolverName).commit();
		this.resolverName = resolverName;
		return true;
	}

	synchronized void setSppEnabled(boolean value) {
		prefs.edit().putBoolean("spp", value).commit();
	}
	
	synchronized boolean isSppEnabled() {
		return prefs.getBoolean("spp", false);
	}
	
	synchronized String getResolver() {
		return resolverName;
	}

	final int[] resolverAddresses() {
		synchronized (this) {
			if ("google".equals(resolverName)) {
				// 8.8.8.8, 8.8.4.4
				return new int[] {0x08080808, 0x08080404};
			} else if ("opendns".equals(resolverName)) {
				// 208.67.222.222, 208.67.220.220
				return new int[] {0xd043dede, 0xd043dcdc};
			} else {
				// Any other name, including null, gives null rather than an empty array.
				return null;
			}
		}
	}
}
