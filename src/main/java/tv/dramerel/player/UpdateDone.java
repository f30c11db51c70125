/*
 * Relaunches MainActivity after the app package is replaced, but only when this app recorded
 * starting the install. mark stores a timestamp in SharedPreferences before the installer is given
 * the file. onReceive reads that timestamp and always clears it, then starts the activity only if
 * the mark exists, is not in the future, and is no older than the 20-minute window.
 */
package tv.dramerel.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Reopens the player after the package replaced itself, if the player started that update.
 */
public final class UpdateDone extends BroadcastReceiver {
    private static final String PREFS = "c9_update";
    private static final String STARTED = "started_at";
    /**
     * Answers only an update the player itself started recently; anything arriving long after,
     * or without ever being marked, leaves the player shut.
     */
    private static final long WINDOW_MILLIS = 20 * 60 * 1000;

    /** Records that this process began an install, before it hands the file over. */
    static void mark(Context c) {
        // commit() writes synchronously, so the mark is on disk before the install can end this
        // process.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(STARTED, System.currentTimeMillis()).commit();
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // 0 is the default when no mark was stored, and the check below treats it as no mark.
        long started = prefs.getLong(STARTED, 0);
        // Clearing before the checks means a mark is used at most once, so it cannot trigger a
        // later update.
        prefs.edit().remove(STARTED).commit();
        long age = System.currentTimeMillis() - started;
        // A clock step can put the start in the future; such a mark is ignored.
        if (started == 0 || age < 0 || age > WINDOW_MILLIS) return;
        // A receiver context has no task of its own, so NEW_TASK is needed to start an activity
        // from it.
        Intent start = new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Any exception from the start is swallowed so the receiver never crashes. The player then
        // simply stays closed.
        try { c.startActivity(start); } catch (Exception ignored) {}
    }
}
