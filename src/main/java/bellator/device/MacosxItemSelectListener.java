/*
 * Spinner selection handler for its help activity: the selected position indexes the activity's
 * hints array, and that text is shown in hintView, which keeps its text when the selection is
 * cleared.
 */
package bellator.device;

import android.view.View;
import android.widget.AdapterView;

final class MacosxItemSelectListener implements AdapterView.OnItemSelectedListener {
    final Help$ConnectUsbMacosx helpActivity;

    MacosxItemSelectListener(Help$ConnectUsbMacosx macosx) {
        helpActivity = macosx;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // position must lie within hints, so the spinner must not list more entries than there are
        // hints.
        helpActivity.hintView.setText(helpActivity.hints[position]);
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
