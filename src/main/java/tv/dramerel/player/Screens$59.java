/*
 * Item click handler. It calls settleNow before reading shown, then shows the clicked item's
 * detail and plays it with playDetail(false). Positions past the end of shown are ignored.
 */
package tv.dramerel.player;

import android.view.View;
import android.widget.AdapterView;

class Screens$59 implements AdapterView.OnItemClickListener {
    final Screens this$0;

    Screens$59(Screens screens) {
        this$0 = screens;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this$0.settleNow();
        if (position < this$0.shown.size()) {
            this$0.showDetail(this$0.shown.get(position), position);
            this$0.playDetail(false);
        }
    }
}
