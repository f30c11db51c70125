/*
 * Click handler that moves focus to the search box's text field.
 */
package tv.dramerel.player;

import android.view.View;

class Screens$49 implements View.OnClickListener {
    final Screens this$0;

    Screens$49(Screens screens) {
        this$0 = screens;
    }

    @Override
    public void onClick(View view) {
        this$0.search.field.requestFocus();
    }
}
