/*
 * Moves the favorites notice onto the main handler, so the notice touches views only on that
 * thread.
 */
package tv.dramerel.player;

class MainActivity$10 implements Runnable {
    final MainActivity this$0;

    MainActivity$10(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        this$0.main.post(new MainActivity$10$1(this));
    }
}
