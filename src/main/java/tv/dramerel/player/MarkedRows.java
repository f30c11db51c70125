/*
 * A list adapter over rows of text with one marked row, shared by the live browser and the Sports
 * columns. set() swaps the data and redraws everything, while mark() redraws only the old and the
 * new marked rows. Subclasses draw a row in getView.
 */
package tv.dramerel.player;

import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

abstract class MarkedRows extends BaseAdapter {
    List<String[]> rows = new ArrayList<String[]>();
    int current = -1;

    void set(List<String[]> rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    /** Move the mark and redraw only the rows involved — not the whole list. */
    void mark(ListView list, int position) {
        int old = current;
        if (old == position) return;
        current = position;
        bind(list, old);
        bind(list, position);
    }

    /**
     * Rebinds a row into the child view already on screen; with the first visible row at 10,
     * position 13 is child 3. Rows off screen, and -1, are skipped and take the new state when the
     * list next binds them.
     */
    private void bind(ListView list, int position) {
        int offset = position - list.getFirstVisiblePosition();
        if (position >= 0 && position < rows.size()
                && offset >= 0 && offset < list.getChildCount())
            getView(position, list.getChildAt(offset), list);
    }

    public int getCount() {
        return rows.size();
    }

    public Object getItem(int position) {
        return rows.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
}
