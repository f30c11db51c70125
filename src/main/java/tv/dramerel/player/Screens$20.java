/*
 * Toggle button for one boolean preference: each click flips the stored value, saves it, relabels
 * the button and shows the matching notice.
 */
package tv.dramerel.player;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

class Screens$20 implements View.OnClickListener {
    final Screens this$0;
    final SharedPreferences prefs;
    final String key;
    final Button button;
    final String on;
    final String off;
    final String onSays;
    final String offSays;

    Screens$20(Screens screens, SharedPreferences prefs, String key, Button button, String on, String off, String onSays, String offSays) {
        this.this$0 = screens;
        this.prefs = prefs;
        this.key = key;
        this.button = button;
        this.on = on;
        this.off = off;
        this.onSays = onSays;
        this.offSays = offSays;
    }

    @Override
    public void onClick(View v) {
        // An absent key counts as false, so the first click stores true.
        boolean enabled = !this.prefs.getBoolean(this.key, false);
        // apply saves asynchronously, and the label and notice use the local value rather than
        // reading the preference again.
        this.prefs.edit().putBoolean(this.key, enabled).apply();
        this.button.setText(enabled ? this.on : this.off);
        this.this$0.app.notice(enabled ? this.onSays : this.offSays);
    }
}
