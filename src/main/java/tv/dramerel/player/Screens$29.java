/*
 * Digit key for the PIN pad: while fewer than four digits are typed it appends its digit, clears
 * the note and redraws. The fourth digit submits automatically.
 */
package tv.dramerel.player;

import android.view.View;
import android.widget.TextView;

class Screens$29 implements View.OnClickListener {
    final Screens this$0;
    final String digit;
    final TextView note;
    final Runnable redraw;
    final Runnable submit;

    Screens$29(Screens screens, String digit, TextView note, Runnable redraw, Runnable submit) {
        this.this$0 = screens;
        this.digit = digit;
        this.note = note;
        this.redraw = redraw;
        this.submit = submit;
    }

    @Override
    public void onClick(View v) {
        // Presses after four digits are ignored, so this key never grows the buffer past four.
        if (this.this$0.pinTyped.length() < 4) {
            this.this$0.pinTyped.append(this.digit);
            this.note.setText("");
            this.redraw.run();
            if (this.this$0.pinTyped.length() == 4) {
                this.submit.run();
            }
        }
    }
}
