/*
 * Adapter behind all three Sports columns: rows holds one String[] per row (name, count or number,
 * note or detail), kind picks the section, group or channel layout, and current is the marked row
 * that SportsScreen both reads and sets. set() swaps the data and redraws everything, while mark()
 * redraws only the old and the new marked rows. Channel rows also read SportsScreen's channels,
 * feedsView and groupOf by position, so set() must follow any matching change to channels.
 */
package tv.dramerel.player;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.cloud9.core.ChannelFeeds;
import tv.cloud9.core.XtreamClient;

final class SportsScreen$Rows extends BaseAdapter {
    List<String[]> rows = new ArrayList<String[]>();
    int current = -1;
    final SportsScreen screen;

    SportsScreen$Rows(SportsScreen screen, int kind) {
        this.screen = screen;
        this.kind = kind;
    }

    /** kind: 0 sections, 1 groups, 2 channels. */
    final int kind;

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

    /**
     * Each row has five children in a fixed order (number, logo, name, catch-up icon, meta), and
     * the binding below reads them by index, so new views must keep that order.
     */
    public View getView(int position, View reuse, ViewGroup parent) {
        boolean channel = kind == 2;
        LinearLayout row = (LinearLayout) reuse;
        if (row == null) {
            row = Ui.row(screen.activity);
            row.setMinimumHeight(Ui.dp(screen.activity, channel ? 40 : 36));
            row.setPadding(Ui.dp(screen.activity, 12), 0, Ui.dp(screen.activity, 10), 0);
            TextView number = Ui.line(screen.activity, 14, 0xff8497b8, false);
            TextView name = Ui.line(screen.activity, kind == 1 ? 14 : 16, 0xfff4f8ff, false);
            TextView meta = Ui.line(screen.activity, 14, 0xff8497b8, false);
            meta.setGravity(Gravity.END);
            // Outside the channel column the number and logo get zero width, which hides them
            // without changing the child indexes.
            row.addView(number, new LinearLayout.LayoutParams(
                    channel ? Ui.dp(screen.activity, 44) : 0,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            row.addView(new LogoBox(screen.activity, 34), new LinearLayout.LayoutParams(
                    channel ? Ui.dp(screen.activity, 64) : 0,
                    Ui.dp(screen.activity, 34)) {{
                        setMargins(0, 0, channel ? Ui.dp(screen.activity, 10) : 0, 0);
                    }});
            row.addView(name, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            android.widget.ImageView archive = new android.widget.ImageView(screen.activity);
            archive.setImageDrawable(new Icon(screen.activity, 20, 15, 0xffb4c3dc));
            archive.setContentDescription("Catch-up listed");
            row.addView(archive, new LinearLayout.LayoutParams(
                    Ui.dp(screen.activity, 15), Ui.dp(screen.activity, 15)) {{
                        setMargins(Ui.dp(screen.activity, 8), 0, 0, 0);
                    }});
            row.addView(meta, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            meta.setMinWidth(Ui.dp(screen.activity, channel ? 18 : 30));
            meta.setPadding(Ui.dp(screen.activity, 8), 0, 0, 0);
        }

        String[] data = rows.get(position);
        // Only section and group rows draw the mark; channel rows never take the marked style from
        // current.
        boolean focused = !channel && position == current;
        ((TextView) row.getChildAt(0)).setText(channel ? data[1] : "");
        TextView name = (TextView) row.getChildAt(2);
        name.setText(channel
                ? Screens.feedText(data[0], data.length > 2 ? data[2] : "") : data[0]);
        name.setTypeface(focused ? Ui.MEDIUM : Typeface.DEFAULT);
        View catchup = row.getChildAt(3);
        TextView meta = (TextView) row.getChildAt(4);
        boolean listed = false;
        if (channel) {
            XtreamClient.Item item = screen.channels.get(position);
            ((LogoBox) row.getChildAt(1)).show(screen.activity.art, item.name, item.art);
            boolean favorite = screen.activity.session.isFavorite(item);
            listed = item.archiveDays > 0;
            // A grouped row shows the star or the catch-up icon if any of its feeds has one; in a
            // feed list each row stands for itself.
            ChannelFeeds.Group feeds = screen.feedsView == null
                    ? screen.groupOf.get(item.id) : null;
            for (int i = 0; feeds != null && i < feeds.feeds.size(); i++) {
                favorite |= screen.activity.session.isFavorite(feeds.feeds.get(i));
                listed |= feeds.feeds.get(i).archiveDays > 0;
            }
            meta.setText(favorite ? "★" : "");
            meta.setTextColor(0xffffc53d);
        } else {
            // A group with the note "Live" and the count "1,234" shows "Live  ·  1,234" in the
            // accent colour; without a note it shows just "1,234" in grey.
            String name2 = data.length > 2 ? data[2] : "";
            meta.setText(name2.isEmpty() ? data[1] : name2 + "  ·  " + data[1]);
            meta.setTextColor(focused ? 0xfff4f8ff : (name2.isEmpty() ? 0xff8497b8 : 0xff4db2ff));
        }
        catchup.setVisibility(listed ? View.VISIBLE : View.GONE);
        Ui.setRow(row, kind, focused);
        return row;
    }
}
