/*
 * Surface callbacks that keep surfaceReady in step with the video surface.
 */
package tv.dramerel.player;

import android.view.SurfaceHolder;

class MainActivity$22 implements SurfaceHolder.Callback {
    final MainActivity this$0;

    MainActivity$22(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The flag lets a player prepared later attach its display once the surface already
        // exists.
        this$0.surfaceReady = true;
        if (this$0.player != null) {
            // A player created before the surface gets its display attached here.
            this$0.player.setDisplay(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        this$0.surfaceReady = false;
        // The player is released rather than just detached, so playback ends with the surface.
        this$0.releasePlayer();
    }
}
