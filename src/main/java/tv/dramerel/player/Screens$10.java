/*
 * Ends a pairing attempt: clears the busy flag and the typed code, then shows the failure or opens
 * home.
 */
package tv.dramerel.player;

class Screens$10 implements Runnable {
    final Screens this$0;
    final String[] failure;

    Screens$10(Screens screens, String[] failure) {
        this.this$0 = screens;
        this.failure = failure;
    }

    @Override
    public void run() {
        this.this$0.pairingBusy = false;
        this.this$0.code.setLength(0);
        // Slot zero holds the failure message, and null there means pairing succeeded.
        if (this.failure[0] != null) {
            this.this$0.showCode();
            this.this$0.pairingNote.setText(this.failure[0]);
            return;
        }
        this.this$0.app.show(MainActivity.HOME);
    }
}
