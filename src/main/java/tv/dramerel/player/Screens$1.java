/*
 * Click listener that forwards every click to the Runnable it was built with, whatever view was
 * clicked.
 */
package tv.dramerel.player;

import android.view.View;

class Screens$1 implements View.OnClickListener {
    final Screens this$0;
    final Runnable onAction;

    Screens$1(Screens screens, Runnable onAction) {
        this.this$0 = screens;
        this.onAction = onAction;
    }

    @Override
    public void onClick(View v) {
        this.onAction.run();
    }
}
