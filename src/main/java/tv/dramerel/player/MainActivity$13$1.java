/*
 * Main-thread end of a background task. It does nothing once the activity is destroyed, shows the
 * failure text if there is one, and otherwise runs the optional follow-up.
 */
package tv.dramerel.player;

class MainActivity$13$1 implements Runnable {
    final MainActivity$13 this$1;
    final String val$shown;

    MainActivity$13$1(MainActivity$13 this$1, String shown) {
        this.this$1 = this$1;
        this.val$shown = shown;
    }

    @Override
    public void run() {
        if (this$1.this$0.destroyed) {
            return;
        }
        // A non-null message means the task threw, so the follow-up is skipped.
        if (this.val$shown != null) {
            this$1.this$0.screens.workFailed();
            this$1.this$0.notice(this.val$shown);
        } else if (this$1.val$after != null) {
            this$1.val$after.run();
        }
    }
}
