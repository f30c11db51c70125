/*
 * Announces on the main handler how many favorites were restored, with singular wording when the
 * count is exactly one.
 */
package tv.dramerel.player;

class MainActivity$10$1 implements Runnable {
    final MainActivity$10 this$1;

    MainActivity$10$1(MainActivity$10 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        int n = this$1.this$0.session.favoritesRestored;
        this$1.this$0.notice(n == 1 ? "Your favorite is back." : "Your " + n + " favorites are back.");
    }
}
