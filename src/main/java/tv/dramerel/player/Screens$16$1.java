/*
 * Delayed search step run on the UI thread: it snapshots each kind's item list and whether every
 * kind has loaded, then hands both to a new background thread.
 */
package tv.dramerel.player;

import java.util.ArrayList;
import java.util.List;

class Screens$16$1 implements Runnable {
    final Screens$16 search;
    final int mine;
    final String needle;
    final String typed;

    Screens$16$1(Screens$16 search, int mine, String needle, String typed) {
        this.search = search;
        this.mine = mine;
        this.needle = needle;
        this.typed = typed;
    }

    @Override
    public void run() {
        List lists = new ArrayList<>();
        boolean complete = true;
        for (String kind : this.search.kinds) {
            lists.add(this.search.this$0.app.session.items(kind));
            // complete stays true only if every kind reports loaded, and one unfinished kind sends
            // the result down the retry path.
            complete &= this.search.this$0.app.session.loaded(kind);
        }
        new Thread(new Screens$16$1$1(this, lists, complete), "c9-search").start();
    }
}
