/*
 * Runnable that asks this$0.app to show the live screen.
 */
package tv.dramerel.player;

class Screens$43 implements Runnable {
    final Screens this$0;

    Screens$43(Screens screens) {
        this$0 = screens;
    }

    @Override
    public void run() {
        this$0.app.show("live");
    }
}
