/*
 * Callback handed to unlockAdult; it refreshes the screens through refreshAfterLock.
 */
package tv.dramerel.player;

class Screens$57$1 implements Runnable {
    final Screens$57 this$1;

    Screens$57$1(Screens$57 outer) {
        this$1 = outer;
    }

    @Override
    public void run() {
        this.this$1.this$0.refreshAfterLock();
    }
}
