/*
 * Category click handler that checks two built-in rows, sports and adult, before taking the normal
 * path.
 */
package tv.dramerel.player;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class Screens$57 implements AdapterView.OnItemClickListener {
    final Screens this$0;

    final ListView val$items;

    Screens$57(Screens screens, ListView items) {
        this$0 = screens;
        val$items = items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ids starting with a NUL character mark the built-in sports and adult entries
        if (Screens.SPORTS.equals(this$0.categoryIds.get(position))) {
            this$0.app.show(MainActivity.SPORTS);
            return;
        }
        // The adult row toggles: when unlocked it relocks at once with no PIN; when locked it goes
        // through unlockAdult and refreshes afterwards.
        if (Screens.ADULT.equals(this$0.categoryIds.get(position))) {
            if (this$0.app.session.adultUnlocked()) {
                this$0.app.session.setAdultUnlocked(false);
                this$0.app.notice("Adult lists are locked again.");
                this$0.refreshAfterLock();
                return;
            }
            this$0.unlockAdult(new Screens$57$1(this));
            return;
        }
        // A normal row clears the search and cancels any pending settle before opening the
        // category directly.
        this$0.search.clear();
        this$0.cancelSettle();
        this$0.openCategory(position);
        // Focus moves to the item list only when the category has items; an empty category leaves
        // focus where it was.
        if (!this$0.shown.isEmpty())
            val$items.requestFocus();
    }
}
