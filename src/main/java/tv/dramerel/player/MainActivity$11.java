/*
 * Background step that restores the saved session. On a runtime failure it logs only the
 * exception's class name and sets the shared flag so a later step can react.
 */
package tv.dramerel.player;

import android.util.Log;

class MainActivity$11 implements Runnable {
    final MainActivity this$0;
    final boolean[] val$unreadable;

    MainActivity$11(MainActivity this$0, boolean[] unreadable) {
        this.this$0 = this$0;
        this.val$unreadable = unreadable;
    }

    @Override
    public void run() {
        try {
            this$0.session.restore();
        }
        catch (RuntimeException e) {
            Log.w("C9", "restore failed: " + e.getClass().getSimpleName());
            // The one-element array carries the result out of run(), since a captured local can't
            // be reassigned.
            this.val$unreadable[0] = true;
        }
    }
}
