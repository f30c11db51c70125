/*
 * Redraws the footer and reposts itself every 20 seconds on the main handler.
 */
package tv.dramerel.player;

class MainActivity$2 implements Runnable {
    final MainActivity this$0;

    MainActivity$2(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        this$0.refreshFooter();
        this$0.main.postDelayed(this, 20000L);
    }
}
