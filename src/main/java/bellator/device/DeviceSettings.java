/*
 * Static helpers for Android system settings: they read the platform API level, wire a view click
 * to an intent, check whether USB debugging is on and open the developer settings screen.
 */
package bellator.device;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

final class DeviceSettings {

  static int getSdkInt() {
    int result = 3;  // Default when SDK_INT is not available
    try {
      // The field is read through reflection, so a missing SDK_INT field or denied access keeps
      // the default of 3 instead of throwing.
      result = Build.VERSION.class.getField("SDK_INT").getInt(null);
    } catch (NoSuchFieldException e) {
    } catch (IllegalAccessException e) {
    }
    return result;
  }

  static void bindClickIntent(final Activity activity, final int resourceId, final Intent intent) {
    activity.findViewById(resourceId).setOnClickListener(
        new IntentClickListener(activity, intent));
  }

  static boolean isAdbEnabled(final Context context) {
    // This model counts as enabled whatever the stored setting says.
    return Settings.Secure.getInt(context.getContentResolver(), "adb_enabled", 0) != 0 ||
      "Motorola_i1".equals(Build.MODEL);
  }

  static void openDevelopmentSettings(final Context context) {
    try {
      // NEW_TASK is set because the context passed in need not be an activity.
      context.startActivity(new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS")
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (ActivityNotFoundException e) {
      // Fall back to the application settings
      context.startActivity(new Intent("android.settings.APPLICATION_SETTINGS")
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }
}
