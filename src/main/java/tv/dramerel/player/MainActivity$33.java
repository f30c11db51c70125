/*
 * Timeline ticker: while in full screen with the bar visible, it updates the timeline each
 * second; otherwise it stops by not reposting.
 */
package tv.dramerel.player;

import android.view.View;

class MainActivity$33 implements Runnable {
    final MainActivity this$0;

    MainActivity$33(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        if (this$0.mode == MainActivity.PLAYER_FULL && this$0.playerBar.getVisibility() == View.VISIBLE) {
            this$0.updateTimeline();
            this$0.main.postDelayed(this, 1000L);
        }
    }
}
