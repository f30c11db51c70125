/*
 * Multi-view: up to four live channels at once on MainActivity's top layer, each tile with its own
 * StreamPlayer. OK on a tile plays that channel full screen; Back closes the layer.
 */
package tv.dramerel.player;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.text.Cue;

import java.util.ArrayList;
import java.util.List;

import tv.cloud9.core.XtreamClient;

/**
 * shown lists the tile channels in grid order, while players holds only the players actually
 * created. A tile without an address has none, so the two lists need not line up, and close()
 * empties both.
 */
final class MultiView {
    private static final int TILES = 4;

    /**
     * Starts hidden; its visibility is the open state that isOpen reports.
     */
    final FrameLayout layer;
    private final MainActivity activity;
    private final List<XtreamClient.Item> shown = new ArrayList<XtreamClient.Item>();
    private final List<StreamPlayer> players = new ArrayList<StreamPlayer>();
    private final LinearLayout grid;

    MultiView(MainActivity activity) {
        this.activity = activity;
        layer = new FrameLayout(activity);
        layer.setBackgroundColor(0xFF000000);
        layer.setVisibility(View.GONE);
        grid = Ui.column(activity);
        layer.addView(grid, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    boolean isOpen() {
        return layer.getVisibility() == View.VISIBLE;
    }

    /** Opens with first in the first tile and the live channels after it in the others. */
    void open(XtreamClient.Item first) {
        // Closing first releases any earlier players and empties the lists before they are filled
        // again.
        close();
        List<XtreamClient.Item> live = activity.session.items("live");
        // A channel missing from the live list gives index -1, so the scan starts at the first
        // live channel.
        int start = first == null ? 0 : Math.max(0, live.indexOf(first));
        // A channel outside the live list takes the first tile itself, and the live channels fill
        // the rest.
        if (first != null && !live.contains(first)) shown.add(first);
        // The scan wraps around and visits each live channel at most once. With 10 channels and
        // first at 8, the tiles show 8, 9, 0 and 1.
        for (int i = 0; i < live.size() && shown.size() < TILES; i++) shown.add(live.get((start + i) % live.size()));
        if (shown.isEmpty()) {
            activity.notice("There are no channels to show yet.");
            return;
        }
        LinearLayout row = null;
        for (int i = 0; i < shown.size(); i++) {
            // Two tiles go in each row and the rows share the height equally. With three tiles,
            // the lone tile in the second row takes the full width.
            if (i % 2 == 0) {
                row = Ui.row(activity);
                grid.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            }
            row.addView(tile(i), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        layer.setVisibility(View.VISIBLE);
        ((LinearLayout) grid.getChildAt(0)).getChildAt(0).requestFocus();
    }

    private View tile(final int index) {
        final XtreamClient.Item item = shown.get(index);
        FrameLayout tile = new FrameLayout(activity);
        tile.setFocusable(true);
        tile.setForeground(Ui.cardFocus(activity));
        final SurfaceView surface = new SurfaceView(activity);
        tile.addView(surface, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        final TextView name = Ui.line(activity, 16, 0xFFF4F8FF, true);
        name.setText(item.name);
        name.setGravity(Gravity.BOTTOM);
        name.setPadding(Ui.dp(activity, 10), 0, 0, Ui.dp(activity, 8));
        tile.addView(name, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Closing here releases every tile's player before full-screen playback starts.
                close();
                List<XtreamClient.Item> live = activity.session.items("live");
                // The index comes from the live list, so a tile channel that is not in it plays
                // the first live channel.
                activity.play(live, Math.max(0, live.indexOf(item)), false);
            }
        });
        String address = activity.session.mediaAddress(item);
        // Without an address, the tile keeps its label and gets no player.
        if (address == null) {
            name.setText(item.name + " · unavailable");
            return tile;
        }
        final StreamPlayer player = new StreamPlayer(activity, new StreamPlayer.Events() {
            public void buffering(StreamPlayer p, boolean on) { }
            public void completed(StreamPlayer p) { }
            public void cues(StreamPlayer p, List<Cue> cues) { }
            public void error(StreamPlayer p, int code, int httpStatus) {
                name.setText(item.name + " · couldn't play");
            }
            public void firstPicture(StreamPlayer p) { }
            // Playback starts as soon as the stream is prepared; the other events are ignored.
            public void prepared(StreamPlayer p) { p.start(); }
            public void textTracks(StreamPlayer p) { }
            public void videoSize(StreamPlayer p, int width, int height) { }
        });
        players.add(player);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            // The player gets the display only while the surface exists, and loses it when the
            // surface is destroyed.
            public void surfaceCreated(SurfaceHolder holder) { player.setDisplay(holder); }
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) { }
            public void surfaceDestroyed(SurfaceHolder holder) { player.setDisplay(null); }
        });
        // The stream is opened straight away, and the picture attaches once the surface callback
        // arrives.
        player.open(address, true);
        return tile;
    }

    void close() {
        // Players are released before the views holding their surfaces are removed.
        for (StreamPlayer p : players) p.release();
        players.clear();
        shown.clear();
        grid.removeAllViews();
        layer.setVisibility(View.GONE);
    }

    void back() {
        close();
    }

    /**
     * A key while no tile has focus puts focus on the first tile and is taken; every other key
     * goes on to the tiles, and Back to MainActivity.onBackPressed.
     */
    boolean onKey(KeyEvent event) {
        // The key is passed on when focus is already inside the layer, when there are no tiles, or
        // when it is Back.
        if (layer.findFocus() != null || grid.getChildCount() == 0
                || event.getKeyCode() == KeyEvent.KEYCODE_BACK) return false;
        ((LinearLayout) grid.getChildAt(0)).getChildAt(0).requestFocus();
        return true;
    }

    /** Facts and text for the home card. */
    String[] summary() {
        // The count shown is capped at four; with 30 live channels it counts 4, and with 2 it
        // counts 2.
        int channels = activity.session.items("live").size();
        return new String[]{Screens.count(Math.min(TILES, channels), "channel", "channels") + " at once",
                "Watch up to four live channels side by side. OK on one plays it full screen."};
    }
}
