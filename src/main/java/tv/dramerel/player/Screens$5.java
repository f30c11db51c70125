/*
 * Click handler that starts pairing through Screens.pair and adds no logic of its own.
 */
package tv.dramerel.player;

import android.view.View;

class Screens$5 implements View.OnClickListener {
    final Screens this$0;

    Screens$5(Screens screens) {
        this$0 = screens;
    }

    @Override
    public void onClick(View view) {
        this$0.pair();
    }
}
