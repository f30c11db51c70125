/*
 * Remove-PIN button: always asks for the current PIN through checkPin. Only a correct entry
 * reaches Screens$39$1, which does the clearing.
 */
package tv.dramerel.player;

import android.view.View;

class Screens$39 implements View.OnClickListener {
    final Screens this$0;

    final Parental val$parental;

    Screens$39(Screens screens, Parental parental) {
        this$0 = screens;
        val$parental = parental;
    }

    @Override
    public void onClick(View view) {
        this$0.checkPin("Remove the parental PIN", "Enter the current PIN to remove it.", new Screens$39$1(this));
    }
}
