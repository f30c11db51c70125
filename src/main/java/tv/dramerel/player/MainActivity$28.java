/*
 * Click handler that closes the player through closePlayer, whichever view was clicked.
 */
package tv.dramerel.player;

import android.view.View;

class MainActivity$28 implements View.OnClickListener {
    final MainActivity this$0;

    MainActivity$28(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View view) {
        this$0.closePlayer();
    }
}
