/*
 * Runs after the restore. If the flag says settings couldn't be read, it shows a message whose
 * button recreates the activity. Otherwise it routes to a screen and, when signed in, checks in
 * quietly.
 */
package tv.dramerel.player;

class MainActivity$12 implements Runnable {
    final MainActivity this$0;
    final boolean[] val$unreadable;

    MainActivity$12(MainActivity this$0, boolean[] unreadable) {
        this.this$0 = this$0;
        this.val$unreadable = unreadable;
    }

    @Override
    public void run() {
        if (this.val$unreadable[0]) {
            this$0.screens.message("This device couldn't read its saved settings", "Nothing was changed. Try again, and if this keeps happening, restart the device.", "Try again", new MainActivity$12$1(this));
            // Returning here leaves routing undone until the retry.
            return;
        }
        this$0.route();
        if (this$0.session.signedIn()) {
            this$0.checkIn(false);
        }
    }
}
