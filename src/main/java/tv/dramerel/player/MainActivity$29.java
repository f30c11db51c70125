/*
 * Resume button: plays the item at playIndex through playResume, so the playlist must hold that
 * index when clicked.
 */
package tv.dramerel.player;

import android.view.View;

class MainActivity$29 implements View.OnClickListener {
    final MainActivity this$0;

    MainActivity$29(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View view) {
        this$0.playResume(this$0.playlist.get(this$0.playIndex));
    }
}
