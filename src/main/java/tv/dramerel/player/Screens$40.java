/*
 * Runnable wrapper that calls checkIn with true on this$0.app.
 */
package tv.dramerel.player;

class Screens$40 implements Runnable {
    final Screens this$0;

    Screens$40(Screens screens) {
        this$0 = screens;
    }

    @Override
    public void run() {
        this$0.app.checkIn(true);
    }
}
