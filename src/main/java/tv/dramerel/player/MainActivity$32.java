/*
 * Main-thread refresh of the player's programme line once guide data for an item is known.
 */
package tv.dramerel.player;

import android.view.View;

import tv.cloud9.core.XtreamClient;

class MainActivity$32 implements Runnable {
    final MainActivity this$0;
    final XtreamClient.Item val$item;

    MainActivity$32(MainActivity this$0, XtreamClient.Item item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public void run() {
        // Applies only in full screen, the same item is still playing by id and no catch-up start
        // is set, so stale guide results are dropped.
        if (this$0.mode == MainActivity.PLAYER_FULL && !this$0.playlist.isEmpty() && this.val$item.id.equals(this$0.playlist.get(this$0.playIndex).id) && this$0.catchupStart <= 0L) {
            String program = this$0.programLine(this$0.guide.known(this.val$item));
            this$0.playerProgram.setText(program);
            this$0.playerProgram.setVisibility(program.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
