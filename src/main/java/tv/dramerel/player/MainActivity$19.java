/*
 * Navigation click for one target: "reload" and "search" run actions, and any other target is
 * shown as a screen by name.
 */
package tv.dramerel.player;

import android.view.View;

class MainActivity$19 implements View.OnClickListener {
    final MainActivity this$0;
    final String val$target;

    MainActivity$19(MainActivity this$0, String target) {
        this.this$0 = this$0;
        this.val$target = target;
    }

    @Override
    public void onClick(View view) {
        // Recorded before branching, so the reload and search actions also count as the last
        // navigation.
        this$0.lastNav = this.val$target;
        if ("reload".equals(this.val$target)) {
            this$0.reload();
        } else if ("search".equals(this.val$target)) {
            this$0.screens.searchAll();
        } else {
            this$0.show(this.val$target);
        }
    }
}
