/*
 * Sorts items by name, ignoring case. Any order other than 2 sorts A to Z, so "apple" comes before
 * "Banana". Both names must be non-null.
 */
package tv.dramerel.player;

import java.util.Comparator;

import tv.cloud9.core.XtreamClient;

class Screens$61 implements Comparator<XtreamClient.Item> {
    final Screens this$0;

    final int val$order;

    Screens$61(Screens screens, int order) {
        this$0 = screens;
        val$order = order;
    }

    @Override
    public int compare(XtreamClient.Item first, XtreamClient.Item second) {
        int result = first.name.compareToIgnoreCase(second.name);
        // Order 2 sorts names from Z to A
        return val$order == 2 ? -result : result;
    }
}
