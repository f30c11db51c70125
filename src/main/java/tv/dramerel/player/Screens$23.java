/*
 * Sort button: each click steps to the next order, saves it as "order" in c9_view and relabels the
 * button.
 */
package tv.dramerel.player;

import android.content.Context;
import android.view.View;
import android.widget.Button;

class Screens$23 implements View.OnClickListener {
    final Screens this$0;
    final Button sort;

    Screens$23(Screens screens, Button sort) {
        this.this$0 = screens;
        this.sort = sort;
    }

    @Override
    public void onClick(View v) {
        // Wraps around, so with three orders index 2 moves back to 0.
        int next = (this.this$0.order() + 1) % Screens.ORDERS.length;
        this.this$0.app.getSharedPreferences("c9_view", Context.MODE_PRIVATE).edit().putInt("order", next).apply();
        this.sort.setText("Order: " + Screens.ORDERS[next]);
        // Order 0 has its own notice text.
        this.this$0.app.notice(next == 0 ? "US, UK, then other English listings. Provider order within each group." : "Channels and titles are listed " + Screens.ORDERS[next] + " inside each market group.");
    }
}
