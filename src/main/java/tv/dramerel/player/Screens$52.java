/*
 * Opens the feed list for the detail item's channel group, looked up by item id in groupOf. It
 * does nothing without a detail item, without a group, or while feedsView is already set.
 */
package tv.dramerel.player;

import android.view.View;

import tv.cloud9.core.ChannelFeeds;

class Screens$52 implements View.OnClickListener {
    final Screens this$0;

    Screens$52(Screens screens) {
        this$0 = screens;
    }

    @Override
    public void onClick(View view) {
        ChannelFeeds.Group group;
        if (this$0.detail == null)
            group = null;
        else
            group = this$0.groupOf.get(this$0.detail.id);
        if ((group != null) && (this$0.feedsView == null))
            this$0.openFeeds(group);
    }
}
