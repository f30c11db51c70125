/*
 * Handles the pick of a catch-up offset: it dismisses the dialog and starts catch-up playback that
 * many minutes before the saved time.
 */
package tv.dramerel.player;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import tv.cloud9.core.XtreamClient;

class Screens$19 implements AdapterView.OnItemClickListener {
    final Screens this$0;
    final Dialog dialog;
    final List<Integer> minutes;
    final XtreamClient.Item item;
    final long now;

    Screens$19(Screens screens, Dialog dialog, List<Integer> minutes, XtreamClient.Item item, long now) {
        this.this$0 = screens;
        this.dialog = dialog;
        this.minutes = minutes;
        this.item = item;
        this.now = now;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int index, long id) {
        this.dialog.dismiss();
        int back = this.minutes.get(index);
        // now is in milliseconds and the start is sent in seconds; for example, now 10,000,000 and
        // back 30 give (10,000,000 − 1,800,000) / 1000 = 8,200.
        this.this$0.app.playCatchup(this.item, (this.now - ((long) back) * 60000) / 1000, Screens.ago(back));
    }
}
