/*
 * Adapter that shows a list of labels as single text rows, building each row once and reusing it
 * when the list recycles views.
 */
package tv.dramerel.player;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class Screens$18 extends BaseAdapter {
    final Screens this$0;
    /**
     * Entries are cast to CharSequence in getView, so the list must hold text values.
     */
    final List labels;

    Screens$18(Screens screens, List labels) {
        this.this$0 = screens;
        this.labels = labels;
    }

    @Override
    public int getCount() {
        return this.labels.size();
    }

    @Override
    public Object getItem(int position) {
        return this.labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View reuse, ViewGroup parent) {
        TextView option = (TextView) reuse;
        // A null reuse view means there is no row to recycle yet, so height, gravity, padding and
        // background are set only then, and recycled rows keep them.
        if (option == null) {
            option = Ui.line(this.this$0.app, 16.0f, 0xFFF4F8FF, false);
            option.setMinimumHeight(Ui.dp(this.this$0.app, 36.0f));
            option.setGravity(16);
            option.setPadding(Ui.dp(this.this$0.app, 14.0f), 0, Ui.dp(this.this$0.app, 14.0f), 0);
            option.setBackground(Ui.row(this.this$0.app, 1, false));
        }
        option.setText((CharSequence) this.labels.get(position));
        return option;
    }
}
