/*
 * Main-thread end of a reload. It clears the art loader's remembered failures and hosts. When
 * signed out it defers to afterCheckIn; otherwise it redraws the current screen and posts one
 * notice.
 */
package tv.dramerel.player;

class MainActivity$17 implements Runnable {
    final MainActivity this$0;
    final boolean[] val$changed;
    final boolean[] val$loaded;

    MainActivity$17(MainActivity this$0, boolean[] changed, boolean[] loaded) {
        this.this$0 = this$0;
        this.val$changed = changed;
        this.val$loaded = loaded;
    }

    @Override
    public void run() {
        this$0.art.forgetFailures();
        this$0.art.forgetHosts();
        if (!this$0.session.signedIn()) {
            this$0.afterCheckIn(this.val$changed[0], false);
            return;
        }
        // Pairing is swapped for home so a signed-in device isn't left on the pairing screen.
        this$0.show(MainActivity.PAIRING.equals(this$0.screen) ? MainActivity.HOME : this$0.screen);
        // Notice priority: changed settings first, then a successful reload, then the provider
        // line with a period, else the service line.
        this$0.notice(this.val$changed[0] ? "Nimbus updated this device's TV settings." : (this.val$loaded[0] ? "Lists reloaded." : (this$0.session.hasLogin() ? this$0.providerLine() + "." : this$0.serviceLine())));
    }
}
