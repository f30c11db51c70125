/*
 * Ui.Place for the category list, reporting the current category row.
 */
package tv.dramerel.player;

class Screens$54 extends Ui.Place {
    final Screens this$0;

    Screens$54(Screens screens) {
        this$0 = screens;
    }

    @Override
    int position() {
        return this$0.categoryRows.current;
    }
}
