/*
 * Click handler that plays the item in the detail panel, passing true to playDetail.
 */
package tv.dramerel.player;

import android.view.View;

class Screens$47 implements View.OnClickListener {
    final Screens this$0;

    Screens$47(Screens screens) {
        this$0 = screens;
    }

    @Override
    public void onClick(View view) {
        this$0.playDetail(true);
    }
}
