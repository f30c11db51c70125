/*
 * Runs after a correct PIN: un-hides adult lists in Parental and redraws settings, noting they
 * stay PIN-locked.
 */
package tv.dramerel.player;

class Screens$37$1 implements Runnable {
    final Screens$37 this$1;

    Screens$37$1(Screens$37 outer) {
        this$1 = outer;
    }

    @Override
    public void run() {
        this$1.val$parental.setHidden(false);
        this.this$1.this$0.redrawSettings("Adult lists show at the end of each section, locked with the PIN.");
    }
}
