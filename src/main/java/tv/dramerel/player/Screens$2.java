/*
 * Click listener that switches the app to the sign-in screen, whatever view was clicked.
 */
package tv.dramerel.player;

import android.view.View;

class Screens$2 implements View.OnClickListener {
    final Screens this$0;

    Screens$2(Screens screens) {
        this.this$0 = screens;
    }

    @Override
    public void onClick(View v) {
        this.this$0.app.show(MainActivity.SIGN_IN);
    }
}
