/*
 * Follow-up step after unpairing or signing out, which shows the pairing screen.
 */
package tv.dramerel.player;

class Screens$25$2 implements Runnable {
    final Screens$25 this$1;

    Screens$25$2(Screens$25 screens$25) {
        this.this$1 = screens$25;
    }

    @Override
    public void run() {
        this.this$1.this$0.app.show(MainActivity.PAIRING);
    }
}
