/*
 * Click handler that switches to multi-view through toMulti, whichever view was clicked.
 */
package tv.dramerel.player;

import android.view.View;

class MainActivity$26 implements View.OnClickListener {
    final MainActivity this$0;

    MainActivity$26(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View view) {
        this$0.toMulti();
    }
}
