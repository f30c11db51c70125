/*
 * Keeps the player's sign-in state and caches the provider catalog for the "live", "movie" and
 * "series" kinds. A login comes from the paired device client's playlist, or from a manual login
 * kept in KeystoreStore that is used only while the device is unpaired. provider() builds an
 * XtreamClient for whichever login is current and wipes every cache when that account's
 * fingerprint changes. load() fetches and reorders the lists, splits adult entries into separate
 * indexes and publishes them under the Session monitor. Each change bumps homeStamp so that rows
 * memoized by recent() get rebuilt. Favorites are kept in SharedPreferences and in favoriteSets,
 * and a single background worker syncs them through the device client's favorites call.
 */
package tv.dramerel.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import tv.cloud9.core.AdultFilter;
import tv.cloud9.core.Bytes;
import tv.cloud9.core.CatalogOrder;
import tv.cloud9.core.DeviceClient;
import tv.cloud9.core.HttpTransport;
import tv.cloud9.core.MarketOrder;
import tv.cloud9.core.SportsGuide;
import tv.cloud9.core.XtreamClient;

/**
 * Catalog maps are guarded by the Session monitor, through synchronized methods or
 * synchronized(this). favoriteSets guards the favorite sets, recentKept guards the home-row memo,
 * and favoriteLock guards the worker flags. Provider and device calls run outside these locks, so
 * a slow network call does not block readers.
 */
final class Session {
    /**
     * Fixed order of kinds; favoritesWithNames emits its rows in this order because it fills a
     * LinkedHashMap.
     */
    private static final String[] FAVORITE_KINDS = {"live", "movie", "series"};

    final DeviceClient client;
    private final KeystoreStore manualStore;
    private final ProductionOrigins origins;
    private final ReviewedCatalog reviewedCatalog;
    private final SharedPreferences favorites;
    private final SharedPreferences recent;
    private final SharedPreferences favoriteNames;
    private final SharedPreferences favoriteSync;

    /**
     * Copy of client.state() taken by restore, checkIn, unpair and signIn; hasLogin reads this
     * copy instead of asking the client.
     */
    volatile DeviceClient.State state = DeviceClient.State.UNPAIRED;

    /**
     * Result of the last account check or catalog call; NOT_ALLOWED means ClientFactory refused
     * the server URL by throwing IllegalArgumentException.
     */
    enum Provider { UNKNOWN, ACTIVE, REJECTED, UNREACHABLE, ERROR, NOT_ALLOWED }

    volatile Provider provider = Provider.UNKNOWN;
    volatile String providerStatus = "";
    volatile long providerExpiresAt;
    volatile int providerStreams;
    volatile String providerZone = "";
    /**
     * Set only when a check-in reached the server, that is when refresh returned neither OFFLINE
     * nor OFFLINE_CACHED.
     */
    volatile long lastCheckInMillis;

    /**
     * Result of the last loadExtras batch. OFF, set after a null answer, stops further lookups
     * until forgetLists or forgetCatalog resets it to UNKNOWN. WAITING means every answer in the
     * batch was marked later.
     */
    enum Lookup { UNKNOWN, ON, WAITING, OFF, UNREACHABLE, REFUSED }

    volatile Lookup lookup = Lookup.UNKNOWN;
    volatile String lookupSource = "";

    /**
     * Chooses between the full maps and the clean maps in categories, items and itemsIn, and is
     * part of the memo key in recent().
     */
    private volatile boolean adultOpen;

    /**
     * xtream, mediaBase and catalogFingerprint are set together in provider() and cleared together
     * in forgetCatalog; the fingerprint names the account xtream was built for.
     */
    private XtreamClient xtream;
    private String mediaBase;
    private String catalogFingerprint;
    /**
     * Manual login read from the keystore; usingManual ignores it while the client is paired.
     */
    private volatile DeviceClient.Playlist manual;
    /**
     * Each of these maps is keyed by kind. filed and cleanFiled map a kind to a map of category id
     * to item list, and adultIds and confirmedUs hold sets of item ids.
     */
    private final Map marketOrders = new HashMap();
    private final Map confirmedUs = new HashMap();
    private final Map categories = new HashMap();
    private final Map items = new HashMap();
    private final Map details = new HashMap();
    private final Map extras = new HashMap();
    private final Map filed = new HashMap();
    private final Map categoryNames = new HashMap();
    /**
     * liveById, usSports and usChannels are replaced with new objects rather than cleared, so a
     * list already returned by usSports() or usChannels() is never emptied under its caller.
     */
    private Map liveById = new HashMap();
    private List usSports = new ArrayList();
    private List usChannels = new ArrayList();
    private final Map cleanCategories = new HashMap();
    private final Map cleanItems = new HashMap();
    private final Map cleanFiled = new HashMap();
    private final Map adultIds = new HashMap();
    private final Map adultCategoryIds = new HashMap();
    /**
     * Per-kind favorite id sets, loaded lazily from preferences. Every writer copies a set,
     * changes the copy and puts it back, so a set handed out by favorites() is not changed
     * afterwards.
     */
    private final Map favoriteSets = new HashMap();
    /**
     * Bumped on every change to lists, details, extras or favorites; recent() compares a memo
     * entry's stamp with this value.
     */
    private final AtomicInteger homeStamp = new AtomicInteger();

    /**
     * Maps a memo key to Object[]{stamp, row}. This monitor also guards listsEpoch and
     * recentRefreshing.
     */
    final Map recentKept = new HashMap();
    /**
     * Bumped each time the lists change, so that a recent() call started against older lists does
     * not store its result.
     */
    private int listsEpoch;
    final Set recentRefreshing = new HashSet();
    /**
     * favoriteWorker is true while a backup thread runs; favoriteAgain asks that thread for one
     * more pass. Both are read and written only under this lock.
     */
    final Object favoriteLock = new Object();
    boolean favoriteWorker;
    boolean favoriteAgain;
    /**
     * syncFavorites returns early until this time. It is set to 6 hours after a null server answer
     * and to 1 minute after an IOException.
     */
    private volatile long favoriteWaitUntil;
    /**
     * Run on the backup worker thread, not the main thread, after a sync restored favorites from
     * the server.
     */
    volatile Runnable onFavoritesRestored;
    volatile int favoritesRestored;
    /**
     * Cached result of SportsGuide.build for the current clean live lists; null until built or
     * after the lists are dropped.
     */
    private List sportsGuide;

    /**
     * Opens four private preference files; the login state is read only later, by restore().
     */
    Session(Context context, DeviceClient client) {
        this.client = client;
        manualStore = new KeystoreStore(context);
        origins = new ProductionOrigins(context.getAssets());
        reviewedCatalog = new ReviewedCatalog(context.getAssets());
        favorites = context.getSharedPreferences("c9_favorites", Context.MODE_PRIVATE);
        recent = context.getSharedPreferences("c9_recent", Context.MODE_PRIVATE);
        favoriteNames = context.getSharedPreferences("c9_favorite_names", Context.MODE_PRIVATE);
        favoriteSync = context.getSharedPreferences("c9_favorites_sync", Context.MODE_PRIVATE);
    }

    /**
     * The paired playlist wins. The manual login is used only when the client has no playlist and
     * is not paired.
     */
    private DeviceClient.Playlist currentPlaylist() {
        DeviceClient.Playlist playlist = client.playlist();
        if (playlist == null && usingManual()) {
            playlist = manual;
        }
        return playlist;
    }

    /**
     * Builds {kind: [[id, name], ...]} with ids sorted, for the sync "put" payload. Names come
     * from favoriteNames. When a name is missing, the full loaded list for that kind is scanned
     * once, and any name found is written back so later calls skip the scan. For example, favorite
     * "42" with no stored name and a loaded item 42 labelled "News" gives the row ["42", "News"]
     * and saves key "live|42". Ids still unnamed get "".
     */
    private Map favoritesWithNames() {
        Map out = new LinkedHashMap();
        for (String kind : FAVORITE_KINDS) {
            List ids = new ArrayList(favorites(kind));
            Collections.sort(ids);
            List rows = new ArrayList();
            Map fallback = null;
            for (Object value : ids) {
                String id = (String) value;
                String name = favoriteNames.getString(nameKey(kind, id), null);
                if (name == null) {
                    if (fallback == null) {
                        fallback = new HashMap();
                        List loaded;
                        // Only the map lookup is locked; the loop over the list runs after the
                        // lock is released.
                        synchronized (this) {
                            loaded = (List) items.get(kind);
                        }
                        if (loaded != null) {
                            for (Object loadedItem : loaded) {
                                XtreamClient.Item item = (XtreamClient.Item) loadedItem;
                                fallback.put(item.id, label(item));
                            }
                        }
                    }
                    name = (String) fallback.get(id);
                    if (name != null) {
                        favoriteNames.edit().putString(nameKey(kind, id), name).apply();
                    }
                }
                List row = new ArrayList();
                row.add(id);
                row.add(name == null ? "" : name);
                rows.add(row);
            }
            out.put(kind, rows);
        }
        return out;
    }

    /**
     * Runs under the monitor. It drops the provider client, every list, index and cache, the memo
     * (through homeChanged(true)) and all provider status fields, so the next provider() call
     * rebuilds for the current login.
     */
    private synchronized void forgetCatalog() {
        xtream = null;
        mediaBase = null;
        catalogFingerprint = null;
        categories.clear();
        items.clear();
        homeChanged(true);
        cleanCategories.clear();
        cleanItems.clear();
        forgetIndexes();
        details.clear();
        extras.clear();
        sportsGuide = null;
        lookup = Lookup.UNKNOWN;
        provider = Provider.UNKNOWN;
        providerStatus = "";
        providerExpiresAt = 0;
        providerStreams = 0;
        providerZone = "";
    }

    /**
     * Not synchronized itself; its two callers, forgetCatalog and forgetLists, already hold the
     * Session monitor.
     */
    private void forgetIndexes() {
        cleanFiled.clear();
        adultIds.clear();
        adultCategoryIds.clear();
        confirmedUs.clear();
        homeChanged(true);
        marketOrders.clear();
        filed.clear();
        categoryNames.clear();
        liveById = new HashMap();
        usSports = new ArrayList();
        usChannels = new ArrayList();
    }

    /**
     * A stamp bump alone marks memo rows stale, and recent() may still serve them on the main
     * thread. When listsChanged is true the memo is also cleared and the epoch bumped, so no row
     * built from removed lists is stored.
     */
    private void homeChanged(boolean listsChanged) {
        homeStamp.incrementAndGet();
        if (listsChanged) {
            synchronized (recentKept) {
                recentKept.clear();
                listsEpoch++;
            }
        }
    }

    /**
     * Groups the shown items by category id into filed, and builds cleanFiled by dropping the
     * adultIds of the kind, so load() must store adultIds before calling this. For example, A
     * (category 1), B (category 1, adult) and C (category 2) give filed {1:[A,B], 2:[C]} and
     * cleanFiled {1:[A], 2:[C]}. A category with only adult items keeps its key with an empty
     * list.
     */
    private void index(String kind, List cats, List shown) {
        Map byCat = new HashMap();
        for (Object item : shown) {
            XtreamClient.Item i = (XtreamClient.Item) item;
            List bucket = (List) byCat.get(i.categoryId);
            if (bucket == null) {
                bucket = new ArrayList();
                byCat.put(i.categoryId, bucket);
            }
            bucket.add(i);
        }
        // Live buckets are put in lineup order before the clean copy is made, so the clean buckets
        // keep that order.
        if ("live".equals(kind)) {
            for (Map.Entry e : (Set<Map.Entry>) byCat.entrySet()) {
                e.setValue(MarketOrder.lineup((List) e.getValue()));
            }
        }
        filed.put(kind, byCat);
        Set ids = (Set) adultIds.get(kind);
        Map clean = new HashMap();
        for (Map.Entry e : (Set<Map.Entry>) byCat.entrySet()) {
            // With no adult ids, the clean map shares the same bucket lists as filed instead of
            // copying them.
            if (ids == null || ids.isEmpty()) {
                clean.put(e.getKey(), e.getValue());
                continue;
            }
            List filtered = new ArrayList();
            for (Object o : (List) e.getValue()) {
                if (!ids.contains(((XtreamClient.Item) o).id)) {
                    filtered.add(o);
                }
            }
            clean.put(e.getKey(), filtered);
        }
        cleanFiled.put(kind, clean);
        Map names = new HashMap();
        for (Object category : cats) {
            XtreamClient.Category c = (XtreamClient.Category) category;
            names.put(c.id, c.name);
        }
        categoryNames.put(kind, names);
        if ("live".equals(kind)) {
            Map byId = new HashMap();
            for (Object item : shown) {
                XtreamClient.Item i = (XtreamClient.Item) item;
                byId.put(i.id, i);
            }
            liveById = byId;
        }
    }

    /**
     * Prefixing the kind keeps equal ids of different kinds apart in details and extras.
     */
    private static String key(XtreamClient.Item item) {
        return item.kind + ":" + item.id;
    }

    /**
     * Uses sourceName unless it is null or blank, trims it and cuts it to 150 characters. For
     * example, sourceName "  " with name " Film " gives "Film".
     */
    private static String label(XtreamClient.Item item) {
        String value = item.sourceName == null || item.sourceName.trim().isEmpty()
                ? item.name : item.sourceName;
        String text = value == null ? "" : value.trim();
        return text.length() <= 150 ? text : text.substring(0, 150);
    }

    /**
     * Only a null value is replaced, with a new empty list; any other value is the stored list
     * itself.
     */
    private static List listOrEmpty(List value) {
        return value == null ? new ArrayList() : value;
    }

    /**
     * Merges server rows of [id, name] into the local sets and never removes a local id. A row is
     * skipped when it is not a two-element list, when its id is blank or longer than 40
     * characters, or when the id is already saved. A name is stored only for a newly added id and
     * only if it is a non-blank string. Returns how many ids were added. For example, local {1}
     * with rows [["1","A"],["2","B"],["x"]] adds 1, gives {1,2} and stores "B" under "live|2".
     */
    private int mergeFavorites(Object rawFavorites) {
        if (!(rawFavorites instanceof Map)) return 0;
        synchronized (favoriteSets) {
            int added = 0;
            SharedPreferences.Editor names = favoriteNames.edit();
            SharedPreferences.Editor lists = favorites.edit();
            for (String kind : FAVORITE_KINDS) {
                Object rows = ((Map) rawFavorites).get(kind);
                if (!(rows instanceof List)) continue;
                // Works on a copy, so the cached set is replaced rather than changed.
                Set set = new HashSet(favorites(kind));
                int before = set.size();
                for (Object row : (List) rows) {
                    if (!(row instanceof List) || ((List) row).size() != 2) continue;
                    String id = String.valueOf(((List) row).get(0)).trim();
                    Object name = ((List) row).get(1);
                    // set.add doubles as the duplicate check, so an id that is already saved keeps
                    // its stored name.
                    if (id.isEmpty() || id.length() > 40 || !set.add(id)) continue;
                    if (name instanceof String && !((String) name).trim().isEmpty()) {
                        names.putString(nameKey(kind, id), ((String) name).trim());
                    }
                }
                if (set.size() != before) {
                    added += set.size() - before;
                    favoriteSets.put(kind, set);
                    lists.putStringSet(kind, set);
                }
            }
            names.apply();
            lists.apply();
            return added;
        }
    }

    /**
     * Key in favoriteNames, for example "movie|17".
     */
    private static String nameKey(String kind, String id) {
        return kind + "|" + id;
    }

    /**
     * Keeps only letters and digits, lowercased, so names compare without regard to case, spaces
     * or punctuation; "News HD!" becomes "newshd".
     */
    private static String plain(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c)) out.append(Character.toLowerCase(c));
        }
        return out.toString();
    }

    /**
     * Returns the cached client while the login fingerprint matches; otherwise it wipes the
     * catalog and builds a new client. A manual fingerprint is made from server and username, a
     * paired one comes from client.settingsFingerprint(). A null fingerprint never matches, so
     * every call then rebuilds.
     */
    private synchronized XtreamClient provider() {
        DeviceClient.Playlist playlist = currentPlaylist();
        if (playlist == null) {
            forgetCatalog();
            return null;
        }
        String fingerprint = usingManual()
                ? "manual:" + playlist.serverUrl + ":" + playlist.username
                : client.settingsFingerprint();
        if (xtream != null && fingerprint != null && fingerprint.equals(catalogFingerprint)) {
            return xtream;
        }
        // forgetCatalog resets provider to UNKNOWN, so NOT_ALLOWED below is the only status left
        // after a refused URL.
        forgetCatalog();
        HttpTransport transport;
        try {
            transport = ClientFactory.providerTransport(playlist.serverUrl);
        } catch (IllegalArgumentException notAllowed) {
            provider = Provider.NOT_ALLOWED;
            return null;
        }
        xtream = new XtreamClient(transport, playlist.username, playlist.password);
        mediaBase = transport.base();
        catalogFingerprint = fingerprint;
        return xtream;
    }

    /**
     * Returns null unless the stored value splits into exactly three lines and the username is
     * non-empty. The -1 limit keeps trailing empty strings, so an empty password still gives three
     * parts.
     */
    private DeviceClient.Playlist readManual() {
        String stored = manualStore.get("c9_manual_login");
        if (stored == null) return null;
        // Stored as server, username and password on separate lines.
        String[] parts = stored.split("\n", -1);
        return parts.length == 3 && !parts[1].isEmpty()
                ? new DeviceClient.Playlist("Nimbus Player", parts[0], parts[1], parts[2])
                : null;
    }

    /**
     * Builds a home row from the visible items (clean ones unless adult is unlocked) and skips
     * adult ids again. A public row keeps items whose country XtreamClient.usProduction accepts. A
     * private row keeps items with an empty country that do not already have both fetched details
     * and a lookup entry. Kinds with dates are sorted newest first, private rows then take the
     * market order, and the result is cut to limit.
     */
    private List recentNow(String kind, int limit, boolean publicHome) {
        List out = new ArrayList();
        for (XtreamClient.Item item : items(kind)) {
            if (adult(item)) continue;
            String country = country(item);
            boolean keep = publicHome
                    ? XtreamClient.usProduction(country)
                    : country.isEmpty() && (!hasDetails(item) || !extraAsked(item));
            if (keep) out.add(item);
        }
        if (dated(kind)) {
            // Newest additions first.
            Collections.sort(out, new Comparator() {
                @Override public int compare(Object a, Object b) {
                    long dateA = ((XtreamClient.Item) a).added;
                    long dateB = ((XtreamClient.Item) b).added;
                    // Compares instead of subtracting, because a long difference cannot be
                    // returned as an int without possible overflow.
                    return dateA == dateB ? 0 : dateA > dateB ? -1 : 1;
                }
            });
        }
        if (!publicHome) out = marketOrder(kind, out);
        // Copies the sublist so the returned row is not a view of out.
        return out.size() > limit ? new ArrayList(out.subList(0, limit)) : out;
    }

    // Re-points saved favorites whose ids changed on the provider side, matching by name.
    private void relinkFavorites(String kind) {
        // Uses the full loaded list, adult items included. Does nothing until the kind is loaded
        // or while it has no favorites.
        List loaded;
        synchronized (this) {
            loaded = (List) items.get(kind);
        }
        Set saved = favorites(kind);
        if (loaded == null || saved.isEmpty()) return;
        Map byId = new HashMap();
        for (Object item : loaded) {
            XtreamClient.Item i = (XtreamClient.Item) item;
            if (saved.contains(i.id)) byId.put(i.id, i);
        }
        Set next = new HashSet(saved);
        SharedPreferences.Editor names = favoriteNames.edit();
        boolean changed = false;
        boolean namesChanged = false;
        Map byPlainName = null;
        // An id without a stored name gets the label of its current item, if that item still
        // exists. An id with a name is left alone when the plain name is empty or still matches
        // the item under that id. Otherwise it moves to the first loaded item with the same plain
        // label. For example, saved "7" named "Sports One", with 7 missing and item 19 labelled
        // "SPORTS-ONE", becomes 19, and its name key moves to "live|19".
        for (Object oldId : saved) {
            String id = (String) oldId;
            String savedName = favoriteNames.getString(nameKey(kind, id), null);
            XtreamClient.Item current = (XtreamClient.Item) byId.get(id);
            if (savedName == null) {
                if (current != null) {
                    names.putString(nameKey(kind, id), label(current));
                    namesChanged = true;
                }
                continue;
            }
            String wanted = plain(savedName);
            if (wanted.isEmpty() || (current != null && wanted.equals(plain(label(current))))) continue;
            if (byPlainName == null) {
                byPlainName = new HashMap();
                for (Object item : loaded) {
                    XtreamClient.Item i = (XtreamClient.Item) item;
                    String label = plain(label(i));
                    // When several items share a plain label, the first in list order wins.
                    if (!label.isEmpty() && !byPlainName.containsKey(label)) byPlainName.put(label, i);
                }
            }
            XtreamClient.Item replacement = (XtreamClient.Item) byPlainName.get(wanted);
            if (replacement == null || replacement.id.equals(id)) continue;
            next.remove(id);
            next.add(replacement.id);
            names.remove(nameKey(kind, id));
            names.putString(nameKey(kind, replacement.id), label(replacement));
            changed = true;
        }
        names.apply();
        // Under the lock, ids added since saved was read are put back into next, so a favorite
        // toggled on during the relink is kept.
        if (changed) {
            synchronized (favoriteSets) {
                for (Object staleId : favorites(kind)) {
                    String id = (String) staleId;
                    if (!saved.contains(id)) next.add(id);
                }
                favoriteSets.put(kind, next);
                favorites.edit().putStringSet(kind, next).apply();
            }
            homeChanged(false);
        }
        // Marks the sync dirty and schedules a backup, so the server copy gets the new ids or
        // names.
        if (changed || namesChanged) {
            favoriteSync.edit().putBoolean("dirty", true).apply();
            backUpFavorites();
        }
    }

    /**
     * Runs on the backup worker. It returns early without a login, during a backoff window or
     * without a username. The account line is the first 16 hex characters of a SHA-256 over a
     * prefix and the username. When the line differs from the last synced one, the server copy is
     * pulled with "get" and merged first. A "put" then sends the local favorites, and the line is
     * stored only after every step succeeds.
     */
    final void syncFavorites() {
        if (!hasLogin() || System.currentTimeMillis() < favoriteWaitUntil) return;
        DeviceClient.Playlist playlist = currentPlaylist();
        if (playlist == null || playlist.username == null || playlist.username.isEmpty()) return;
        boolean manualLogin = usingManual();
        String manualUser = manualLogin ? playlist.username : null;
        String manualPassword = manualLogin ? playlist.password : null;
        // Short hash of the account, used to notice when the signed-in line changes.
        String line = Bytes.sha256Hex(Bytes.utf8("c9-favorites:" + playlist.username)).substring(0, 16);
        boolean sameLine = line.equals(favoriteSync.getString("line", ""));
        if (sameLine && !favoriteSync.getBoolean("dirty", false)) return;
        boolean savedBeforeSend = false;
        try {
            int added = 0;
            if (!sameLine) {
                Map pulled = new LinkedHashMap();
                pulled.put("op", "get");
                Map pulledBack = client.favorites(pulled, manualUser, manualPassword);
                if (pulledBack == null) {
                    // A null answer to "get" backs off 6 hours (21,600,000 ms) and leaves the
                    // stored line unchanged, so the next attempt pulls again.
                    favoriteWaitUntil = System.currentTimeMillis() + 6 * 60 * 60 * 1000L;
                    return;
                }
                if (Boolean.TRUE.equals(pulledBack.get("found"))) {
                    added = mergeFavorites(pulledBack.get("favorites"));
                }
            }
            // Dirty is cleared with commit before the payload is built, so a toggle made during
            // the send sets it again and gets its own sync.
            favoriteSync.edit().putBoolean("dirty", false).commit();
            savedBeforeSend = true;
            Map current = favoritesWithNames();
            boolean empty = true;
            for (Object rows : current.values()) empty &= ((List) rows).isEmpty();
            // The "put" is skipped only for a new line where nothing was merged and every local
            // list is empty.
            if (!empty || sameLine || added != 0) {
                Map saved = new LinkedHashMap();
                saved.put("op", "put");
                saved.put("favorites", current);
                if (client.favorites(saved, manualUser, manualPassword) == null) {
                    favoriteSync.edit().putBoolean("dirty", true).apply();
                    favoriteWaitUntil = System.currentTimeMillis() + 6 * 60 * 60 * 1000L;
                    return;
                }
            }
            // From now on, calls for this line act only when dirty is set.
            favoriteSync.edit().putString("line", line).apply();
            if (added > 0) {
                // Restored ids may differ from the current provider ids, so each kind is relinked
                // before the listener runs.
                for (String kind : FAVORITE_KINDS) relinkFavorites(kind);
                favoritesRestored = added;
                homeChanged(false);
                Runnable listener = onFavoritesRestored;
                if (listener != null) listener.run();
            }
        } catch (IOException unreachable) {
            // Dirty is set again only if this call had already cleared it; the retry waits 60
            // seconds.
            if (savedBeforeSend) favoriteSync.edit().putBoolean("dirty", true).apply();
            favoriteWaitUntil = System.currentTimeMillis() + 60 * 1000L;
        }
    }

    /**
     * Returns "" rather than null when there is no playlist or no password.
     */
    String accountPassword() {
        DeviceClient.Playlist playlist = currentPlaylist();
        return playlist == null || playlist.password == null ? "" : playlist.password;
    }

    /**
     * Checks the adult ids recorded by load() for the item's kind; false for every item before
     * that kind loads.
     */
    synchronized boolean adult(XtreamClient.Item item) {
        if (item == null) return false;
        Set set = (Set) adultIds.get(item.kind);
        return set != null && set.contains(item.id);
    }

    boolean adultUnlocked() {
        return adultOpen;
    }

    /**
     * Does nothing when provider() cannot build a client. On failure only provider changes, and
     * the other status fields keep their earlier values.
     */
    void askProvider() {
        XtreamClient api = provider();
        if (api == null) return;
        try {
            XtreamClient.Account account = api.account();
            providerStatus = account.status;
            providerExpiresAt = account.expiresAt;
            providerStreams = account.maxConnections;
            providerZone = account.timezone;
            provider = account.authorized ? Provider.ACTIVE : Provider.REJECTED;
        } catch (IOException unreachable) {
            provider = Provider.UNREACHABLE;
        } catch (XtreamClient.ProviderException loginRejected) {
            // Code "login_rejected" maps to REJECTED and any other provider error to ERROR; load,
            // loadDetails and signIn use the same mapping.
            provider = "login_rejected".equals(loginRejected.code)
                    ? Provider.REJECTED : Provider.ERROR;
        }
    }

    /**
     * At most one worker runs at a time, and requests made while it runs collapse into one extra
     * pass. Each pass sleeps 4 seconds before syncing, so quick toggles share one sync. Runtime
     * exceptions are caught so the flags below are always reached, and the daemon flag keeps the
     * thread from holding the process open.
     */
    void backUpFavorites() {
        synchronized (favoriteLock) {
            if (favoriteWorker) {
                favoriteAgain = true;
                return;
            }
            favoriteWorker = true;
        }
        Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                while (true) {
                    try {
                        Thread.sleep(4000);
                        syncFavorites();
                    } catch (InterruptedException ignored) {
                    } catch (RuntimeException ignored) {
                    }
                    // The check runs under the same lock as the request side. A request either
                    // sets favoriteAgain before this check, which gives another pass, or sees
                    // favoriteWorker false and starts a new thread.
                    synchronized (favoriteLock) {
                        if (!favoriteAgain) {
                            favoriteWorker = false;
                            return;
                        }
                        favoriteAgain = false;
                    }
                }
            }
        }, "c9-favorites");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Returns null until provider() has built a client. The path is computed from the current time
     * in seconds and the provider's time zone.
     */
    synchronized String catchupAddress(XtreamClient.Item item, long start, int minutes) {
        if (xtream == null || mediaBase == null) return null;
        String path = xtream.timeshiftPath(item, start, minutes, providerZone,
                System.currentTimeMillis() / 1000);
        return path == null ? null : mediaBase + path;
    }

    /**
     * Returns the clean categories unless adult is unlocked, and an empty list before the kind
     * loads.
     */
    synchronized List<XtreamClient.Category> categories(String kind) {
        return listOrEmpty((List) (adultOpen ? categories : cleanCategories).get(kind));
    }

    synchronized String categoryName(XtreamClient.Item item) {
        Map names = (Map) categoryNames.get(item.kind);
        String name = names == null ? null : (String) names.get(item.categoryId);
        return name == null ? "" : name;
    }

    /**
     * With a manual login it only schedules a favorites backup and returns false. Otherwise it
     * refreshes, and while pairing is healthy it acknowledges and drops any manual login, since
     * the paired playlist wins. The check-in time is recorded only when the device was online. The
     * catalog is wiped when the settings fingerprint moved or no login remains. Returns whether
     * the fingerprint moved.
     */
    boolean checkIn() {
        if (usingManual()) {
            backUpFavorites();
            return false;
        }
        String previous = client.settingsFingerprint();
        DeviceClient.State now = client.refresh();
        if (now != DeviceClient.State.INTEGRITY_ERROR
                && now != DeviceClient.State.REVOKED
                && client.isPaired()) {
            client.acknowledge();
            if (manual != null) {
                manualStore.remove("c9_manual_login");
                manual = null;
            }
        }
        state = client.state();
        if (now != DeviceClient.State.OFFLINE
                && now != DeviceClient.State.OFFLINE_CACHED) {
            lastCheckInMillis = System.currentTimeMillis();
        }
        String current = client.settingsFingerprint();
        // Null-aware comparison: previous null and current "abc" count as moved; both null do not.
        boolean moved = previous == null ? current != null : !previous.equals(current);
        if (moved || !hasLogin()) forgetCatalog();
        backUpFavorites();
        return moved;
    }

    /**
     * Tries sources in order: a recentMarket of "other"; then fetched details or the item summary;
     * the item's own country; a found lookup extra; a recentMarket of "US"; and last the
     * origins-confirmed US set. Returns "" when none of them gives a country.
     */
    synchronized String country(XtreamClient.Item item) {
        if ("other".equals(item.recentMarket)) return "other";
        XtreamClient.Info info = details(item);
        if (info != null && !info.country.isEmpty()) return info.country;
        if (!item.country.isEmpty()) return item.country;
        DeviceClient.Extra extra = extra(item);
        if (extra != null && !extra.country.isEmpty()) return extra.country;
        if ("US".equals(item.recentMarket)) return "US";
        Set ids = (Set) confirmedUs.get(item.kind);
        return ids != null && ids.contains(item.id) ? "US" : "";
    }

    /**
     * True as soon as any visible item has a positive added time; recentNow sorts only then.
     */
    boolean dated(String kind) {
        for (XtreamClient.Item item : items(kind)) {
            if (item.added > 0) return true;
        }
        return false;
    }

    /**
     * Falls back to the item's summary, which may itself be null.
     */
    synchronized XtreamClient.Info details(XtreamClient.Item item) {
        XtreamClient.Info info = (XtreamClient.Info) details.get(key(item));
        return info == null ? item.summary : info;
    }

    /**
     * Entries marked not found stay in extras, so extraAsked is true for them while this returns
     * null.
     */
    synchronized DeviceClient.Extra extra(XtreamClient.Item item) {
        DeviceClient.Extra extra = (DeviceClient.Extra) extras.get(key(item));
        return extra == null || !extra.found ? null : extra;
    }

    synchronized boolean extraAsked(XtreamClient.Item item) {
        return extras.containsKey(key(item));
    }

    /**
     * Loads the kind's set from preferences on first use and returns the cached set itself.
     */
    Set favorites(String kind) {
        synchronized (favoriteSets) {
            Set set = (Set) favoriteSets.get(kind);
            if (set == null) {
                // Copied, so later changes never touch the set that the preferences returned.
                set = new HashSet(favorites.getStringSet(kind, new HashSet()));
                favoriteSets.put(kind, set);
            }
            return set;
        }
    }

    /**
     * Like forgetCatalog but keeps the provider client, fingerprint and status, so the next load()
     * fetches again from the same account.
     */
    synchronized void forgetLists() {
        categories.clear();
        items.clear();
        homeChanged(true);
        cleanCategories.clear();
        cleanItems.clear();
        forgetIndexes();
        details.clear();
        extras.clear();
        sportsGuide = null;
        lookup = Lookup.UNKNOWN;
    }

    /**
     * Uses only a client that already exists and never builds one. Every failure, runtime errors
     * included, gives null.
     */
    List guide(XtreamClient.Item channel) {
        XtreamClient api;
        synchronized (this) {
            api = xtream;
        }
        if (api == null) return null;
        try {
            return api.guide(channel, 4, System.currentTimeMillis() / 1000, providerZone);
        } catch (IOException offline) {
            return null;
        } catch (XtreamClient.ProviderException noGuide) {
            return null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    synchronized boolean hasAdult(String kind) {
        Set set = (Set) adultIds.get(kind);
        return set != null && !set.isEmpty();
    }

    synchronized boolean hasDetails(XtreamClient.Item item) {
        return details.containsKey(key(item));
    }

    /**
     * READY and OFFLINE_CACHED both count, so a device with cached settings can still load while
     * offline.
     */
    boolean hasLogin() {
        return state == DeviceClient.State.READY
                || state == DeviceClient.State.OFFLINE_CACHED
                || usingManual();
    }

    boolean isFavorite(XtreamClient.Item item) {
        return favorites(item.kind).contains(item.id);
    }

    synchronized List<XtreamClient.Item> items(String kind) {
        return listOrEmpty((List) (adultOpen ? items : cleanItems).get(kind));
    }

    /**
     * Returns the stored bucket itself when present, and a new empty list otherwise.
     */
    synchronized List itemsIn(String kind, String category) {
        Map byCategory = (Map) (adultOpen ? filed : cleanFiled).get(kind);
        List out = byCategory == null ? null : (List) byCategory.get(category);
        return out == null ? new ArrayList() : out;
    }

    /**
     * Returns the live item under the id saved by remember(), but only if its sourceName still
     * equals the saved name; with no saved name the item is returned as is. The lookup includes
     * adult items.
     */
    XtreamClient.Item lastWatched() {
        String saved = recent.getString("live", null);
        if (saved == null) return null;
        XtreamClient.Item item;
        synchronized (this) {
            item = (XtreamClient.Item) liveById.get(saved);
        }
        String name = recent.getString("live_name", null);
        return item == null || name == null || name.equals(item.sourceName) ? item : null;
    }

    /**
     * Returns true at once if the kind is already loaded for the current client. The fetch and
     * filtering run outside the lock: the reviewed order is applied if one exists, then the market
     * order, then adult categories are split out by name, and items in those categories or with
     * adult titles. For live, up to 14 sports and 14 channel picks are built from the clean lists.
     * Results are published only if the client was not replaced in the meantime.
     */
    boolean load(String kind) {
        XtreamClient api = provider();
        if (api == null) return false;
        // provider() may have just wiped and rebuilt the catalog, in which case this check finds
        // nothing.
        synchronized (this) {
            if (items.containsKey(kind)) return true;
        }
        try {
            DeviceClient.Playlist playlist = currentPlaylist();
            List cats = api.categories(kind);
            List shown = api.items(kind, null);
            CatalogOrder reviewed = reviewedCatalog.load(playlist, kind);
            if (reviewed != null) {
                shown = reviewed.items(shown);
                cats = reviewed.categories(cats, shown);
            }
            MarketOrder order = new MarketOrder(cats, shown);
            cats = order.categories(cats);
            shown = order.items(shown);
            Set us = origins.confirmed(kind, shown);
            Set adultCats = new HashSet();
            List categoryList = new ArrayList();
            for (Object category : cats) {
                XtreamClient.Category c = (XtreamClient.Category) category;
                if (AdultFilter.adultList(c.name) || AdultFilter.adultList(c.sourceName)) {
                    adultCats.add(c.id);
                } else categoryList.add(c);
            }
            Set adultShown = new HashSet();
            List cleanShown = new ArrayList();
            for (Object o : shown) {
                XtreamClient.Item i = (XtreamClient.Item) o;
                if (adultCats.contains(i.categoryId)
                        || AdultFilter.adultTitle(i.name)
                        || AdultFilter.adultTitle(i.sourceName)) adultShown.add(i.id);
                else cleanShown.add(i);
            }
            List leagues = null;
            List channels = null;
            if ("live".equals(kind)) {
                leagues = HomePicks.sports(categoryList, cleanShown, 14);
                channels = HomePicks.channels(categoryList, cleanShown, 14, leagues);
            }
            synchronized (this) {
                // The catalog was replaced while loading; drop this result.
                if (api != xtream) return false;
                confirmedUs.put(kind, us);
                marketOrders.put(kind, order);
                categories.put(kind, cats);
                items.put(kind, shown);
                cleanCategories.put(kind, categoryList);
                cleanItems.put(kind, cleanShown);
                homeChanged(true);
                // adultIds must be in place before index() runs, because index reads it to build
                // cleanFiled.
                adultIds.put(kind, adultShown);
                adultCategoryIds.put(kind, adultCats);
                index(kind, cats, shown);
                if (leagues != null) {
                    usSports = leagues;
                    usChannels = channels;
                }
            }
            // Marks the provider ACTIVE only from UNKNOWN, so a REJECTED or ERROR set by
            // askProvider stays.
            if (provider == Provider.UNKNOWN) provider = Provider.ACTIVE;
            // Runs outside the monitor, since relinking takes the favoriteSets lock and writes
            // preferences.
            relinkFavorites(kind);
            return true;
        } catch (IOException unreachable) {
            provider = Provider.UNREACHABLE;
        } catch (XtreamClient.ProviderException loginRejected) {
            provider = "login_rejected".equals(loginRejected.code)
                    ? Provider.REJECTED : Provider.ERROR;
        }
        return false;
    }

    /**
     * Returns a cached result without a network call. A fetched result is cached; a null result is
     * not.
     */
    XtreamClient.Info loadDetails(XtreamClient.Item item) {
        synchronized (this) {
            XtreamClient.Info cached = (XtreamClient.Info) details.get(key(item));
            if (cached != null) return cached;
        }
        XtreamClient api = provider();
        if (api == null) return null;
        try {
            XtreamClient.Info info = api.details(item);
            if (info == null) return null;
            synchronized (this) {
                // The cache is bounded by clearing it whole: at 301 entries it empties before the
                // insert, so it never holds more than 301.
                if (details.size() > 300) details.clear();
                details.put(key(item), info);
                homeChanged(false);
                return info;
            }
        } catch (IOException unreachable) {
            provider = Provider.UNREACHABLE;
        } catch (XtreamClient.ProviderException loginRejected) {
            provider = "login_rejected".equals(loginRejected.code)
                    ? Provider.REJECTED : Provider.ERROR;
        }
        return null;
    }

    /**
     * Batches up to 12 movie or series items whose trimmed title is non-empty, at most 200
     * characters and not yet asked. Answers are matched to chosen by index. Entries marked later
     * are not stored, so those items are asked again on a later call. Returns whether any answer
     * was stored.
     */
    boolean loadExtras(List asked) {
        if (lookup == Lookup.OFF) return false;
        List chosen = new ArrayList();
        List requests = new ArrayList();
        synchronized (this) {
            for (Object o : asked) {
                XtreamClient.Item item = (XtreamClient.Item) o;
                boolean onDemand = "movie".equals(item.kind) || "series".equals(item.kind);
                String title = item.sourceName.trim();
                // chosen.contains drops repeats of the same item within one call.
                if (!onDemand || title.isEmpty() || title.length() > 200
                        || extras.containsKey(key(item)) || chosen.contains(item)
                        || chosen.size() >= 12) continue;
                XtreamClient.Info info = (XtreamClient.Info) details.get(key(item));
                if (info == null) info = item.summary;
                // The year is used only when it has four digits and lies between 1880 and 2100:
                // "1999" gives 1999 and "0999" gives 0. The tmdb id is sent only when it lies
                // strictly between 0 and 1,000,000,000.
                long year = info != null && info.year.matches("\\d{4}")
                        ? Long.parseLong(info.year) : 0;
                if (year < 1880 || year > 2100) year = 0;
                long tmdb = item.tmdbId > 0 && item.tmdbId < 1000000000L ? item.tmdbId : 0;
                chosen.add(item);
                requests.add(new DeviceClient.TitleQuery(item.kind, title, year, tmdb));
            }
        }
        if (chosen.isEmpty()) return false;
        try {
            DeviceClient.Lookup answer = client.titleDetails(requests);
            // A null answer turns lookups OFF until the lists are reset.
            if (answer == null) {
                lookup = Lookup.OFF;
                return false;
            }
            lookupSource = answer.source;
            boolean found = false;
            synchronized (this) {
                if (extras.size() > 3000) extras.clear();
                for (int i = 0; i < chosen.size(); i++) {
                    DeviceClient.Extra extra = (DeviceClient.Extra) answer.titles.get(i);
                    // The extras cache is cleared whole once it passes 3000 entries, before this
                    // batch is stored.
                    if (extra.later) continue;
                    extras.put(key((XtreamClient.Item) chosen.get(i)), extra);
                    homeChanged(false);
                    found = true;
                }
            }
            lookup = found ? Lookup.ON : Lookup.WAITING;
            return found;
        } catch (IOException offline) {
            lookup = Lookup.UNREACHABLE;
            return false;
        } catch (DeviceClient.ProtocolException refused) {
            lookup = Lookup.REFUSED;
            return false;
        }
    }

    synchronized boolean loaded(String kind) {
        return items.containsKey(kind);
    }

    String manualUser() {
        return usingManual() ? manual.username : "";
    }

    /**
     * Returns the list unchanged when the kind has no market order yet.
     */
    synchronized List marketOrder(String kind, List shown) {
        MarketOrder order = (MarketOrder) marketOrders.get(kind);
        return order == null ? shown : order.items(shown);
    }

    /**
     * Returns null until provider() has built a client, or when the client gives no path for the
     * item.
     */
    synchronized String mediaAddress(XtreamClient.Item item) {
        if (xtream == null || mediaBase == null) return null;
        String path = xtream.mediaPath(item);
        return path == null ? null : mediaBase + path;
    }

    List newest(String kind, int limit) {
        return recent(kind, limit, true);
    }

    /**
     * Uses the item's own art first, then a found lookup poster, else "".
     */
    String poster(XtreamClient.Item item) {
        if (!item.art.isEmpty()) return item.art;
        DeviceClient.Extra extra = extra(item);
        return extra == null ? "" : extra.poster;
    }

    /**
     * Memoizes rows by kind, limit, publicHome and adultOpen, for example "live|20|true|false". A
     * fresh entry, whose stamp is equal, returns a copy. A stale entry on the main thread returns
     * the old copy and starts at most one rebuild thread per key. Other threads, or a missing
     * entry, compute the row here. The stamp is read before computing, so a change made during the
     * computation leaves the stored row stale.
     */
    List recent(final String kind, final int limit, final boolean publicHome) {
        final String memo = kind + "|" + limit + "|" + publicHome + "|" + adultOpen;
        boolean main = Looper.myLooper() == Looper.getMainLooper();
        int stamp = homeStamp.get();
        final int epoch;
        synchronized (recentKept) {
            epoch = listsEpoch;
            Object[] old = (Object[]) recentKept.get(memo);
            if (old != null) {
                List value = (List) old[1];
                if (((Integer) old[0]).intValue() == stamp) return new ArrayList(value);
                // On the main thread, serve the stale row and rebuild it in the background.
                if (main) {
                    // add returns false while a rebuild for this key is still running, so no
                    // second thread is started.
                    if (recentRefreshing.add(memo)) {
                        new Thread(new Runnable() {
                            @Override public void run() {
                                try {
                                    // Runs off the main thread, so this call computes the row and
                                    // stores it.
                                    recent(kind, limit, publicHome);
                                } finally {
                                    synchronized (recentKept) {
                                        recentRefreshing.remove(memo);
                                    }
                                }
                            }
                        }, "c9-home-rows").start();
                    }
                    return new ArrayList(value);
                }
            }
        }
        List out = recentNow(kind, limit, publicHome);
        synchronized (recentKept) {
            // Skipped when the lists changed during the computation, so a row built from dropped
            // lists is never kept.
            if (epoch == listsEpoch) recentKept.put(memo, new Object[] {stamp, new ArrayList(out)});
        }
        return out;
    }

    /**
     * Only live items are remembered; the sourceName is saved so lastWatched can check that the id
     * still names the same channel.
     */
    void remember(XtreamClient.Item item) {
        if (!"live".equals(item.kind)) return;
        recent.edit().putString(item.kind, item.id)
                .putString(item.kind + "_name", item.sourceName).apply();
    }

    void reportPlayback() {
        if (hasLogin()) client.reportPlayback();
    }

    /**
     * Restores the saved state; a paired TV checks in and a manual login asks its provider.
     * True when there is a login to load the catalog with.
     */
    boolean start() {
        // restore runs first so that isPaired, usingManual and hasLogin see the stored state.
        restore();
        if (client.isPaired()) checkIn();
        else if (usingManual()) askProvider();
        return hasLogin();
    }

    /** Forgets the catalog and loads live, movies and series again; true when all three loaded. */
    boolean reload() {
        forgetCatalog();
        askProvider();
        // Non-short-circuit & makes all three loads run even when one fails.
        return load("live") & load("movie") & load("series");
    }

    void restore() {
        state = client.state();
        manual = readManual();
    }

    void setAdultUnlocked(boolean unlocked) {
        adultOpen = unlocked;
    }

    /**
     * Fills gaps in the details from a found lookup. Its rating is used only when the item has
     * none, and its minutes are turned into seconds, so 90 becomes 5400.
     */
    XtreamClient.Info shown(XtreamClient.Item item) {
        XtreamClient.Info info = details(item);
        DeviceClient.Extra extra = extra(item);
        if (extra == null) return info;
        XtreamClient.Info base = info == null ? XtreamClient.Info.NONE : info;
        return base.filledWith(extra.overview, extra.genre, extra.year,
                item.rating.isEmpty() ? extra.rating : "", extra.minutes * 60L,
                extra.backdrop, poster(item));
    }

    /**
     * freedom picks one of two fixed server addresses. The new login is set and tested, and on
     * failure the previous manual login comes back with the failure kept in provider. On success
     * it is stored, and a paired device is unpaired so the manual login becomes active.
     */
    boolean signIn(String username, String password, boolean freedom) {
        DeviceClient.Playlist old = manual;
        DeviceClient.Playlist next = new DeviceClient.Playlist("Nimbus Player",
                freedom ? "http://primary.streams.example"
                        : "http://secondary.streams.example",
                username.trim(), password);
        boolean paired = client.isPaired();
        synchronized (this) {
            manual = next;
            forgetCatalog();
        }
        if (paired) {
            try {
                // While paired, usingManual is false and askProvider would not use the new login,
                // so a separate client is built only to test it.
                XtreamClient test = new XtreamClient(ClientFactory.providerTransport(next.serverUrl),
                        next.username, next.password);
                provider = test.account().authorized ? Provider.ACTIVE : Provider.REJECTED;
            } catch (IOException unreachable) {
                provider = Provider.UNREACHABLE;
            } catch (XtreamClient.ProviderException rejected) {
                provider = "login_rejected".equals(rejected.code)
                        ? Provider.REJECTED : Provider.ERROR;
            } catch (IllegalArgumentException notAllowed) {
                provider = Provider.NOT_ALLOWED;
            }
        } else {
            askProvider();
        }
        if (provider != Provider.ACTIVE) {
            // forgetCatalog resets provider to UNKNOWN, so the failure reason is saved and set
            // again afterwards.
            Provider reason = provider;
            synchronized (this) {
                manual = old;
                forgetCatalog();
            }
            provider = reason;
            return false;
        }
        // Written as three lines, which is the format readManual splits.
        manualStore.put("c9_manual_login",
                next.serverUrl + "\n" + next.username + "\n" + next.password);
        if (paired) {
            client.unpair();
            state = client.state();
            synchronized (this) {
                forgetCatalog();
            }
            askProvider();
        }
        backUpFavorites();
        return true;
    }

    void signOut() {
        manualStore.remove("c9_manual_login");
        synchronized (this) {
            manual = null;
            forgetCatalog();
        }
    }

    /**
     * True for either kind of login, even a manual one that pairing currently overrides.
     */
    boolean signedIn() {
        return client.isPaired() || manual != null;
    }

    /**
     * Builds from the clean live lists outside the lock. The result is cached only if the clean
     * live list is still the same object, so a guide built from replaced lists is returned but not
     * kept.
     */
    List sportsGuide() {
        List cats;
        List shown;
        synchronized (this) {
            if (sportsGuide != null) return sportsGuide;
            cats = listOrEmpty((List) cleanCategories.get("live"));
            shown = listOrEmpty((List) cleanItems.get("live"));
        }
        List result = SportsGuide.build(cats, shown);
        synchronized (this) {
            if (cleanItems.get("live") == shown) sportsGuide = result;
            return result;
        }
    }

    /**
     * Returns null while live is not loaded; otherwise the cached guide, which may still be null.
     */
    synchronized List sportsGuideIfReady() {
        return items.containsKey("live") ? sportsGuide : null;
    }

    /**
     * Flips membership on a copy of the set and saves or removes the name. It marks the sync dirty
     * and schedules a backup. Returns true when the item is now a favorite.
     */
    boolean toggleFavorite(XtreamClient.Item item) {
        boolean on;
        synchronized (favoriteSets) {
            Set set = new HashSet(favorites(item.kind));
            SharedPreferences.Editor names = favoriteNames.edit();
            on = !set.remove(item.id);
            if (!on) {
                names.remove(nameKey(item.kind, item.id));
            } else {
                set.add(item.id);
                names.putString(nameKey(item.kind, item.id), label(item));
            }
            names.apply();
            favoriteSets.put(item.kind, set);
            favorites.edit().putStringSet(item.kind, set).apply();
            favoriteSync.edit().putBoolean("dirty", true).apply();
        }
        backUpFavorites();
        return on;
    }

    void unpair() {
        client.unpair();
        state = client.state();
        forgetCatalog();
    }

    /**
     * Returns the stored list itself; load() replaces it rather than changing it.
     */
    synchronized List usChannels() {
        return usChannels;
    }

    synchronized List usSports() {
        return usSports;
    }

    /**
     * True when a found lookup fills a gap in the poster, plot or backdrop that the item and its
     * details leave empty.
     */
    boolean usesLookup(XtreamClient.Item item) {
        DeviceClient.Extra extra = extra(item);
        if (extra == null) return false;
        XtreamClient.Info info = details(item);
        return (item.art.isEmpty() && (info == null || info.poster.isEmpty())
                && !extra.poster.isEmpty())
                || ((info == null || info.plot.isEmpty()) && !extra.overview.isEmpty())
                || ((info == null || info.backdrop.isEmpty()) && !extra.backdrop.isEmpty());
    }

    boolean usingManual() {
        return manual != null && !client.isPaired();
    }
}
