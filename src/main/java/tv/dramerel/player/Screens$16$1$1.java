/*
 * Background scan for one search. It walks each section's items in order and keeps those that
 * match the lowered needle, with each section capped at 40. It records when the cap cut a section
 * short, then posts the result to the results list's thread.
 */
package tv.dramerel.player;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.cloud9.core.XtreamClient;

class Screens$16$1$1 implements Runnable {
    final Screens$16$1 job;
    final List lists;
    final boolean complete;

    Screens$16$1$1(Screens$16$1 job, List lists, boolean complete) {
        this.job = job;
        this.lists = lists;
        this.complete = complete;
    }

    @Override
    public void run() {
        List found = new ArrayList();
        boolean more = false;
        Iterator listIterator = this.lists.iterator();
        while (true) {
            if (!listIterator.hasNext()) {
                break;
            }
            List<XtreamClient.Item> items = (List) listIterator.next();
            // used counts matches in the current section only, so every section gets its own 40.
            int used = 0;
            for (XtreamClient.Item item : items) {
                // A newer keystroke started another search
                if (this.job.mine != this.job.search.turn[0]) {
                    // Returning posts nothing, which leaves the list for the newer search to
                    // update.
                    return;
                }
                if (item.matchesSearch(this.job.needle)) {
                    // At most 40 matches per section
                    if (used == 40) {
                        // more is set only when a 41st match exists, so a section with exactly 40
                        // matches leaves it false.
                        more = true;
                        break;
                    }
                    found.add(item);
                    used++;
                }
            }
        }
        this.job.search.results.post(new Screens$16$1$1$1(this, found, more));
    }
}
