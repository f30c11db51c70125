/*
 * List adapter for search results, where each row shows a section label, the title with a star
 * when it is a favourite, and a category name. The category name is looked up in a map keyed by
 * kind and category id. Each row is built once with three text children in a fixed order and then
 * reused, so getView reads and writes the children by index and depends on that order.
 */
package tv.dramerel.player;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import tv.cloud9.core.XtreamClient;

class Screens$14 extends BaseAdapter {
    final Screens this$0;
    /**
     * Shared result list, whose contents the search callback replaces before calling
     * notifyDataSetChanged.
     */
    final List<XtreamClient.Item> matches;
    /**
     * Three section labels: index 0 for live, 1 for movie, 2 for any other kind.
     */
    final String[] names;
    /**
     * Category names keyed "kind:categoryId", filled in by the search callback and empty until
     * then.
     */
    final Map<String, String> categoryNames;

    Screens$14(Screens screens, List<XtreamClient.Item> matches, String[] names, Map<String, String> categoryNames) {
        this.this$0 = screens;
        this.matches = matches;
        this.names = names;
        this.categoryNames = categoryNames;
    }

    @Override
    public int getCount() {
        return this.matches.size();
    }

    @Override
    public Object getItem(int position) {
        return this.matches.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has its three children, so construction is skipped and only the
        // texts are reset.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = Ui.row(this.this$0.app);
            row.setMinimumHeight(Ui.dp(this.this$0.app, 40));
            row.setPadding(Ui.dp(this.this$0.app, 12), 0, Ui.dp(this.this$0.app, 12), 0);
            TextView kind = Ui.line(this.this$0.app, 12, 0xFF4DB2FF, false);
            kind.setTypeface(Ui.MEDIUM);
            kind.setLetterSpacing(0.08f);
            row.addView(kind, new LinearLayout.LayoutParams(Ui.dp(this.this$0.app, 66), LayoutParams.WRAP_CONTENT));
            row.addView(Ui.line(this.this$0.app, 16, 0xFFF4F8FF, false), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView category = Ui.line(this.this$0.app, 14, 0xFF8497B8, false);
            category.setGravity(Gravity.END);
            category.setMaxWidth(Ui.dp(this.this$0.app, 230));
            row.addView(category, Ui.wrap(this.this$0.app, 12, 0));
        }
        int labelIndex;
        XtreamClient.Item item = this.matches.get(position);
        if ("live".equals(item.kind)) {
            labelIndex = 0;
        } else if ("movie".equals(item.kind)) {
            labelIndex = 1;
        } else {
            labelIndex = 2;
        }
        ((TextView) row.getChildAt(0)).setText(this.names[labelIndex]);
        ((TextView) row.getChildAt(1)).setText((this.this$0.app.session.isFavorite(item) ? "★  " : "") + item.name);
        // For example, a movie in category 12 looks up "movie:12", and a missing entry leaves the
        // third child blank.
        String categoryName = this.categoryNames.get(item.kind + ":" + item.categoryId);
        TextView categoryView = (TextView) row.getChildAt(2);
        categoryView.setText(categoryName != null ? categoryName : "");
        // The int passed to Ui.setRow is 2 for live rows and 3 for movie or series rows.
        int group = 2;
        if (labelIndex != 0) {
            group = 3;
        }
        Ui.setRow(row, group, false);
        return row;
    }
}
