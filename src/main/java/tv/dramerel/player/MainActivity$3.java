/*
 * Clears the on-screen notice by passing notice an empty string.
 */
package tv.dramerel.player;

class MainActivity$3 implements Runnable {
    final MainActivity this$0;

    MainActivity$3(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        this$0.notice("");
    }
}
