/*
 * Redraws the detail only if it still shows the very same item object, detailNote exists and the
 * kind is live. A late run for another item does nothing.
 */
package tv.dramerel.player;

import tv.cloud9.core.XtreamClient;

class Screens$62 implements Runnable {
    final Screens this$0;

    final XtreamClient.Item val$asked;

    Screens$62(Screens screens, XtreamClient.Item asked) {
        this$0 = screens;
        val$asked = asked;
    }

    @Override
    public void run() {
        if ((this$0.detail == val$asked) && (this$0.detailNote != null) && ("live".equals(this$0.kind)))
            this$0.showDetail(val$asked);
    }
}
