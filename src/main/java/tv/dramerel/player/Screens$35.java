/*
 * PIN check answer: a match dismisses the pad and runs val$right. A miss leaves the pad open and
 * rewrites the note.
 */
package tv.dramerel.player;

import android.app.Dialog;
import android.widget.TextView;

class Screens$35 implements Screens.PinAnswer {
    final Screens this$0;

    final int[] val$misses;
    final Parental val$parental;
    final Runnable val$right;

    Screens$35(Screens screens, Parental parental, Runnable right, int[] misses) {
        this$0 = screens;
        val$parental = parental;
        val$right = right;
        val$misses = misses;
    }

    @Override
    public void entered(String pin, Dialog dialog, TextView note) {
        if (val$parental.matches(pin)) {
            dialog.dismiss();
            val$right.run();
            return;
        }
        // Misses are counted in an array shared across attempts; from the third miss on (count 3
        // or more) the note points to Forgot PIN.
        val$misses[0]++;
        note.setText(val$misses[0] >= 3 ? "Wrong PIN. Choose Forgot PIN to reset it." : "Wrong PIN. Try again.");
    }
}
