/*
 * Parental settings of this TV: the adult PIN and whether adult lists are hidden.
 */
package tv.dramerel.player;

import android.content.Context;
import android.content.SharedPreferences;

final class Parental {
    private final SharedPreferences prefs;

    Parental(Context context) {
        prefs = context.getSharedPreferences("c9_parental", Context.MODE_PRIVATE);
    }

    boolean hasPin() {
        return prefs.contains("pin");
    }

    boolean matches(String pin) {
        return hasPin() && prefs.getString("pin", "").equals(pin);
    }

    void setPin(String pin) {
        prefs.edit().putString("pin", pin).apply();
    }

    void clearPin() {
        prefs.edit().remove("pin").apply();
    }

    boolean hidden() {
        return prefs.getBoolean("hidden", false);
    }

    void setHidden(boolean hidden) {
        prefs.edit().putBoolean("hidden", hidden).apply();
    }

    /** Adult lists open without a PIN only when they are shown and no PIN is set. */
    boolean openWithoutPin() {
        return !hidden() && !hasPin();
    }
}
