/*
 * Runs after the current PIN is confirmed: clears it and sets the session unlock to match
 * visibility, so visible lists need no PIN.
 */
package tv.dramerel.player;

class Screens$39$1 implements Runnable {
    final Screens$39 this$1;

    Screens$39$1(Screens$39 outer) {
        this$1 = outer;
    }

    @Override
    public void run() {
        this$1.val$parental.clearPin();
        this.this$1.this$0.app.session.setAdultUnlocked(!this$1.val$parental.hidden());
        this.this$1.this$0.redrawSettings("PIN removed. Adult lists no longer need a PIN.");
    }
}
