/*
 * Ui.Place for the item list. It calls settleNow before reading the current item row.
 */
package tv.dramerel.player;

class Screens$55 extends Ui.Place {
    final Screens this$0;

    Screens$55(Screens screens) {
        this$0 = screens;
    }

    @Override
    int position() {
        this$0.settleNow();
        return this$0.itemRows.current;
    }
}
