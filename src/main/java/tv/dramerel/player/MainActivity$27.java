/*
 * Click handler that starts or restarts playback of the current item through startPlayback.
 */
package tv.dramerel.player;

import android.view.View;

class MainActivity$27 implements View.OnClickListener {
    final MainActivity this$0;

    MainActivity$27(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View view) {
        this$0.startPlayback();
    }
}
