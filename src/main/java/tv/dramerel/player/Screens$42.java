/*
 * Finishes sports loading. It does nothing if the current screen is no longer sports. Otherwise it
 * builds the screen from the first entry of val$built, or shows a retry message when the list is
 * empty.
 */
package tv.dramerel.player;

import java.util.List;

import tv.cloud9.core.SportsGuide;

class Screens$42 implements Runnable {
    final Screens this$0;

    final List<List<SportsGuide.Section>> val$built;

    Screens$42(Screens screens, List<List<SportsGuide.Section>> built) {
        this$0 = screens;
        val$built = built;
    }

    @Override
    public void run() {
        if (!MainActivity.SPORTS.equals(this$0.app.screen))
            return;
        if (!val$built.isEmpty()) {
            this$0.buildSports(val$built.get(0));
            return;
        }
        this$0.message("Sports didn't load", this$0.app.providerLine() + ". Your pairing with Cloud9 is not affected.", "Try again", new Screens$42$1(this));
    }
}
