/*
 * Item selection listener that shows the selected item in the detail panel as the cursor moves.
 * Selections are ignored while the item place is settling. The bounds check skips positions
 * outside shown, such as -1.
 */
package tv.dramerel.player;

import android.view.View;
import android.widget.AdapterView;

class Screens$58 implements AdapterView.OnItemSelectedListener {
    final Screens this$0;

    final Ui.Place val$itemPlace;

    Screens$58(Screens screens, Ui.Place itemPlace) {
        this$0 = screens;
        val$itemPlace = itemPlace;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if ((!val$itemPlace.settling) && (position >= 0) && (position < this$0.shown.size()))
            this$0.showDetail(this$0.shown.get(position), position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
