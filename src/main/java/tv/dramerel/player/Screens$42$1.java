/*
 * Retry action behind the sports error message; it shows the sports screen again.
 */
package tv.dramerel.player;

class Screens$42$1 implements Runnable {
    final Screens$42 this$1;

    Screens$42$1(Screens$42 outer) {
        this$1 = outer;
    }

    @Override
    public void run() {
        this$1.this$0.app.show(MainActivity.SPORTS);
    }
}
