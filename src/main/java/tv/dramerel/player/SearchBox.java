/*
 * The header's search box: a text field and a scope button that switches between searching
 * everything of the screen's kind (allLabel) and only the list on show (withinLabel). Each change
 * of the text or the scope tells the listener.
 */
package tv.dramerel.player;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

final class SearchBox {
    interface Listener {
        void changed();
    }

    final EditText field;
    private final Button scope;
    private final String allLabel, withinLabel;
    private boolean within;

    SearchBox(MainActivity activity, String allLabel, String withinLabel, final Listener listener) {
        this.allLabel = allLabel;
        this.withinLabel = withinLabel;
        LinearLayout box = Ui.row(activity);
        field = Ui.field(activity, "Search");
        field.setId(View.generateViewId());
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { listener.changed(); }
        });
        box.addView(field, Ui.weighted(1));
        scope = Ui.button(activity, allLabel);
        scope.setId(View.generateViewId());
        scope.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                within = !within;
                scope.setText(within ? SearchBox.this.withinLabel : SearchBox.this.allLabel);
                listener.changed();
            }
        });
        box.addView(scope);
        activity.searchSlot.addView(box);
    }

    String query() {
        return field.getText().toString().trim();
    }

    /** True when the search keeps to the list on show. */
    boolean within() {
        return within;
    }

    void clear() {
        field.setText("");
    }

    boolean has(View view) {
        return view == field || view == scope;
    }

    /** Down from the box goes to the view with this id. */
    void setBelow(int id) {
        field.setNextFocusDownId(id);
        scope.setNextFocusDownId(id);
    }
}
