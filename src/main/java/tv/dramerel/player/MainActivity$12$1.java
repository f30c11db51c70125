/*
 * Recreates the activity through recreate(); it serves as the "Try again" action of the
 * unreadable-settings message.
 */
package tv.dramerel.player;

class MainActivity$12$1 implements Runnable {
    final MainActivity$12 this$1;

    MainActivity$12$1(MainActivity$12 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        this$1.this$0.recreate();
    }
}
