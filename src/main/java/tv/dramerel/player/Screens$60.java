/*
 * Runnable that clears pendingCategory, then opens the category at the position captured when it
 * was built.
 */
package tv.dramerel.player;

class Screens$60 implements Runnable {
    final Screens this$0;

    final int val$position;

    Screens$60(Screens screens, int position) {
        this$0 = screens;
        val$position = position;
    }

    @Override
    public void run() {
        this$0.pendingCategory = null;
        this$0.openCategory(val$position);
    }
}
