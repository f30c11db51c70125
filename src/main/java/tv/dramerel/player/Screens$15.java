/*
 * Handles a tap on a search result. It closes the search dialog and any open title page, then
 * plays a live channel or opens the title page for other kinds.
 */
package tv.dramerel.player;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import tv.cloud9.core.XtreamClient;

class Screens$15 implements AdapterView.OnItemClickListener {
    final Screens this$0;
    final List<XtreamClient.Item> matches;
    final Dialog dialog;

    Screens$15(Screens screens, List<XtreamClient.Item> matches, Dialog dialog) {
        this.this$0 = screens;
        this.matches = matches;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        final XtreamClient.Item item = this.matches.get(position);
        this.dialog.dismiss();
        if (this.this$0.titlePage != null && this.this$0.titlePage.isOpen()) {
            this.this$0.titlePage.close();
        }
        if ("live".equals(item.kind)) {
            List<XtreamClient.Item> channels = this.this$0.app.session.items("live");
            // Plays from the whole live list starting at this channel, and because indexOf returns
            // -1 when the item is absent, Math.max falls back to the first channel.
            this.this$0.app.play(channels, Math.max(0, channels.indexOf(item)), false);
            return;
        }
        this.this$0.openTitle(item);
    }
}
