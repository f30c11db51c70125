/*
 * Runnable that calls checkIn(true) on this$0.app, the same effect as Screens$40.
 */
package tv.dramerel.player;

class Screens$44 implements Runnable {
    final Screens this$0;

    Screens$44(Screens screens) {
        this$0 = screens;
    }

    @Override
    public void run() {
        this$0.app.checkIn(true);
    }
}
