/*
 * Repeating check-in timer on the main handler: every 60 seconds it checks in quietly, but only
 * while the activity is resumed and paired.
 */
package tv.dramerel.player;

class MainActivity$1 implements Runnable {
    final MainActivity this$0;

    MainActivity$1(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        if (this$0.resumed && this$0.session != null && this$0.session.client.isPaired()) {
            this$0.checkIn(false);
        }
        // Reposts itself every time, so the timer keeps ticking while paused; only the check-in is
        // skipped.
        this$0.main.postDelayed(this, 60000L);
    }
}
