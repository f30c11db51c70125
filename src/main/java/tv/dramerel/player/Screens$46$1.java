/*
 * Retry action behind a failed-load message; it asks this$0.app to show the same target screen
 * again.
 */
package tv.dramerel.player;

class Screens$46$1 implements Runnable {
    final Screens$46 this$1;

    Screens$46$1(Screens$46 outer) {
        this$1 = outer;
    }

    @Override
    public void run() {
        this.this$1.this$0.app.show(this.this$1.val$target);
    }
}
