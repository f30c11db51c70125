/*
 * First step of PIN creation: closes this pad and opens a confirmation pad. Its Screens$32$1
 * answer holds this PIN to compare against and carries the done callback on.
 */
package tv.dramerel.player;

import android.app.Dialog;
import android.widget.TextView;

class Screens$32 implements Screens.PinAnswer {
    final Screens this$0;

    final Runnable val$done;

    Screens$32(Screens screens, Runnable done) {
        this$0 = screens;
        val$done = done;
    }

    @Override
    public void entered(String pin, Dialog dialog, TextView note) {
        dialog.dismiss();
        this$0.pinPad("Enter the PIN again", "Type the same 4 digits to confirm.", false, new Screens$32$1(this, pin));
    }
}
