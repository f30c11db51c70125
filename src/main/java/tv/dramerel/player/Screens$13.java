/*
 * Runs once the home lists have been loaded, and either builds home or shows a retry message when
 * the lists didn't load.
 */
package tv.dramerel.player;

import android.view.View;

class Screens$13 implements Runnable {
    final Screens this$0;
    final View waiting;

    Screens$13(Screens screens, View waiting) {
        this.this$0 = screens;
        this.waiting = waiting;
    }

    @Override
    public void run() {
        // Gives up if the user has left home or the waiting view was replaced, so a stale result
        // never rebuilds the screen.
        if (!MainActivity.HOME.equals(this.this$0.app.screen) || this.waiting != this.this$0.app.body.getChildAt(0)) {
            return;
        }
        if (this.this$0.homeLoaded()) {
            this.this$0.buildHome(false);
        } else {
            this.this$0.message("Your lists didn't load", this.this$0.app.providerLine() + ". Your pairing with Cloud9 is not affected.", "Try again", new Screens$13$1(this));
        }
    }
}
