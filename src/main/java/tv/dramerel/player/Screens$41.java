/*
 * Loads the live list through the session and adds the sports guide to val$built only if loading
 * succeeded, leaving the list empty on failure.
 */
package tv.dramerel.player;

import java.util.List;

import tv.cloud9.core.SportsGuide;

class Screens$41 implements Runnable {
    final Screens this$0;

    final List<List<SportsGuide.Section>> val$built;

    Screens$41(Screens screens, List<List<SportsGuide.Section>> built) {
        this$0 = screens;
        val$built = built;
    }

    @Override
    public void run() {
        if (this$0.app.session.load("live"))
            val$built.add(this$0.app.session.sportsGuide());
    }
}
