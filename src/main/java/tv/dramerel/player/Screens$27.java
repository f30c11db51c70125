/*
 * PIN submit step: it refuses fewer than four digits, and otherwise takes the typed PIN, clears
 * the buffer and redraws the dots before passing the PIN to the answer callback.
 */
package tv.dramerel.player;

import android.app.Dialog;
import android.widget.TextView;

class Screens$27 implements Runnable {
    final Screens this$0;
    final TextView note;
    final Runnable redraw;
    final Screens.PinAnswer answer;
    final Dialog[] holder;

    Screens$27(Screens screens, TextView note, Runnable redraw, Screens.PinAnswer answer, Dialog[] holder) {
        this.this$0 = screens;
        this.note = note;
        this.redraw = redraw;
        this.answer = answer;
        this.holder = holder;
    }

    @Override
    public void run() {
        if (this.this$0.pinTyped.length() < 4) {
            this.note.setText("Enter all 4 digits.");
            return;
        }
        String entered = this.this$0.pinTyped.toString();
        this.this$0.pinTyped.setLength(0);
        this.redraw.run();
        // holder[0] is read when this runs, so the dialog must already be stored there before a
        // submit.
        this.answer.entered(entered, this.holder[0], this.note);
    }
}
