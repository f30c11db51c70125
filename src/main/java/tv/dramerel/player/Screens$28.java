/*
 * Backspace key for the PIN pad: it removes the last typed digit if there is one, clears the note
 * and redraws the dots.
 */
package tv.dramerel.player;

import android.view.View;
import android.widget.TextView;

class Screens$28 implements View.OnClickListener {
    final Screens this$0;
    final TextView note;
    final Runnable redraw;

    Screens$28(Screens screens, TextView note, Runnable redraw) {
        this.this$0 = screens;
        this.note = note;
        this.redraw = redraw;
    }

    @Override
    public void onClick(View v) {
        // The guard means a press on an empty PIN only clears the note.
        if (this.this$0.pinTyped.length() > 0) {
            this.this$0.pinTyped.setLength(this.this$0.pinTyped.length() - 1);
        }
        this.note.setText("");
        this.redraw.run();
    }
}
