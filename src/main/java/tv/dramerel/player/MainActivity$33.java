/*
 * Timeline ticker: while mode is 2 and the bar is VISIBLE (0), it updates the timeline each
 * second; otherwise it stops by not reposting.
 */
package tv.dramerel.player;

class MainActivity$33 implements Runnable {
    final MainActivity this$0;

    MainActivity$33(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        if (this$0.mode == 2 && this$0.playerBar.getVisibility() == 0) {
            this$0.updateTimeline();
            this$0.main.postDelayed(this, 1000L);
        }
    }
}
