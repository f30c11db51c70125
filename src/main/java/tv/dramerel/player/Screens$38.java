/*
 * Change-PIN button. When val$pin is set, the current PIN must be entered before createPin runs;
 * otherwise the same step runs inline at once.
 */
package tv.dramerel.player;

import android.view.View;

class Screens$38 implements View.OnClickListener {
    final Screens this$0;

    final boolean val$pin;

    Screens$38(Screens screens, boolean pin) {
        this$0 = screens;
        val$pin = pin;
    }

    @Override
    public void onClick(View view) {
        Runnable next = new Screens$38$1(this);
        if (val$pin) {
            this$0.checkPin("Change the parental PIN", "First enter the current PIN.", next);
            return;
        }
        next.run();
    }
}
