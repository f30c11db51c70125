/*
 * Second step of PIN creation: compares the confirmation with the first entry held in val$first.
 */
package tv.dramerel.player;

import android.app.Dialog;
import android.widget.TextView;

class Screens$32$1 implements Screens.PinAnswer {
    final Screens$32 this$1;

    final String val$first;

    Screens$32$1(Screens$32 outer, String first) {
        this$1 = outer;
        val$first = first;
    }

    @Override
    public void entered(String pin, Dialog dialog, TextView note) {
        // On a mismatch the flow restarts at createPin with the same done callback, so both PINs
        // are typed again. On a match the PIN is saved, announced, and the optional done callback
        // runs.
        if (!pin.equals(val$first)) {
            dialog.dismiss();
            this$1.this$0.app.notice("The two PINs did not match. Please try again.");
            this$1.this$0.createPin(this$1.val$done);
            return;
        }
        new Parental(this$1.this$0.app).setPin(val$first);
        dialog.dismiss();
        this$1.this$0.app.notice("Parental PIN saved.");
        Runnable done = this$1.val$done;
        if (done != null)
            done.run();
    }
}
