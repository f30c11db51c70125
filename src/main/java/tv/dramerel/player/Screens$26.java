/*
 * Redraws the PIN dots as four symbols, filled for each typed digit and separated by two spaces.
 */
package tv.dramerel.player;

import android.widget.TextView;

class Screens$26 implements Runnable {
    final Screens this$0;
    final TextView dots;

    Screens$26(Screens screens, TextView dots) {
        this.this$0 = screens;
        this.dots = dots;
    }

    @Override
    public void run() {
        StringBuilder row = new StringBuilder();
        int placed = 0;
        while (placed < 4) {
            row.append(placed < this.this$0.pinTyped.length() ? "●" : "○");
            // No spacing follows the last dot, so two typed digits give "●  ●  ○  ○".
            if (placed < 3) {
                row.append("  ");
            }
            placed++;
        }
        this.dots.setText(row);
    }
}
