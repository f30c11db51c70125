/*
 * Event listener for one player and its item; each callback first checks that the player is still
 * current, so events from a replaced player are ignored. Prepared moves phase to playing, sizes and
 * attaches the surface, starts playback and records the item. An error while starting gets one delayed
 * retry per stream. Live completions restart playback with a limit on quick ends; other
 * completions stop the player.
 */
package tv.dramerel.player;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.google.android.exoplayer2.text.Cue;

import java.util.List;

import tv.cloud9.core.XtreamClient;

class MainActivity$34 implements StreamPlayer.Events {
    final MainActivity this$0;
    final XtreamClient.Item val$item;

    MainActivity$34(MainActivity this$0, XtreamClient.Item item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public void buffering(StreamPlayer p, boolean on) {
        if (p == this$0.player) {
            this$0.playerSpinner.setVisibility(on ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void completed(StreamPlayer p) {
        if (p != this$0.player) {
            return;
        }
        Log.i("C9", "player completed");
        if ("live".equals(this$0.playlist.get(this$0.playIndex).kind) && this$0.catchupStart == 0L) {
            // A live stream that keeps ending quickly is treated as failed after three tries.
            long now = SystemClock.uptimeMillis();
            // Three ends in a row, each under QUICK_END_MILLIS after the previous one, push the count
            // to QUICK_ENDS and show the error instead of restarting; a later end resets the count
            // to 0.
            this$0.quickEnds = now - this$0.endedAt < MainActivity.QUICK_END_MILLIS ? this$0.quickEnds + 1 : 0;
            this$0.endedAt = now;
            if (this$0.quickEnds >= MainActivity.QUICK_ENDS) {
                this$0.quickEnds = 0;
                this$0.showPlayerError();
            } else {
                this$0.startPlayback();
            }
        } else {
            // Non-live items, and live items in catch-up, stop the player and return control to
            // the screens.
            this$0.stopPlayer();
            this$0.screens.afterPlayer();
        }
    }

    @Override
    public void cues(StreamPlayer p, List<Cue> cues) {
        if (p == this$0.player) {
            this$0.showCues(cues);
        }
    }

    @Override
    public void error(StreamPlayer p, int code, int httpStatus) {
        if (p != this$0.player) {
            return;
        }
        Log.i("C9", "player error kind=" + this.val$item.kind + " code=" + code + " detail=" + httpStatus + " phase=" + this$0.phase + " elapsed_ms=" + (SystemClock.uptimeMillis() - this$0.startedAt));
        // A key of kind:id makes the single retry count per stream rather than per player.
        String streamKey = this.val$item.kind + ":" + this.val$item.id;
        // Retry once per stream when it fails before being prepared.
        if (this$0.phase == MainActivity.PHASE_STARTING && this$0.catchupStart == 0L && !streamKey.equals(this$0.retriedFor)) {
            this$0.retriedFor = streamKey;
            Log.i("C9", "player retrying once");
            // The retry waits 700 ms and carries the failing player, so it can tell if the player
            // was replaced meanwhile.
            this$0.main.postDelayed(new MainActivity$34$2(this, p), 700L);
        } else {
            this$0.showPlayerError();
        }
    }

    @Override
    public void firstPicture(StreamPlayer p) {
        if (p != this$0.player) {
            return;
        }
        this$0.playerCurtain.setVisibility(View.GONE);
        Log.i("C9", "player first picture");
        this$0.work(new MainActivity$34$1(this), null);
    }

    @Override
    public void prepared(StreamPlayer p) {
        if (p != this$0.player) {
            return;
        }
        this$0.phase = MainActivity.PHASE_PLAYING;
        // Clearing retriedFor after a successful prepare allows one fresh retry if the same stream
        // fails later.
        this$0.retriedFor = null;
        this$0.playerSpinner.setVisibility(View.GONE);
        Log.i("C9", "player prepared");
        this$0.videoWidth = p.getVideoWidth();
        this$0.videoHeight = p.getVideoHeight();
        this$0.layoutSurface();
        // If the surface doesn't exist yet, the surface callback attaches the display once it is
        // created.
        if (this$0.surfaceReady) {
            p.setDisplay(this$0.surface.getHolder());
        }
        p.start();
        this$0.session.remember(this.val$item);
        this$0.updateBar();
        this$0.showBar();
        this$0.screens.playerChanged();
    }

    @Override
    public void textTracks(StreamPlayer p) {
        if (p != this$0.player) {
            return;
        }
        this$0.applySubtitleChoice(p);
        // The bar is redrawn only while the player shows.
        if (this$0.mode != MainActivity.PLAYER_OFF) {
            this$0.updateBar();
        }
    }

    @Override
    public void videoSize(StreamPlayer p, int w, int h) {
        // Zero or negative sizes are ignored, so the last valid size keeps shaping the layout.
        if (p == this$0.player && w > 0 && h > 0) {
            this$0.videoWidth = w;
            this$0.videoHeight = h;
            this$0.layoutSurface();
        }
    }
}
