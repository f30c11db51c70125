/*
 * Fetches artwork, shrinks it while decoding, and shows it in image views, keeping results in a
 * memory cache of bitmaps and a file cache on disk. show and warm run on the caller's thread,
 * check the memory cache, then hand work to a pool whose queue runs the newest request first. load
 * tries memory, then disk, then network, in that order. A shared failed set stops dead URLs from
 * being queued again, and a shared HostGate benches hosts whose connections keep failing. Until
 * keepIn succeeds, folder is null and only memory and network are used.
 */
package tv.dramerel.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Loads poster art safely, decodes it to a small bitmap, and remembers the result. */
final class Art {
    /**
     * Upper bound of 3 MB on one picture: longer disk files are not read, responses declaring more
     * are refused, and read aborts once it has buffered more.
     */
    private static final int READ_LIMIT = 3 * 1024 * 1024;
    /**
     * The disk cache may pass 48 MB before trim deletes files; trim then brings it down to three
     * quarters, 36 MB.
     */
    private static final long DISK_LIMIT = 48L * 1024 * 1024;
    /**
     * keep lists the folder only after about 6 MB of new writes, so most writes skip the directory
     * scan.
     */
    private static final long TRIM_STEP = 6L * 1024 * 1024;
    /**
     * Core and maximum are both 4, and the queue is unbounded, so there are at most four workers.
     * NewestFirst makes the latest request run before older queued ones.
     */
    private final ThreadPoolExecutor pool =
            new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new NewestFirst());
    /**
     * Raw URLs not to be queued again; written by workers and read on the main thread, hence the
     * synchronized wrapper. fail caps it at 400 entries.
     */
    private final Set<String> failed = Collections.synchronizedSet(new HashSet<String>());
    /** Benches hosts whose connections keep failing. */
    private final ArtRules.HostGate hosts = new ArtRules.HostGate();
    /**
     * Only https addresses pass; ArtRules.address upgrades plain http on the default port so it
     * can pass too.
     */
    private final ArtRules.Policy policy = new ArtRules.Policy() {
        @Override public boolean allowed(URI uri) {
            return ClientFactory.artAllowed(uri);
        }
    };
    /**
     * Set by keepIn and read by workers, so it is volatile. Null turns disk caching off.
     */
    private volatile File folder;
    /**
     * Bytes written since the last trim; guarded by synchronizing on this in keep.
     */
    private long writtenSinceTrim;

    /** Sized by bitmap bytes, capped at 48 MB or a sixth of the heap, whichever is smaller. */
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(48L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 6)) {
        // Weighing entries by getByteCount makes the cap a byte budget: a 300x450 ARGB_8888 poster
        // costs 540,000 bytes.
        @Override protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /**
     * Workers post finished bitmaps through this handler, so views are touched only on the UI
     * thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    Art() {
        // Lets the four core threads exit after 30 idle seconds, so an idle loader holds no
        // threads.
        pool.allowCoreThreadTimeOut(true);
    }

    /**
     * Returns the bytes from a usable disk copy, otherwise from the network, storing a fresh
     * download on disk. Null means the address was rejected or the download failed.
     */
    private byte[] bytes(String raw) {
        // A rejected address is recorded as failed so show and warm stop queuing it.
        URI uri = ArtRules.address(raw, policy);
        if (uri == null) {
            fail(raw);
            return null;
        }
        // The file is named from the checked URI, not the raw string, so an http address upgraded
        // to https shares its file with the https form.
        File cached = folder == null ? null : new File(folder, ArtRules.cacheName(uri.toString()));
        // Empty files and files over READ_LIMIT are skipped; the download then overwrites them.
        if (cached != null && cached.isFile() && cached.length() > 0 && cached.length() <= READ_LIMIT) {
            try {
                byte[] kept = read(new FileInputStream(cached));
                // Touching the time marks the file as recently used, since trim deletes the oldest
                // times first.
                cached.setLastModified(System.currentTimeMillis());
                return kept;
            } catch (IOException ignored) {
            }
        }
        // Reached with no folder, no usable file, or a read error.
        byte[] fetched = fetch(raw, uri);
        if (fetched != null && cached != null) {
            keep(cached, fetched);
        }
        return fetched;
    }

    /**
     * Cuts the transparent margin off a logo; pixels with alpha below 16 count as empty.
     * Opaque or very large images are returned as they are.
     */
    private static Bitmap cropLogo(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Images without alpha have no margin to cut, and past a million pixels the scan is
        // skipped, so both come back unchanged.
        if (!bitmap.hasAlpha() || (long) w * h > 1_000_000L) return bitmap;
        // left and top start past the image and right and bottom before it, so the first visible
        // pixel sets all four.
        int left = w, right = -1, top = h, bottom = -1;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                // row[x] >>> 24 is the alpha byte of an ARGB color.
                if (row[x] >>> 24 < 16) continue;
                if (x < left) left = x;
                if (x > right) right = x;
                if (y < top) top = y;
                // Rows go top to bottom, so the last row holding a visible pixel ends up as
                // bottom.
                bottom = y;
            }
        }
        // right stays -1 when every pixel is nearly transparent; the image is then returned whole.
        if (right < left) return bitmap;
        // Example: visible pixels in columns 10 to 89 and rows 5 to 44 give an 80x40 crop at (10,
        // 5).
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }

    private static Bitmap decode(byte[] data, int width, int height) {
        BitmapFactory.Options probe = new BitmapFactory.Options();
        // A bounds-only pass reads size and type without allocating pixels.
        probe.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, probe);
        // Non-positive sizes mean the data is not decodable; load then marks the URL failed.
        if (probe.outWidth <= 0 || probe.outHeight <= 0) return null;
        int divisor = 1;
        // The divisor doubles while halving again would still meet both requested sizes, so the
        // result is never smaller than asked. Example: 2000x3000 for 300x450 stops at 4, since
        // 2000/8 = 250 is below 300, giving about 500x750.
        while (probe.outWidth / (divisor * 2) >= width && probe.outHeight / (divisor * 2) >= height) {
            divisor *= 2;
        }
        // JPEG carries no alpha, so it decodes to RGB_565 at half the memory; other types keep
        // ARGB_8888, whose alpha cropLogo reads.
        boolean opaque = "image/jpeg".equals(probe.outMimeType);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = divisor;
        options.inPreferredConfig = opaque ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Records a failure unless we have already noted plenty, so the set never grows forever. */
    private void fail(String key) {
        // Past 400 entries, new failures go unrecorded and are retried until forgetFailures clears
        // the set.
        if (failed.size() < 400) {
            failed.add(key);
        }
    }

    /**
     * Follows up to three redirects by hand so each hop passes the host gate and the policy.
     * Example: a first request plus three Location hops makes four requests, i = 0 to 3; one more
     * redirect ends the loop with null.
     */
    private byte[] fetch(String raw, URI start) {
        URI uri = start;
        for (int i = 0; i <= 3 && uri != null; i++) {
            String host = uri.getHost();
            // A benched host is skipped without connecting and without marking the URL failed.
            if (!hosts.open(host, System.currentTimeMillis())) return null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) uri.toURL().openConnection();
                // Automatic redirects are off so every Location target is checked by
                // ArtRules.redirect first.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(6000);
                connection.setUseCaches(false);
                int code = connection.getResponseCode();
                // Any HTTP status counts as an answer and clears the host's strikes; only IO
                // errors add strikes.
                hosts.answered(host);
                if (code >= 300 && code < 400) {
                    uri = ArtRules.redirect(uri, connection.getHeaderField("Location"), policy);
                    // A missing or disallowed target is remembered; the null uri ends the loop.
                    if (uri == null) fail(raw);
                    continue;
                }
                // getContentLength is -1 when unknown, so such bodies pass here and are bounded by
                // read's running check.
                if (code != 200 || connection.getContentLength() > READ_LIMIT) {
                    if (code >= 500 || code == 408 || code == 429) {
                        // Server-side and rate-limit errors may pass, so they are not remembered.
                    } else {
                        fail(raw);
                    }
                    return null;
                }
                // read closes the stream; disconnect in finally releases the connection on every
                // path.
                return read(connection.getInputStream());
            } catch (IOException e) {
                // Timeouts and connection errors strike the host but leave the URL unmarked, so it
                // can be tried later.
                hosts.failed(host, System.currentTimeMillis());
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        return null;
    }

    private void keep(File file, byte[] data) {
        // Writing to a per-thread temporary name, then renaming, keeps readers from seeing a
        // half-written file and keeps two workers saving one URL apart.
        File partial = new File(file.getPath() + ".part" + Thread.currentThread().getId());
        try {
            try (FileOutputStream out = new FileOutputStream(partial)) {
                out.write(data);
            }
            // On a failed rename the temporary copy is removed and nothing counts toward the trim
            // step.
            if (!partial.renameTo(file)) {
                partial.delete();
                return;
            }
        } catch (IOException ignored) {
            partial.delete();
            return;
        }
        boolean trim;
        // Reading and resetting the shared counter under one lock lets only one worker start each
        // trim.
        synchronized (this) {
            writtenSinceTrim += data.length;
            trim = writtenSinceTrim > TRIM_STEP;
            if (trim) writtenSinceTrim = 0;
        }
        if (trim) trim();
    }

    private static String key(String url, int width, int height) {
        // Size is part of the key, so one URL at two sizes is cached twice. Example: key("u", 300,
        // 450) is "u#300x450".
        return url + "#" + width + "x" + height;
    }

    /**
     * Runs on a worker thread. Returns a cached or freshly decoded bitmap, or null when the
     * source is missing, undecodable or fails to load. Failures are remembered so a dead URL
     * is not retried on every scroll.
     */
    final Bitmap load(String raw, String key, int width, int height) {
        Bitmap hit = cache.get(key);
        if (hit != null) return hit;
        try {
            byte[] data = bytes(raw);
            Bitmap bitmap = data == null ? null : decode(data, width, height);
            if (bitmap != null) {
                // The ":logo" suffix that show adds for trimMargin selects cropping, and the
                // cropped bitmap is what gets cached.
                if (key.endsWith(":logo")) bitmap = cropLogo(bitmap);
                cache.put(key, bitmap);
            } else if (data != null) {
                fail(raw);
            }
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError ignored) {
            // Corrupt or hostile data must never take the process down.
            return null;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) > 0) {
                bytes.write(chunk, 0, read);
                // Checked after each chunk, so at most 8 KB past the limit is buffered before
                // aborting.
                if (bytes.size() > READ_LIMIT) throw new IOException("picture too large");
            }
            return bytes.toByteArray();
        } finally {
            // Closed on every path, including the size error.
            in.close();
        }
    }

    /** Drops the least recently used files once the cache passes its cap. */
    private void trim() {
        // Null when keepIn never succeeded or the folder cannot be listed.
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) return;
        long used = 0;
        for (File file : files) used += file.length();
        if (used <= DISK_LIMIT) return;
        // Oldest time first; bytes refreshes the time on each disk hit, so this is least recently
        // used first.
        Arrays.sort(files, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Deleting down to 36 MB rather than just under 48 leaves room before the cap is passed
        // again.
        long target = DISK_LIMIT * 3 / 4;
        for (File file : files) {
            if (used <= target) break;
            long length = file.length();
            // A file that will not delete is not subtracted, and the next oldest is tried.
            if (file.delete()) used -= length;
        }
    }

    void close() {
        // Running loads are interrupted and queued ones dropped; show and warm check isShutdown
        // and queue nothing afterwards.
        pool.shutdownNow();
    }

    void forgetFailures() {
        failed.clear();
    }

    /** Lets benched hosts be tried again. */
    void forgetHosts() {
        hosts.clear();
    }

    void keepIn(File cacheDir) {
        File dir = new File(cacheDir, "art");
        // folder changes only if the art subfolder exists or can be made.
        if (dir.isDirectory() || dir.mkdirs()) folder = dir;
    }

    void show(ImageView view, final String url, final int width, final int height, final Runnable onShown) {
        show(view, url, width, height, onShown, false);
    }

    /** With trimMargin the image is cached under its own key and its transparent margin is cropped. */
    void show(ImageView view, final String url, final int width, final int height, final Runnable onShown,
              boolean trimMargin) {
        if (url == null || url.isEmpty()) {
            view.setTag(null);
            view.setImageDrawable(null);
            return;
        }
        final String key = key(url, width, height) + (trimMargin ? ":logo" : "");
        // A view already showing or loading this key is left alone, so repeated binds while
        // scrolling queue nothing.
        if (key.equals(view.getTag())) return;
        // The tag records which picture the view wants; workers and posted results compare against
        // it, so a recycled view ignores stale results.
        view.setTag(key);
        Bitmap hit = cache.get(key);
        if (hit != null) {
            // Cancels a fade left from an earlier load before showing the hit at full opacity.
            view.animate().cancel();
            view.setAlpha(1f);
            view.setImageBitmap(hit);
            if (onShown != null) onShown.run();
            return;
        }
        // Clears the old picture so a recycled view does not show the previous item while loading.
        view.setImageDrawable(null);
        // The tag stays set here, so rebinding the same failed key returns early above.
        if (failed.contains(url) || pool.isShutdown()) return;
        pool.execute(new Runnable() {
            @Override public void run() {
                // Skips work when the view was rebound before this task ran, common for items
                // scrolled past.
                if (!key.equals(view.getTag())) return;
                final Bitmap bitmap = load(url, key, width, height);
                main.post(new Runnable() {
                    @Override public void run() {
                        // Checked again because the view may have been rebound during the load.
                        if (!key.equals(view.getTag())) return;
                        if (bitmap == null) {
                            // Clearing the tag lets a later bind of the same key try again.
                            view.setTag(null);
                            return;
                        }
                        view.setImageBitmap(bitmap);
                        // Fresh loads fade in over 160 ms; cache hits appear at once.
                        view.setAlpha(0f);
                        view.animate().alpha(1f).setDuration(160).start();
                        if (onShown != null) onShown.run();
                    }
                });
            }
        });
    }

    /** Loads art into the cache ahead of need. */
    void warm(final String url, final int width, final int height) {
        if (url == null || url.isEmpty() || failed.contains(url) || pool.isShutdown()) return;
        // Uses the plain key, so warmed art serves only show calls without trimMargin.
        final String key = key(url, width, height);
        if (cache.get(key) != null) return;
        pool.execute(new Runnable() {
            @Override public void run() {
                // Checked again because another task may have loaded the key meanwhile.
                if (cache.get(key) == null) load(url, key, width, height);
            }
        });
    }

    /** Work queue that runs the most recently submitted task first. */
    static final class NewestFirst extends LinkedBlockingDeque<Runnable> {

        /**
         * ThreadPoolExecutor queues through offer, so sending it to offerFirst makes the queue
         * last in, first out.
         */
        @Override public boolean offer(Runnable runnable) {
            return offerFirst(runnable);
        }
    }
}
