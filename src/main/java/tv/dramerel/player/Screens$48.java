/*
 * Favorite toggle for the current detail item, doing nothing when there is none. After toggling it
 * redraws the detail, notifies the item rows and refills the categories.
 */
package tv.dramerel.player;

import android.view.View;

class Screens$48 implements View.OnClickListener {
    final Screens this$0;

    Screens$48(Screens screens) {
        this$0 = screens;
    }

    @Override
    public void onClick(View view) {
        if (this$0.detail != null) {
            this$0.app.session.toggleFavorite(this$0.detail);
            this$0.showDetail(this$0.detail);
            this$0.itemRows.notifyDataSetChanged();
            this$0.fillCategories(false);
        }
    }
}
