/*
 * Main-thread step that hands the changed flag and the announce choice to afterCheckIn; the array
 * is read when this runs, so the task that fills it must finish first.
 */
package tv.dramerel.player;

class MainActivity$15 implements Runnable {
    final MainActivity this$0;
    final boolean[] val$changed;
    final boolean val$announce;

    MainActivity$15(MainActivity this$0, boolean[] changed, boolean announce) {
        this.this$0 = this$0;
        this.val$changed = changed;
        this.val$announce = announce;
    }

    @Override
    public void run() {
        this$0.afterCheckIn(this.val$changed[0], this.val$announce);
    }
}
