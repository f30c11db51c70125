/*
 * Loads the target list through the session and stores the success flag in the shared one-slot
 * array, for a later step to read.
 */
package tv.dramerel.player;

class Screens$45 implements Runnable {
    final Screens this$0;

    final boolean[] val$loaded;
    final String val$target;

    Screens$45(Screens screens, boolean[] loaded, String target) {
        this$0 = screens;
        val$loaded = loaded;
        val$target = target;
    }

    @Override
    public void run() {
        val$loaded[0] = this$0.app.session.load(val$target);
    }
}
