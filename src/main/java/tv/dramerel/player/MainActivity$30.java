/*
 * Second catch-up button with the same action, opening catch-up for the playlist item at
 * playIndex.
 */
package tv.dramerel.player;

import android.view.View;

class MainActivity$30 implements View.OnClickListener {
    final MainActivity this$0;

    MainActivity$30(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View view) {
        this$0.screens.catchup(this$0.playlist.get(this$0.playIndex));
    }
}
