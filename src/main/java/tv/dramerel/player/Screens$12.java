/*
 * Loads the live, movie and series lists, with live on its own thread alongside the other two,
 * then warms the home screen from the session.
 */
package tv.dramerel.player;

class Screens$12 implements Runnable {
    final Screens this$0;

    Screens$12(Screens screens) {
        this.this$0 = screens;
    }

    @Override
    public void run() {
        Thread parallelLoad = new Thread(new Screens$12$1(this), "c9-load-live");
        parallelLoad.start();
        this.this$0.app.session.load("movie");
        this.this$0.app.session.load("series");
        try {
            parallelLoad.join();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so code further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
        // Live is requested again on this thread after the join, so it is covered even if the join
        // was cut short by an interrupt.
        this.this$0.app.session.load("live");
        HomeScreen.warm(this.this$0.app.session);
    }
}
