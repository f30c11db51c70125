/*
 * Checks for a newer release in the background. It fetches a small JSON document with 8-second
 * connect and read timeouts and redirects turned off, parses it, and hands any result line to the
 * main thread. Any exception is only logged, a non-200 response does nothing, and the connection
 * is always disconnected.
 */
package tv.dramerel.player;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class MainActivity$20 implements Runnable {
    final MainActivity this$0;

    MainActivity$20(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)new URL("https://api.nimbus-tv.example/app/latest.json").openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(false);
            if (conn.getResponseCode() == 200) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = conn.getInputStream();
                // Reads in 512-byte chunks; the size check follows each read, so a chunk read once
                // 4096 bytes are held is dropped and the body tops out at 4095 + 512 = 4607 bytes.
                byte[] buf = new byte[512];
                int n;
                // Stop reading once the body has reached 4 KB.
                while ((n = in.read(buf)) > 0 && body.size() < 4096) {
                    body.write(buf, 0, n);
                }
                String json = body.toString("UTF-8");
                Updater.Release release = Updater.parse(json, 121);
                Log.i("c9update", "release check: " + (release == null ? "current" : release.name + (release.inApp() ? " in-app" : " Downloader only")));
                // An in-app release gets an install line; anything else, including no release,
                // falls back to updateLine with the same constant 121 used for parsing.
                String line = release != null && release.inApp() ? "Update " + release.name + " is ready to install" : MainActivity.updateLine(json, 121);
                // An empty line means there is nothing to tell, so nothing is stored or posted.
                if (!line.isEmpty()) {
                    this.this$0.updateNote = line;
                    this.this$0.main.post(new MainActivity$20$1(this, release));
                }
            }
        }
        catch (Exception e) {
            Log.w("c9update", "release check failed: " + e);
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
