/*
 * Click listener that asks the app to check in, passing true, on any click.
 */
package tv.dramerel.player;

import android.view.View;

class Screens$21 implements View.OnClickListener {
    final Screens this$0;

    Screens$21(Screens screens) {
        this.this$0 = screens;
    }

    @Override
    public void onClick(View v) {
        this.this$0.app.checkIn(true);
    }
}
