/*
 * Forgot-PIN confirm button: compares the trimmed typed text with the session's account password
 * and clears the parental PIN only on an exact match. Errors go to the note and leave the dialog
 * open.
 */
package tv.dramerel.player;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class Screens$36 implements View.OnClickListener {
    final Screens this$0;

    final EditText val$box;
    final Dialog val$dialog;
    final TextView val$note;

    Screens$36(Screens screens, EditText box, TextView note, Dialog dialog) {
        this$0 = screens;
        val$box = box;
        val$note = note;
        val$dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String typed = val$box.getText().toString().trim();
        String password = this$0.app.session.accountPassword();
        // An empty stored password is rejected first, so an empty or all-blank entry can never
        // pass the comparison below.
        if (password.isEmpty()) {
            val$note.setText("This TV has no login to check. Message us on WhatsApp for help.");
            return;
        }
        if (!typed.equals(password)) {
            val$note.setText("That password is not right. Check your welcome email.");
            return;
        }
        val$dialog.dismiss();
        Parental parental = new Parental(this$0.app);
        parental.clearPin();
        // With the PIN gone, adult lists count as unlocked exactly when they are not hidden;
        // refreshAfterLock then redraws with that state.
        this$0.app.session.setAdultUnlocked(!parental.hidden());
        this$0.app.notice("The PIN was removed. Add a new one any time in Settings.");
        this$0.refreshAfterLock();
    }
}
