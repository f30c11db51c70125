/*
 * Other-feeds button: plays from the first alternative feed while keeping playFrom; with no other
 * feeds the click does nothing.
 */
package tv.dramerel.player;

import android.view.View;

class MainActivity$31 implements View.OnClickListener {
    final MainActivity this$0;

    MainActivity$31(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View view) {
        if (!this$0.otherFeeds.isEmpty()) {
            this$0.play(this$0.otherFeeds, 0, false, this$0.playFrom);
        }
    }
}
