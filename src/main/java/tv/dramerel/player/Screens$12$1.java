/*
 * Body of the parallel load thread, which loads the live list into the session.
 */
package tv.dramerel.player;

class Screens$12$1 implements Runnable {
    final Screens$12 this$1;

    Screens$12$1(Screens$12 screens$12) {
        this.this$1 = screens$12;
    }

    @Override
    public void run() {
        this.this$1.this$0.app.session.load("live");
    }
}
