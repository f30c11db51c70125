/*
 * Subtitle button: moves to the next subtitle choice, then redraws and shows the bar so the new
 * choice is visible.
 */
package tv.dramerel.player;

import android.view.View;

class MainActivity$24 implements View.OnClickListener {
    final MainActivity this$0;

    MainActivity$24(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View view) {
        this$0.nextSubtitles();
        this$0.updateBar();
        this$0.showBar();
    }
}
