/*
 * Click handler for one letter key of the code entry. It appends its letter to the shared code
 * buffer, stops once ten characters are typed, and redraws the code.
 */
package tv.dramerel.player;

import android.view.View;

class Screens$3 implements View.OnClickListener {
    final Screens this$0;

    final char val$letter;

    Screens$3(Screens screens, char letter) {
        this$0 = screens;
        val$letter = letter;
    }

    @Override
    public void onClick(View view) {
        if (this$0.code.length() < 10) {
            this$0.code.append(val$letter);
            this$0.showCode();
        }
    }
}
