/*
 * Background reload: checks in, then, with a stored login, drops the cached lists, asks the
 * provider and loads the movie, series and live lists.
 */
package tv.dramerel.player;

class MainActivity$16 implements Runnable {
    final MainActivity this$0;
    final boolean[] val$changed;
    final boolean[] val$loaded;

    MainActivity$16(MainActivity this$0, boolean[] changed, boolean[] loaded) {
        this.this$0 = this$0;
        this.val$changed = changed;
        this.val$loaded = loaded;
    }

    @Override
    public void run() {
        this.val$changed[0] = this$0.session.checkIn();
        if (this$0.session.hasLogin()) {
            this$0.session.forgetLists();
            this$0.session.askProvider();
            // The non-short-circuit & runs all three loads even if one fails; loaded is true only
            // when every load succeeded.
            this.val$loaded[0] = this$0.session.load("movie") & this$0.session.load("series") & this$0.session.load("live");
        }
    }
}
