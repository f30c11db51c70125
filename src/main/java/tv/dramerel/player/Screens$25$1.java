/*
 * Background step of removal: it signs out when the login was typed, and otherwise unpairs the
 * session.
 */
package tv.dramerel.player;

class Screens$25$1 implements Runnable {
    final Screens$25 this$1;

    Screens$25$1(Screens$25 screens$25) {
        this.this$1 = screens$25;
    }

    @Override
    public void run() {
        if (this.this$1.typedLogin) {
            this.this$1.this$0.app.session.signOut();
        } else {
            this.this$1.this$0.app.session.unpair();
        }
    }
}
