/*
 * Retry action for the failed-lists message; it simply shows the home screen again.
 */
package tv.dramerel.player;

class Screens$13$1 implements Runnable {
    final Screens$13 this$1;

    Screens$13$1(Screens$13 screens$13) {
        this.this$1 = screens$13;
    }

    @Override
    public void run() {
        this.this$1.this$0.app.show(MainActivity.HOME);
    }
}
