/*
 * Runs once a navigation has been shown. It logs how long the target took to build and how long
 * since navStart, then offers any pending update.
 */
package tv.dramerel.player;

import android.os.SystemClock;
import android.util.Log;

class MainActivity$21 implements Runnable {
    final MainActivity this$0;
    final long val$built;
    final long val$navStart;
    final String val$navTarget;

    MainActivity$21(MainActivity this$0, String navTarget, long built, long navStart) {
        this.this$0 = this$0;
        this.val$navTarget = navTarget;
        this.val$built = built;
        this.val$navStart = navStart;
    }

    @Override
    public void run() {
        // The shown time subtracts navStart from uptimeMillis, so navStart must come from the same
        // clock.
        Log.i("c9nav", this.val$navTarget + " built " + this.val$built + " ms, shown " + (SystemClock.uptimeMillis() - this.val$navStart) + " ms");
        this$0.offerUpdate();
    }
}
