/*
 * Runnable that asks the app to check in, passing true, whenever it is run.
 */
package tv.dramerel.player;

class Screens$11 implements Runnable {
    final Screens this$0;

    Screens$11(Screens screens) {
        this.this$0 = screens;
    }

    @Override
    public void run() {
        this.this$0.app.checkIn(true);
    }
}
