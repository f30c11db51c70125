/*
 * Two-press confirm for signing out or unpairing. The first click arms it and explains what will
 * happen. The second runs the removal through the app's work helper and then shows pairing.
 */
package tv.dramerel.player;

import android.view.View;
import android.widget.Button;

class Screens$25 implements View.OnClickListener {
    final Screens this$0;
    final Button unpair;
    final boolean typedLogin;

    Screens$25(Screens screens, Button unpair, boolean typedLogin) {
        this.this$0 = screens;
        this.unpair = unpair;
        this.typedLogin = typedLogin;
    }

    @Override
    public void onClick(View v) {
        // unpairArmed lives on Screens and is not reset in this listener, so once armed, every
        // later click goes straight to removal.
        if (!this.this$0.unpairArmed) {
            this.this$0.unpairArmed = true;
            this.unpair.setText(this.typedLogin ? "Press again to sign out" : "Press again to unpair");
            this.this$0.app.notice(this.typedLogin ? "Signing out removes the username and password from this TV. It does not cancel the TV service itself." : "Unpairing removes this device's TV settings and it will need a new pairing code. It does not cancel the TV service itself.");
            return;
        }
        this.this$0.app.work(new Screens$25$1(this), new Screens$25$2(this));
    }
}
