/*
 * Settings toggle for adult list visibility. Hiding always works at once and relocks the session;
 * showing needs the PIN first when val$pin is set.
 */
package tv.dramerel.player;

import android.view.View;

class Screens$37 implements View.OnClickListener {
    final Screens this$0;

    final boolean val$pin;
    final Parental val$parental;

    Screens$37(Screens screens, Parental parental, boolean pin) {
        this$0 = screens;
        val$parental = parental;
        val$pin = pin;
    }

    @Override
    public void onClick(View view) {
        if (!val$parental.hidden()) {
            val$parental.setHidden(true);
            this$0.app.session.setAdultUnlocked(false);
            this$0.redrawSettings("Adult lists are hidden on this TV.");
            return;
        }
        // After the PIN check only the hidden flag changes, so the lists appear but stay locked.
        // Without a PIN they are shown and unlocked at once.
        if (val$pin) {
            this$0.checkPin("Show adult lists", "Enter the parental PIN.", new Screens$37$1(this));
            return;
        }
        val$parental.setHidden(false);
        this$0.app.session.setAdultUnlocked(true);
        this$0.redrawSettings("Adult lists show at the end of each section.");
    }
}
