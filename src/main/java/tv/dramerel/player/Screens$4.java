/*
 * Backspace for the code entry: drops the last character of the shared buffer and redraws. An
 * empty buffer is left untouched.
 */
package tv.dramerel.player;

import android.view.View;

class Screens$4 implements View.OnClickListener {
    final Screens this$0;

    Screens$4(Screens screens) {
        this$0 = screens;
    }

    @Override
    public void onClick(View view) {
        if (this$0.code.length() > 0) {
            this$0.code.setLength(this$0.code.length() - 1);
            this$0.showCode();
        }
    }
}
