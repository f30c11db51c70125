/*
 * Same as Screens$33 but shows a notice between unlocking the session and running the optional
 * follow-up, which may be null.
 */
package tv.dramerel.player;

class Screens$34 implements Runnable {
    final Screens this$0;

    final Runnable val$after;

    Screens$34(Screens screens, Runnable after) {
        this$0 = screens;
        val$after = after;
    }

    @Override
    public void run() {
        this$0.app.session.setAdultUnlocked(true);
        this$0.app.notice("Adult lists are open until the app is closed.");
        if (val$after != null)
            val$after.run();
    }
}
