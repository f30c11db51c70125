/*
 * Final step of changing the PIN: after the new PIN is saved, relocks adult lists in the session
 * and redraws settings.
 */
package tv.dramerel.player;

class Screens$38$1$1 implements Runnable {
    final Screens$38$1 this$2;

    Screens$38$1$1(Screens$38$1 outer) {
        this$2 = outer;
    }

    @Override
    public void run() {
        this.this$2.this$1.this$0.app.session.setAdultUnlocked(false);
        this.this$2.this$1.this$0.redrawSettings("Adult lists now need the PIN.");
    }
}
