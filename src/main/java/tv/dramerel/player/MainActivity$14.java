/*
 * Background check-in that stores in the shared flag whether the session changed, then asks the
 * provider only when a login is stored.
 */
package tv.dramerel.player;

class MainActivity$14 implements Runnable {
    final MainActivity this$0;
    final boolean[] val$changed;

    MainActivity$14(MainActivity this$0, boolean[] changed) {
        this.this$0 = this$0;
        this.val$changed = changed;
    }

    @Override
    public void run() {
        this.val$changed[0] = this$0.session.checkIn();
        if (this$0.session.hasLogin()) {
            this$0.session.askProvider();
        }
    }
}
