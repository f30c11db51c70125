/*
 * Favorite button: toggles the current playlist item's favorite state, refreshes and shows the
 * bar, and tells the screens that favorites changed.
 */
package tv.dramerel.player;

import android.view.View;

class MainActivity$23 implements View.OnClickListener {
    final MainActivity this$0;

    MainActivity$23(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View view) {
        // Reads the playlist at playIndex, so the playlist must hold that index while the bar is
        // clickable.
        this$0.session.toggleFavorite(this$0.playlist.get(this$0.playIndex));
        this$0.updateBar();
        this$0.showBar();
        this$0.screens.favoritesChanged();
    }
}
