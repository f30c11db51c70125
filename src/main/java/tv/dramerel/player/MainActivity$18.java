/*
 * Click handler that always shows the home screen, whatever screen is current.
 */
package tv.dramerel.player;

import android.view.View;

class MainActivity$18 implements View.OnClickListener {
    final MainActivity this$0;

    MainActivity$18(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View view) {
        this$0.show(MainActivity.HOME);
    }
}
