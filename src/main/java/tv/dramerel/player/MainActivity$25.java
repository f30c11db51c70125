/*
 * Catch-up button: opens the catch-up screen for the item at playIndex, so the playlist must hold
 * that index when clicked.
 */
package tv.dramerel.player;

import android.view.View;

class MainActivity$25 implements View.OnClickListener {
    final MainActivity this$0;

    MainActivity$25(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View view) {
        this$0.screens.catchup(this$0.playlist.get(this$0.playIndex));
    }
}
