/*
 * Runnable that marks adult lists unlocked in the session, then runs the optional follow-up
 * action; a null after is skipped.
 */
package tv.dramerel.player;

class Screens$33 implements Runnable {
    final Screens this$0;

    final Runnable val$after;

    Screens$33(Screens screens, Runnable after) {
        this$0 = screens;
        val$after = after;
    }

    @Override
    public void run() {
        this$0.app.session.setAdultUnlocked(true);
        if (val$after != null)
            val$after.run();
    }
}
