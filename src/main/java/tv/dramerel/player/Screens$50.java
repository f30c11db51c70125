/*
 * Catch-up click handler: passes the current detail item, which may be null, to catchup.
 */
package tv.dramerel.player;

import android.view.View;

class Screens$50 implements View.OnClickListener {
    final Screens this$0;

    Screens$50(Screens screens) {
        this$0 = screens;
    }

    @Override
    public void onClick(View view) {
        this$0.catchup(this$0.detail);
    }
}
