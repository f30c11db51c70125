/*
 * Runs a background task and turns any RuntimeException into one fixed user message. It then posts
 * the outcome to the main handler, where $13$1 chooses between the failure notice and the
 * follow-up.
 */
package tv.dramerel.player;

import android.util.Log;

class MainActivity$13 implements Runnable {
    final MainActivity this$0;
    final Runnable val$after;
    final Runnable val$task;

    MainActivity$13(MainActivity this$0, Runnable task, Runnable after) {
        this.this$0 = this$0;
        this.val$task = task;
        this.val$after = after;
    }

    @Override
    public void run() {
        String failure;
        try {
            this.val$task.run();
            failure = null;
        }
        catch (RuntimeException e) {
            Log.w("C9", "background task failed: " + e.getClass().getSimpleName());
            failure = "This device couldn't read or save its settings. Nothing was changed.";
        }
        // Posting happens on success and on failure alike; throwables other than RuntimeException
        // escape before reaching this line.
        this$0.main.post(new MainActivity$13$1(this, failure));
    }
}
