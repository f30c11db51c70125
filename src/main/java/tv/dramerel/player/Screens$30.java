/*
 * Click handler that runs the submit Runnable captured when it was built, so the button uses
 * whatever submit logic its creator supplied.
 */
package tv.dramerel.player;

import android.view.View;

class Screens$30 implements View.OnClickListener {
    final Screens this$0;

    final Runnable val$submit;

    Screens$30(Screens screens, Runnable submit) {
        this$0 = screens;
        val$submit = submit;
    }

    @Override
    public void onClick(View view) {
        val$submit.run();
    }
}
