/*
 * Delayed single retry: restarts playback only if the failed player is still current and mode
 * isn't 0, so it does nothing after closing or switching streams.
 */
package tv.dramerel.player;

class MainActivity$34$2 implements Runnable {
    final MainActivity$34 this$1;
    final StreamPlayer val$failed;

    MainActivity$34$2(MainActivity$34 this$1, StreamPlayer failed) {
        this.this$1 = this$1;
        this.val$failed = failed;
    }

    @Override
    public void run() {
        if (this.val$failed == this$1.this$0.player && this$1.this$0.mode != MainActivity.PLAYER_OFF) {
            this$1.this$0.startPlayback();
        }
    }
}
