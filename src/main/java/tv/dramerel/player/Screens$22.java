/*
 * Click listener that calls the app's reload on any click, ignoring the clicked view.
 */
package tv.dramerel.player;

import android.view.View;

class Screens$22 implements View.OnClickListener {
    final Screens this$0;

    Screens$22(Screens screens) {
        this.this$0 = screens;
    }

    @Override
    public void onClick(View v) {
        this.this$0.app.reload();
    }
}
