/*
 * Adapter that shows a list of labels as single text rows, building each row once and reusing it
 * when the list recycles views.
 */
package tv.dramerel.player;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class Screens$18 extends BaseAdapter {
    final Screens this$0;
    final List<String> labels;

    Screens$18(Screens screens, List<String> labels) {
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
        return position;
    }

    @Override
    public View getView(int position, View reuse, ViewGroup parent) {
        TextView option = (TextView) reuse;
        // A null reuse view means there is no row to recycle yet, so height, gravity, padding and
        // background are set only then, and recycled rows keep them.
        if (option == null) {
            option = Ui.line(this.this$0.app, 16, 0xFFF4F8FF, false);
            option.setMinimumHeight(Ui.dp(this.this$0.app, 36));
            option.setGravity(Gravity.CENTER_VERTICAL);
            option.setPadding(Ui.dp(this.this$0.app, 14), 0, Ui.dp(this.this$0.app, 14), 0);
            option.setBackground(Ui.row(this.this$0.app, 1, false));
        }
        option.setText(this.labels.get(position));
        return option;
    }
}
