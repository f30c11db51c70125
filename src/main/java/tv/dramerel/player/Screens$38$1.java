/*
 * Starts PIN creation, passing Screens$38$1$1 as the callback that runs once the new PIN is
 * confirmed.
 */
package tv.dramerel.player;

class Screens$38$1 implements Runnable {
    final Screens$38 this$1;

    Screens$38$1(Screens$38 outer) {
        this$1 = outer;
    }

    @Override
    public void run() {
        this.this$1.this$0.createPin(new Screens$38$1$1(this));
    }
}
