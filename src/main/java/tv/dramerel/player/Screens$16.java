/*
 * Watches the search box. Each edit trims and lowercases the text, bumps a shared turn counter and
 * cancels the pending search. It then either clears the results for empty input or schedules a new
 * search 220 ms later. The one-slot arrays are shared with the nested runnables so they see the
 * latest turn and the latest pending task.
 */
package tv.dramerel.player;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

class Screens$16 implements TextWatcher {
    final Screens this$0;
    /**
     * Single-slot edit counter; each search keeps its own value and compares it with this one to
     * reject stale results.
     */
    final int[] turn;
    final ListView results;
    /**
     * Holds the latest scheduled search so the next edit, or the retry path, can cancel or repost
     * it.
     */
    final Runnable[] pending;
    final List matches;
    final BaseAdapter rows;
    final TextView note;
    final String[] kinds;
    final Dialog dialog;
    final Map<String, String> categoryNames;

    Screens$16(Screens screens, int[] turn, ListView results, Runnable[] pending, List matches, BaseAdapter rows, TextView note, String[] kinds, Dialog dialog, Map<String, String> categoryNames) {
        this.this$0 = screens;
        this.turn = turn;
        this.results = results;
        this.pending = pending;
        this.matches = matches;
        this.rows = rows;
        this.note = note;
        this.kinds = kinds;
        this.dialog = dialog;
        this.categoryNames = categoryNames;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable edit) {
        final String typed = edit.toString().trim();
        final String needle = typed.toLowerCase(Locale.ROOT);
        // For example, turn 3 becomes 4, and searches started with 3 stop at their next check.
        int mine = this.turn[0] + 1;
        this.turn[0] = mine;
        // Cancelling first means fast typing starts a search only once there is a 220 ms pause.
        this.results.removeCallbacks(this.pending[0]);
        if (needle.isEmpty()) {
            this.matches.clear();
            this.rows.notifyDataSetChanged();
            this.note.setText("Searches Live TV, Movies and Series together");
            return;
        }
        this.pending[0] = new Screens$16$1(this, mine, needle, typed);
        this.results.postDelayed(this.pending[0], 220);
    }
}
