/*
 * Finishes a load for val$target. It is ignored if the current screen changed meanwhile. It opens
 * the browser when val$loaded[0] is true. Otherwise it shows a retry message titled with kindName
 * plus " didn't load".
 */
package tv.dramerel.player;

class Screens$46 implements Runnable {
    final Screens this$0;

    final boolean[] val$loaded;
    final String val$target;

    Screens$46(Screens screens, String target, boolean[] loaded) {
        this$0 = screens;
        val$target = target;
        val$loaded = loaded;
    }

    @Override
    public void run() {
        if (!val$target.equals(this$0.app.screen))
            return;
        if (val$loaded[0]) {
            this.this$0.openBrowser();
            return;
        }
        String title = this.this$0.kindName() + " didn't load";
        String body = this.this$0.app.providerLine() + ". Your pairing with Cloud9 is not affected.";
        this.this$0.message(title, body, "Try again", new Screens$46$1(this));
    }
}
