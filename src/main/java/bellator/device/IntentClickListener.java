/*
 * Keeps an intent and a context so that a view click starts that intent;
 * DeviceSettings.bindClickIntent attaches it to a view found by resource id.
 */
package bellator.device;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/** onClick fires a given intent */
final class IntentClickListener implements View.OnClickListener {

  private final Context context;
  private final Intent intent;

  IntentClickListener(final Context context, final Intent intent) {
    this.context = context;
    this.intent = intent;
  }

  @Override
  public final void onClick(final View view) {
    context.startActivity(intent);
  }
}
