/*
 * Search box listener that reruns the search each time the box reports a change.
 */
package tv.dramerel.player;

class Screens$53 implements SearchBox.Listener {
    final Screens this$0;

    Screens$53(Screens screens) {
        this$0 = screens;
    }

    @Override
    public void changed() {
        this$0.runSearch();
    }
}
