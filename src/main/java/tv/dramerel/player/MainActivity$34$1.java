/*
 * Background job, queued through work, that reports playback to the session.
 */
package tv.dramerel.player;

class MainActivity$34$1 implements Runnable {
    final MainActivity$34 this$1;

    MainActivity$34$1(MainActivity$34 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        this$1.this$0.session.reportPlayback();
    }
}
