/*
 * Category selection listener. It ignores a selection while the category place is settling or when
 * the row is already current.
 */
package tv.dramerel.player;

import android.view.View;
import android.widget.AdapterView;

class Screens$56 implements AdapterView.OnItemSelectedListener {
    final Screens this$0;

    final Ui.Place val$categoryPlace;

    Screens$56(Screens screens, Ui.Place categoryPlace) {
        this$0 = screens;
        val$categoryPlace = categoryPlace;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if ((!val$categoryPlace.settling) && (position != this$0.categoryRows.current)) {
            // With no query the category is settled on normally. With a query it reacts only when
            // the search is limited to within a category: it marks the row and reruns the same
            // query there.
            if (this$0.search.query().isEmpty()) {
                this$0.settleOn(position);
            } else if (this$0.search.within()) {
                this$0.categoryRows.mark(this$0.categoryList, position);
                this$0.openSearch(this$0.search.query());
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
