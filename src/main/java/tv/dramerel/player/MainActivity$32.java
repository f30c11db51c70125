/*
 * Main-thread refresh of the player's programme line once guide data for an item is known.
 */
package tv.dramerel.player;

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
        // Applies only while mode is 2, the same item is still playing by id and no catch-up start
        // is set, so stale guide results are dropped.
        if (this$0.mode == 2 && !this$0.playlist.isEmpty() && this.val$item.id.equals(((XtreamClient.Item)this$0.playlist.get(this$0.playIndex)).id) && this$0.catchupStart <= 0L) {
            String p = this$0.programLine(this$0.guide.known(this.val$item));
            this$0.playerProgram.setText(p);
            // An empty line hides the label as GONE (8); otherwise it is VISIBLE (0).
            this$0.playerProgram.setVisibility(p.isEmpty() ? 8 : 0);
        }
    }
}
