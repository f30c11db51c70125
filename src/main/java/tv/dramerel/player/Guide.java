/*
 * Caches program guides for live channels and fetches missing or stale ones off the main thread. A
 * caller goes through want, optionally debounced by 350 ms, and ask skips any channel whose held
 * answer is still fresh or whose fetch is already out. Otherwise ask runs Session.guide on the
 * single worker and posts the result back to the main looper, where held and asking are updated
 * and the callback runs. held, asking, settling and closed are only touched from main-thread code,
 * so they need no locking. After close, later replies are dropped.
 */
package tv.dramerel.player;

import android.os.Handler;
import android.os.Looper;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.cloud9.core.XtreamClient;

/** Guide data is kept and read on the main thread; fetches run one at a time on a single worker. */
final class Guide {

    /** Programs fetched for one channel, and when they were fetched. */
    static final class Answer {
        /**
         * Wall-clock milliseconds at the moment the reply was stored; fresh compares ages against
         * it.
         */
        final long fetchedAt;
        final List<XtreamClient.Program> programs;
        Answer(List<XtreamClient.Program> programs, long fetchedAt) {
            this.programs = programs; this.fetchedAt = fetchedAt;
        }
    }

    final Session session;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With access order and Recent, lookups in known and ask count as use, so recently viewed
     * channels survive the 300-entry cap.
     */
    final Map<String, Answer> held = new Recent(64, 0.75f, true);
    /**
     * Ids with a fetch queued or running, removed on the main thread when the reply lands, even a
     * failed one, so a later want can try again.
     */
    final Set<String> asking = new HashSet<>();
    /**
     * At most one debounced ask is pending, because each new settle cancels the previous one.
     */
    Runnable settling;
    boolean closed;

    Guide(Session session) { this.session = session; }

    /**
     * asking is left alone, so a reply already out still lands in held after a clear unless the
     * guide is closed.
     */
    void clear() {
        held.clear();
        if (settling != null) { main.removeCallbacks(settling); settling = null; }
    }

    void close() {
        closed = true; // a reply still out must not be stored or reported after this
        clear();
        worker.shutdownNow(); // interrupts a running fetch without waiting for it
    }

    /** Programs held for the item; empty while none are held. */
    List<XtreamClient.Program> known(XtreamClient.Item item) {
        Answer answer = item == null ? null : held.get(item.id);
        return answer == null ? Collections.emptyList() : answer.programs;
    }

    void want(final XtreamClient.Item item, final Runnable onFetched, boolean settle) {
        if (item == null || !"live".equals(item.kind) || closed) return;
        if (settle) {
            if (settling != null) main.removeCallbacks(settling);
            // Example: rows bound at 0, 100 and 200 ms leave only the last item's ask, which runs
            // at about 550 ms.
            settling = new Runnable() { public void run() { settling = null; ask(item, onFetched); } };
            main.postDelayed(settling, 350L); // page drags must not ask on every row rebound
        } else ask(item, onFetched);
    }

    final void ask(final XtreamClient.Item item, final Runnable onFetched) {
        long now = System.currentTimeMillis();
        Answer answer = held.get(item.id);
        if (answer != null && fresh(answer, now)) return;
        if (!asking.add(item.id)) return; // still out, rebinds must not stack the asks
        worker.execute(new Runnable() {
            public void run() {
                // Runs on the worker thread; the reply below treats a null list as a failed fetch.
                final List<XtreamClient.Program> programs = session.guide(item);
                // Posting back keeps every read and write of held and asking on the main thread.
                main.post(new Runnable() {
                    public void run() {
                        asking.remove(item.id);
                        if (closed) return; // closed while the ask was out - nothing is listening anymore
                        if (programs == null) return; // a failed fetch keeps what was held
                        held.put(item.id, new Answer(programs, System.currentTimeMillis()));
                        if (onFetched != null) onFetched.run();
                    }
                });
            }
        });
    }

    /** Empty answers count as known, quiet channels must not ask on every scroll. */
    private static boolean fresh(Answer answer, long now) {
        // Example: an empty list fetched 20 minutes ago is still fresh, and one fetched 31 minutes
        // ago asks again.
        if (answer.programs.isEmpty()) return now - answer.fetchedAt < 1_800_000L; // half an hour
        long nowSeconds = now / 1000L;
        if (now - answer.fetchedAt >= 900_000L) return false; // fifteen minutes always asks
        // A non-empty list under fifteen minutes old stays fresh only while something is airing or
        // coming next. If every program has ended, it asks again at once.
        return XtreamClient.airing(answer.programs, nowSeconds) != null
                || XtreamClient.following(answer.programs, nowSeconds) != null;
    }

    /**
     * Both helpers pass the current time in epoch seconds, the unit airing and following are given
     * throughout this class.
     */
    static XtreamClient.Program now(List<XtreamClient.Program> programs) {
        return XtreamClient.airing(programs, System.currentTimeMillis() / 1000L);
    }

    static XtreamClient.Program next(List<XtreamClient.Program> programs) {
        return XtreamClient.following(programs, System.currentTimeMillis() / 1000L);
    }

    /**
     * Seconds are scaled to milliseconds for Date. The formatter's own pattern and time zone
     * decide the text.
     */
    static String clock(DateFormat format, long epochSeconds) {
        return format.format(new Date(epochSeconds * 1000L));
    }

    /** Access-ordered; drops the least recently used answers beyond 300. */
    private static final class Recent extends LinkedHashMap<String, Answer> {
        Recent(int capacity, float load, boolean accessOrder) { super(capacity, load, accessOrder); }
        /**
         * Returning true after a put evicts the least recently accessed entry, so size never
         * passes 300. The 64 passed in is only the initial capacity.
         */
        protected boolean removeEldestEntry(Map.Entry<String, Answer> eldest) { return size() > 300; }
    }
}
