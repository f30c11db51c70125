/*
 * Posted to the UI thread with one background search's results. It drops them if a newer keystroke
 * or a closed dialog made them stale, swaps them into the shared list and updates the note. While
 * lists are still loading, it fills the category-name map and reposts the pending search to try
 * again.
 */
package tv.dramerel.player;

import java.util.List;

import tv.cloud9.core.XtreamClient;

class Screens$16$1$1$1 implements Runnable {
    final Screens$16$1$1 task;
    final List found;
    final boolean more;

    Screens$16$1$1$1(Screens$16$1$1 task, List found, boolean more) {
        this.task = task;
        this.found = found;
        this.more = more;
    }

    @Override
    public void run() {
        // turn[0] is bumped on every edit, so a mismatch means this search is out of date.
        if (this.task.job.mine != this.task.job.search.turn[0]) {
            return;
        }
        if (!this.task.job.search.dialog.isShowing()) {
            return;
        }
        // The list is replaced only when the results differ, so an unchanged retry leaves the
        // current selection alone.
        boolean unchanged = this.found.equals(this.task.job.search.matches);
        if (!unchanged) {
            this.task.job.search.matches.clear();
            this.task.job.search.matches.addAll(this.found);
            this.task.job.search.rows.notifyDataSetChanged();
            this.task.job.search.results.setSelection(0);
        }
        // complete means every section reported loaded when the search started, so this is the
        // final answer and no retry is scheduled.
        if (this.task.complete) {
            this.task.job.search.note.setText(this.task.job.search.matches.isEmpty() ? "Nothing in your lists matches \"" + this.task.job.typed + "\"" : Screens.count(this.task.job.search.matches.size(), "result", "results") + (this.more ? "  ·  the first 40 of each section  ·  type more to narrow it" : ""));
            return;
        }
        // The map is rebuilt on the first pass or when new results arrived, so rows for newly
        // found items can find their category names.
        if (this.task.job.search.categoryNames.isEmpty() || !unchanged) {
            for (String kind : this.task.job.search.kinds) {
                for (XtreamClient.Category category : this.task.job.search.this$0.app.session.categories(kind)) {
                    this.task.job.search.categoryNames.put(kind + ":" + category.id, category.name);
                }
            }
        }
        this.task.job.search.note.setText(this.task.job.search.matches.isEmpty() ? "Still loading your channels, movies and series. Results will appear here." : Screens.count(this.task.job.search.matches.size(), "result", "results") + " so far  ·  still loading the rest");
        // Lists are still loading: run the same search again shortly
        this.task.job.search.results.postDelayed(this.task.job.search.pending[0], 1500);
    }
}
