/*
 * Forgot-PIN click handler: dismisses the dialog in the one-slot holder, then starts forgotPin.
 * The slot must be filled before a click, or index 0 is null.
 */
package tv.dramerel.player;

import android.app.Dialog;
import android.view.View;

class Screens$31 implements View.OnClickListener {
    final Screens this$0;

    final Dialog[] val$holder;

    Screens$31(Screens screens, Dialog[] holder) {
        this$0 = screens;
        val$holder = holder;
    }

    @Override
    public void onClick(View view) {
        val$holder[0].dismiss();
        this$0.forgotPin();
    }
}
