/*
 * Main-thread result of the release check: redraws the footer and, only for a release that can
 * install in-app, stores it as pending and offers it.
 */
package tv.dramerel.player;

class MainActivity$20$1 implements Runnable {
    final MainActivity$20 this$1;
    final Updater.Release val$release;

    MainActivity$20$1(MainActivity$20 this$1, Updater.Release release) {
        this.this$1 = this$1;
        this.val$release = release;
    }

    @Override
    public void run() {
        this$1.this$0.refreshFooter();
        if (this.val$release != null && this.val$release.inApp()) {
            this$1.this$0.pendingRelease = this.val$release;
            this$1.this$0.offerUpdate();
        }
    }
}
