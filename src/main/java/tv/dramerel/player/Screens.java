/*
 * Fills MainActivity's body with one screen at a time: pairing, sign-in, home, the live browser,
 * movies and series (TitleGrid), sports, settings and messages. It also owns the dialogs for
 * search, catch-up, the programme guide and the parental PIN. Its listeners stand as the Screens$N
 * classes beside it; the live browser's fields are read by them directly.
 */
package tv.dramerel.player;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.cloud9.core.ChannelFeeds;
import tv.cloud9.core.DeviceClient;
import tv.cloud9.core.TitleVersions;
import tv.cloud9.core.XtreamClient;

final class Screens {
    /** Names of the list orders kept as "order" in c9_view: 0 provider order, 1 A to Z, 2 Z to A. */
    static final String[] ORDERS = { "Provider order", "A to Z", "Z to A" };
    // the live browser's own pseudo category id, beside TitleGrid's favorites and adult rows
    static final String SPORTS = "\0sports", FAVORITES = TitleGrid.Categories.FAVORITES,
            ADULT = TitleGrid.Categories.ADULT;

    interface PinAnswer {
        void entered(String pin, Dialog dialog, TextView note);
    }

    /** The same activity under both names that the listeners use. */
    final MainActivity a, app;
    /**
     * The part on show: a HomeScreen, TitleGrid or SportsScreen, this for the live browser, or
     * null for messages, pairing, sign-in and settings.
     */
    Object part;
    Detail titlePage;
    Map versions = new HashMap();
    String kind = "";

    final StringBuilder code = new StringBuilder(), pinTyped = new StringBuilder();
    TextView codeView, pairingNote;
    boolean pairingBusy, unpairArmed;
    private LinearLayout statusBox;

    // The live browser.
    final List categoryIds = new ArrayList();
    List shown = new ArrayList();
    Rows categoryRows, itemRows;
    ListView categoryList, itemList;
    private TextView categoriesHeader, itemsHeader, empty, detailName, detailFacts;
    TextView detailNote;
    private Button playButton, favoriteButton, catchupButton, feedsButton;
    private View previewSlot;
    XtreamClient.Item detail;
    final Map groupOf = new HashMap();
    ChannelFeeds.Group feedsView;
    Runnable pendingCategory;
    SearchBox search;

    Screens(MainActivity activity) {
        a = app = activity;
    }

    // --- Shared parts ---------------------------------------------------------------

    /** Puts the view in the body in place of whatever was there. */
    private void put(View view, Object shownPart) {
        cancelSettle();
        a.setPreviewSlot(null);
        a.body.removeAllViews();
        a.body.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        part = shownPart;
        titlePage = null;
        detail = null;
        detailNote = null;
        feedsView = null;
    }

    private LinearLayout centered() {
        LinearLayout box = Ui.column(a);
        box.setGravity(Gravity.CENTER);
        box.setPadding(Ui.dp(a, 48), Ui.dp(a, 24), Ui.dp(a, 48), Ui.dp(a, 24));
        return box;
    }

    private TextView words(LinearLayout box, String text, float size, int color) {
        TextView view = Ui.text(a, size, color, size > 20);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        box.addView(view, Ui.wrap(a, 0, 12));
        return view;
    }

    void message(String title, String text, String button, Runnable action) {
        LinearLayout box = centered();
        words(box, title, 28, 0xFFF4F8FF);
        words(box, text, 16, 0xFFB4C3DC);
        put(box, null);
        if (button == null) return;
        Button b = Ui.primaryButton(a, button, 5);
        b.setOnClickListener(new Screens$1(this, action));
        box.addView(b, Ui.wrap(a, 0, 24));
        b.requestFocus();
    }

    /** A spinner and a line; returned so a follow-up can tell whether it is still on show. */
    View busy(String text) {
        LinearLayout box = centered();
        box.addView(Ui.spinner(a));
        words(box, text, 16, 0xFFB4C3DC);
        put(box, null);
        return box;
    }

    /** For example 1 gives "1 channel" and 1234 gives "1,234 channels". */
    static String count(int n, String one, String many) {
        return String.format(Locale.US, "%,d %s", n, n == 1 ? one : many);
    }

    /** 7080 seconds gives "1 h 58 min"; 0 gives "". */
    static String length(long seconds) {
        long minutes = seconds / 60;
        if (minutes <= 0) return "";
        return minutes < 60 ? minutes + " min"
                : minutes / 60 + " h" + (minutes % 60 == 0 ? "" : " " + minutes % 60 + " min");
    }

    /** 30 gives "30 minutes ago", 120 "2 hours ago", 2880 "2 days ago". */
    static String ago(int minutes) {
        if (minutes < 60) return count(minutes, "minute", "minutes") + " ago";
        if (minutes < 1440) return count(minutes / 60, "hour", "hours") + " ago";
        return count(minutes / 1440, "day", "days") + " ago";
    }

    /** A channel or group name with its feed labels after it, when it has any. */
    static String feedText(String name, String feeds) {
        return feeds.isEmpty() ? name : name + "  ·  " + feeds;
    }

    /** Whether every feed of a channel gets its own row (Settings), rather than one per channel. */
    static boolean allFeeds(MainActivity activity) {
        return activity.getSharedPreferences("c9_view", 0).getBoolean("all_feeds", false);
    }

    static String facts(XtreamClient.Item item, XtreamClient.Info info) {
        return facts(item, info, true);
    }

    /** Year, genre, running time and, when asked, the rating as text, joined by dots. */
    static String facts(XtreamClient.Item item, XtreamClient.Info info, boolean rating) {
        List parts = new ArrayList();
        if (info != null && !info.year.isEmpty()) parts.add(info.year);
        if (info != null && !info.genre.isEmpty()) parts.add(info.genre);
        String time = length(info != null ? info.seconds : 0);
        if (!time.isEmpty()) parts.add(time);
        String score = info != null && !info.rating.isEmpty() ? info.rating : item.rating;
        if (rating && !score.isEmpty()) parts.add("★ " + score);
        return TextUtils.join("   ·   ", parts);
    }

    String kindName() {
        return "live".equals(kind) ? "Live TV" : "movie".equals(kind) ? "Movies" : "Series";
    }

    int order() {
        return a.getSharedPreferences("c9_view", 0).getInt("order", 0);
    }

    void setVersions(Map versions) {
        this.versions = versions;
    }

    String versionOf(XtreamClient.Item item) {
        return TitleVersions.label(item, versions);
    }

    /** Whether the part is the one on show, with no title page over it. */
    boolean showing(Object shownPart) {
        return shownPart == part && (titlePage == null || !titlePage.isOpen());
    }

    void workFailed() {
        pairingBusy = false;
    }

    // --- Pairing and sign-in -----------------------------------------------------------

    void pairing() {
        code.setLength(0);
        pairingBusy = false;
        LinearLayout box = centered();
        words(box, "Pair this TV with Cloud9", 28, 0xFFF4F8FF);
        words(box, "Enter the pairing code from your Cloud9 welcome email.", 16, 0xFFB4C3DC);
        codeView = words(box, "", 34, 0xFFF4F8FF);
        pairingNote = words(box, "", 15, 0xFFFFC857);
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        LinearLayout keys = null;
        for (int i = 0; i < letters.length(); i++) {
            if (i % 12 == 0) box.addView(keys = Ui.row(a), Ui.wrap(a, 0, 6));
            Button key = Ui.button(a, String.valueOf(letters.charAt(i)));
            key.setOnClickListener(new Screens$3(this, letters.charAt(i)));
            keys.addView(key, Ui.wrap(a, 6, 0));
        }
        LinearLayout actions = Ui.row(a);
        Button back = Ui.button(a, "Delete");
        back.setOnClickListener(new Screens$4(this));
        actions.addView(back);
        Button pair = Ui.primaryButton(a, "Pair", 5);
        pair.setOnClickListener(new Screens$5(this));
        actions.addView(pair, Ui.wrap(a, 12, 0));
        Button signIn = Ui.button(a, "Sign in with a username instead");
        signIn.setOnClickListener(new Screens$2(this));
        actions.addView(signIn, Ui.wrap(a, 12, 0));
        box.addView(actions, Ui.wrap(a, 0, 18));
        put(box, null);
        showCode();
        if (a.session.state == DeviceClient.State.REVOKED) pairingNote.setText(a.pairingLine());
        keys.getChildAt(0).requestFocus();
    }

    void showCode() {
        codeView.setText(code.length() == 0 ? "- - - - - -" : code);
        pairingNote.setText("");
    }

    /** Pairs with the typed code on the worker; Screens$10 shows the outcome. */
    void pair() {
        if (pairingBusy) return;
        if (code.length() == 0) {
            pairingNote.setText("Type the code first.");
            return;
        }
        pairingBusy = true;
        pairingNote.setText("Pairing…");
        final String typed = code.toString();
        final String[] failure = new String[1];
        a.work(new Runnable() {
            public void run() {
                DeviceClient.State state = a.session.client.pair(typed);
                if (a.session.client.isPaired()) {
                    a.session.checkIn();
                    return;
                }
                a.session.restore();
                failure[0] = state == DeviceClient.State.UNPAIRED
                        ? "That code wasn't accepted. Check it and try again." : a.noLoginReason();
            }
        }, new Screens$10(this, failure));
    }

    void signIn() {
        LinearLayout box = centered();
        words(box, "Sign in to your TV service", 28, 0xFFF4F8FF);
        words(box, "Use the username and password from your welcome email.", 16, 0xFFB4C3DC);
        final EditText user = Ui.field(a, "Username");
        final EditText pass = Ui.field(a, "Password");
        pass.setInputType(524417);
        box.addView(user, new LinearLayout.LayoutParams(Ui.dp(a, 420), LayoutParams.WRAP_CONTENT));
        box.addView(pass, new LinearLayout.LayoutParams(Ui.dp(a, 420), LayoutParams.WRAP_CONTENT));
        LinearLayout actions = Ui.row(a);
        Button shown = Ui.button(a, "Show password");
        shown.setOnClickListener(new Screens$6(this, pass, shown));
        actions.addView(shown);
        final TextView note = words(box, "", 15, 0xFFFFC857);
        final boolean[] freedom = { true };
        final Button server = Ui.button(a, "Service: Freedom");
        server.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                freedom[0] = !freedom[0];
                server.setText(freedom[0] ? "Service: Freedom" : "Service: Classic");
            }
        });
        actions.addView(server, Ui.wrap(a, 12, 0));
        Button go = Ui.primaryButton(a, "Sign in", 5);
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String name = user.getText().toString(), word = pass.getText().toString();
                if (name.trim().isEmpty() || word.isEmpty()) {
                    note.setText("Enter both the username and the password.");
                    return;
                }
                note.setText("Signing in…");
                final boolean[] done = new boolean[1];
                a.work(new Runnable() {
                    public void run() { done[0] = a.session.signIn(name, word, freedom[0]); }
                }, new Runnable() {
                    public void run() {
                        if (done[0]) a.show(MainActivity.HOME);
                        else note.setText(a.session.provider == Session.Provider.REJECTED
                                ? "The TV provider refused that username or password."
                                : "The TV provider couldn't be reached. Try again.");
                    }
                });
            }
        });
        actions.addView(go, Ui.wrap(a, 12, 0));
        box.addView(actions, Ui.wrap(a, 0, 18));
        put(box, null);
        user.requestFocus();
    }

    // --- Home and sports ---------------------------------------------------------------

    /** Without a login there is nothing to load: says why, with a check-in to try again. */
    private boolean noLogin(Runnable again) {
        if (a.session.hasLogin()) return false;
        String why = a.noLoginReason();
        message("No TV service on this device", why != null ? why : a.providerLine() + ".",
                "Check in again", again);
        return true;
    }

    void home() {
        if (noLogin(new Screens$11(this))) return;
        if (homeLoaded()) {
            buildHome(true);
            return;
        }
        View waiting = busy("Loading your channels, movies and series…");
        a.work(new Screens$12(this), new Screens$13(this, waiting));
    }

    boolean homeLoaded() {
        return a.session.loaded("live") && a.session.loaded("movie") && a.session.loaded("series");
    }

    /** Lists that were only just loaded are also searched for their production origins. */
    void buildHome(boolean cached) {
        HomeScreen home = new HomeScreen(a, this);
        put(home.build(), home);
        home.focusFirst();
        if (!cached) home.discoverOrigins();
    }

    void sports() {
        if (noLogin(new Screens$40(this))) return;
        List built = new ArrayList();
        busy("Loading Sports…");
        a.work(new Screens$41(this, built), new Screens$42(this, built));
    }

    void buildSports(List sections) {
        if (sections.isEmpty()) {
            message("No sports lists", "Nothing in this account's live channels is filed as sports.",
                    "Open Live TV", new Screens$43(this));
            return;
        }
        SportsScreen sports = new SportsScreen(a, this, sections);
        put(sports.build(), sports);
        sports.focusFirst();
    }

    // --- Browsers ----------------------------------------------------------------------

    void browser(String target) {
        kind = target;
        if (noLogin(new Screens$44(this))) return;
        if (a.session.loaded(target)) {
            openBrowser();
            return;
        }
        boolean[] loaded = new boolean[1];
        busy("Loading " + kindName() + "…");
        a.work(new Screens$45(this, loaded, target), new Screens$46(this, target, loaded));
    }

    void openBrowser() {
        if ("live".equals(kind)) {
            buildLive();
            return;
        }
        TitleGrid grid = new TitleGrid(a, this, kind);
        put(grid.build(), grid);
        grid.focusFirst();
    }

    void openTitle(XtreamClient.Item item) {
        if (titlePage == null) titlePage = new Detail(a, this);
        titlePage.open(item);
    }

    /** A title page closed; a changed favorite redraws the part under it. */
    void titleClosed(boolean changed) {
        if (changed) favoritesChanged();
    }

    void favoritesChanged() {
        if (part instanceof HomeScreen) ((HomeScreen) part).favoritesChanged();
        else if (part instanceof TitleGrid) ((TitleGrid) part).favoritesChanged();
        else if (part == this) {
            itemRows.notifyDataSetChanged();
            fillCategories(false);
            if (detail != null) showDetail(detail);
        }
    }

    void playerChanged() {
        if (part == this && detail != null) showDetail(detail);
    }

    void afterPlayer() {
        if (titlePage != null && titlePage.isOpen()) titlePage.afterPlayer();
        else if (part instanceof HomeScreen) ((HomeScreen) part).afterPlayer();
        else if (part instanceof TitleGrid) ((TitleGrid) part).afterPlayer();
        else if (part instanceof SportsScreen) ((SportsScreen) part).afterPlayer();
        else if (part == this) {
            itemRows.notifyDataSetChanged();
            (shown.isEmpty() ? categoryList : itemList).requestFocus();
        }
    }

    /** Back within the screen; false when nothing here used it. */
    boolean onBack() {
        if (titlePage != null && titlePage.isOpen()) {
            titlePage.close();
            return true;
        }
        if (part instanceof TitleGrid) return ((TitleGrid) part).onBack();
        if (part instanceof SportsScreen) return ((SportsScreen) part).onBack();
        if (part != this) return false;
        settleNow();
        if (feedsView != null) {
            feedsView = null;
            openCategory(categoryRows.current);
            itemList.requestFocus();
            return true;
        }
        if (!search.query().isEmpty()) {
            search.clear();
            return true;
        }
        View focused = a.getCurrentFocus();
        if (focused != null && focused != categoryList) {
            categoryList.requestFocus();
            return true;
        }
        return false;
    }

    /** The adult lock changed: the screen on show is redrawn to match. */
    void refreshAfterLock() {
        if (part instanceof TitleGrid) ((TitleGrid) part).afterLock();
        else if (part instanceof HomeScreen) buildHome(true);
        else if (part == this) {
            fillCategories(false);
            openCategory(Math.min(categoryRows.current, categoryIds.size() - 1));
        } else if (MainActivity.SETTINGS.equals(a.screen)) redrawSettings(null);
    }

    // --- The live browser ----------------------------------------------------------------

    /** Categories on the left, channels in the middle, and the chosen channel with its preview. */
    private void buildLive() {
        LinearLayout both = Ui.row(a);
        both.setGravity(Gravity.TOP);
        LinearLayout side = Ui.column(a);
        side.addView(categoriesHeader = Ui.label(a, "Categories", 0xFF8497B8));
        categoryList = Ui.list(a);
        categoryRows = new Rows(false);
        categoryList.setAdapter(categoryRows);
        side.addView(categoryList, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        both.addView(side, Ui.weighted(24));
        Ui.divider(a, both, 14);

        LinearLayout middle = Ui.column(a);
        middle.addView(itemsHeader = Ui.label(a, "", 0xFF8497B8));
        FrameLayout pane = new FrameLayout(a);
        itemList = Ui.list(a);
        itemRows = new Rows(true);
        itemList.setAdapter(itemRows);
        pane.addView(itemList);
        empty = Ui.text(a, 16, 0xFFB4C3DC, false);
        empty.setGravity(Gravity.CENTER);
        pane.addView(empty);
        middle.addView(pane, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        both.addView(middle, Ui.weighted(40));
        Ui.divider(a, both, 14);

        LinearLayout right = Ui.column(a);
        previewSlot = new View(a);
        previewSlot.setBackground(Ui.well(a));
        right.addView(previewSlot, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(a, 190)));
        right.addView(detailName = Ui.line(a, 18, 0xFFF4F8FF, true), Ui.fill(a, 10));
        right.addView(detailFacts = Ui.line(a, 14, 0xFF4DB2FF, false), Ui.fill(a, 4));
        TextView note = Ui.text(a, 14, 0xFFB4C3DC, false);
        right.addView(note, Ui.fill(a, 8));
        LinearLayout tools = Ui.row(a);
        playButton = Ui.primaryButton(a, "Watch", 1);
        playButton.setOnClickListener(new Screens$47(this));
        tools.addView(playButton);
        favoriteButton = Ui.action(a, "Add Favorite", 21);
        favoriteButton.setOnClickListener(new Screens$48(this));
        tools.addView(favoriteButton, Ui.wrap(a, 8, 0));
        right.addView(tools, Ui.fill(a, 10));
        LinearLayout more = Ui.row(a);
        catchupButton = Ui.action(a, "Catch-up", 20);
        catchupButton.setOnClickListener(new Screens$50(this));
        more.addView(catchupButton);
        Button guideButton = Ui.action(a, "Guide", 7);
        guideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { if (detail != null) guide(detail, null); }
        });
        more.addView(guideButton, Ui.wrap(a, 8, 0));
        feedsButton = Ui.action(a, "Feeds", 19);
        feedsButton.setOnClickListener(new Screens$52(this));
        more.addView(feedsButton, Ui.wrap(a, 8, 0));
        Button find = Ui.action(a, "Search", 6);
        find.setOnClickListener(new Screens$49(this));
        more.addView(find, Ui.wrap(a, 8, 0));
        right.addView(more, Ui.fill(a, 8));
        both.addView(right, Ui.weighted(36));

        categoryList.setId(View.generateViewId());
        itemList.setId(View.generateViewId());
        categoryList.setNextFocusRightId(itemList.getId());
        itemList.setNextFocusLeftId(categoryList.getId());
        playButton.setId(View.generateViewId());
        itemList.setNextFocusRightId(playButton.getId());
        Ui.Place categoryPlace = new Screens$54(this), itemPlace = new Screens$55(this);
        Ui.keepPlace(categoryList, categoryPlace);
        Ui.keepPlace(itemList, itemPlace);
        categoryList.setOnItemSelectedListener(new Screens$56(this, categoryPlace));
        categoryList.setOnItemClickListener(new Screens$57(this, itemList));
        itemList.setOnItemSelectedListener(new Screens$58(this, itemPlace));
        itemList.setOnItemClickListener(new Screens$59(this));

        search = new SearchBox(a, "All Live TV", "This category", new Screens$53(this));
        search.setBelow(itemList.getId());
        put(both, this);
        a.setPreviewSlot(previewSlot);
        detailNote = note;
        fillCategories(true);
        categoryList.requestFocus();
    }

    /** Rebuilds categoryIds and the rows together; open also picks and opens a starting row. */
    void fillCategories(boolean open) {
        List rows = new ArrayList();
        categoryIds.clear();
        categoryIds.add(FAVORITES);
        int saved = favorites().size();
        rows.add(new String[] { "★  Favorites", String.valueOf(saved) });
        for (Object each : a.session.categories("live")) {
            XtreamClient.Category category = (XtreamClient.Category) each;
            categoryIds.add(category.id);
            rows.add(new String[] { category.name,
                    String.valueOf(a.session.itemsIn("live", category.id).size()) });
        }
        categoryIds.add(SPORTS);
        rows.add(new String[] { "Sports guide", "" });
        Parental parental = new Parental(a);
        if (a.session.hasAdult("live") && !parental.hidden() && parental.hasPin()) {
            categoryIds.add(ADULT);
            rows.add(a.session.adultUnlocked() ? new String[] { "Lock adult lists", "" }
                    : new String[] { "Adult lists (locked)", "PIN" });
        }
        categoryRows.set(rows);
        categoriesHeader.setText(("Categories · " + (rows.size() - 1)).toUpperCase(Locale.ROOT));
        if (open) {
            int wanted = saved == 0 ? 1 : 0;
            categoryList.setSelection(wanted);
            openCategory(wanted);
        }
    }

    private List favorites() {
        List out = new ArrayList();
        for (XtreamClient.Item item : a.session.items("live"))
            if (a.session.isFavorite(item)) out.add(item);
        return out;
    }

    /** Opens the row at i: its channels, the sports hint or the lock text. */
    void openCategory(int i) {
        if (i < 0 || i >= categoryIds.size()) return;
        categoryRows.mark(categoryList, i);
        feedsView = null;
        String id = (String) categoryIds.get(i);
        String name = ((String[]) categoryRows.rows.get(i))[0];
        if (SPORTS.equals(id) || ADULT.equals(id)) {
            itemsHeader.setText(name.toUpperCase(Locale.ROOT));
            showItems(new ArrayList(), SPORTS.equals(id) ? "Press OK to open the Sports guide."
                    : a.session.adultUnlocked()
                    ? "Adult lists are open on this TV.\nPress OK here to lock them again."
                    : "Adult lists are locked with a PIN.\nPress OK here to enter the PIN.");
            return;
        }
        List items = FAVORITES.equals(id) ? favorites() : a.session.itemsIn("live", id);
        itemsHeader.setText((name + " · " + count(items.size(), "channel", "channels"))
                .toUpperCase(Locale.ROOT));
        showItems(items, FAVORITES.equals(id) ? "No favorite channels yet." : "This category is empty.");
    }

    /** Searches all channels, or the open category when the box is set to it. */
    void openSearch(String query) {
        String needle = query.toLowerCase(Locale.ROOT);
        int at = categoryRows.current;
        boolean within = search.within() && at >= 0 && at < categoryIds.size();
        String id = within ? (String) categoryIds.get(at) : null;
        List pool = !within ? a.session.items("live") : FAVORITES.equals(id) ? favorites()
                : id.startsWith("\0") ? new ArrayList() : a.session.itemsIn("live", id);
        List found = new ArrayList();
        for (Object each : pool)
            if (((XtreamClient.Item) each).matchesSearch(needle)) found.add(each);
        String scope = within ? ((String[]) categoryRows.rows.get(at))[0] : "all Live TV";
        itemsHeader.setText(("\"" + query + "\" in " + scope + " · " + found.size())
                .toUpperCase(Locale.ROOT));
        showItems(found, "Nothing in " + scope + " matches \"" + query + "\".");
    }

    void runSearch() {
        cancelSettle();
        String query = search.query();
        if (query.isEmpty()) openCategory(Math.max(0, categoryRows.current));
        else openSearch(query);
    }

    /** The feeds of one channel, each on its own row. */
    void openFeeds(ChannelFeeds.Group group) {
        feedsView = group;
        itemsHeader.setText(("Feeds of " + group.name + "  ·  " + group.feeds.size())
                .toUpperCase(Locale.ROOT));
        showItems(group.feeds, "");
        itemList.requestFocus();
    }

    /** The one place the channel column is filled, in the chosen order and grouped by feeds. */
    private void showItems(List<XtreamClient.Item> items, String emptyText) {
        int sort = order();
        if (sort != 0 && items.size() > 1 && feedsView == null) {
            items = new ArrayList(items);
            Collections.sort(items, new Screens$61(this, sort));
        }
        if (feedsView == null) items = a.session.marketOrder("live", items);
        groupOf.clear();
        List labels = feedsView != null ? ChannelFeeds.feedLabels(feedsView) : null;
        if (feedsView == null && !allFeeds(a)) {
            List kept = new ArrayList();
            for (ChannelFeeds.Group g : ChannelFeeds.grouped(items)) {
                kept.add(g.first);
                if (g.feeds.size() > 1) groupOf.put(g.first.id, g);
            }
            items = kept;
        }
        shown = items;
        List rows = new ArrayList();
        for (int i = 0; i < shown.size(); i++) {
            XtreamClient.Item item = (XtreamClient.Item) shown.get(i);
            ChannelFeeds.Group g = (ChannelFeeds.Group) groupOf.get(item.id);
            rows.add(new String[] { g != null ? g.name : item.name, String.valueOf(item.number),
                    g != null ? TextUtils.join(" · ", ChannelFeeds.feedLabels(g))
                            : labels != null ? (String) labels.get(i) : "" });
        }
        itemRows.current = -1;
        itemRows.set(rows);
        empty.setText(emptyText);
        empty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        itemList.setVisibility(shown.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        itemList.setSelection(0);
        if (shown.isEmpty()) showDetail(null);
        else showDetail((XtreamClient.Item) shown.get(0), 0);
    }

    void showDetail(XtreamClient.Item item, int position) {
        itemRows.mark(itemList, position);
        showDetail(item);
    }

    /** The chosen channel: its name, number, category, what is on now and next, and its buttons. */
    void showDetail(XtreamClient.Item item) {
        detail = item;
        int shownState = item == null ? View.INVISIBLE : View.VISIBLE;
        playButton.setVisibility(shownState);
        favoriteButton.setVisibility(shownState);
        catchupButton.setVisibility(shownState);
        if (item == null) {
            detailName.setText("");
            detailFacts.setText("");
            detailNote.setText("");
            feedsButton.setVisibility(View.GONE);
            return;
        }
        ChannelFeeds.Group group = feedsView == null ? (ChannelFeeds.Group) groupOf.get(item.id) : null;
        detailName.setText(group != null ? group.name : item.name);
        String category = a.session.categoryName(item);
        detailFacts.setText("Channel " + item.number + (category.isEmpty() ? "" : "   ·   " + category));
        List<XtreamClient.Program> programs = a.guide.known(item);
        XtreamClient.Program now = Guide.now(programs), next = Guide.next(programs);
        DateFormat clock = DateFormat.getTimeInstance(DateFormat.SHORT);
        detailNote.setText((now == null ? "" : "Now  " + now.title + "\n")
                + (next == null ? "" : "Next  " + Guide.clock(clock, next.start) + "  " + next.title));
        a.guide.want(item, new Screens$62(this, item), true);
        Ui.setAction(playButton, previewing(item) ? "Full screen" : "Watch", 1);
        boolean favorite = a.session.isFavorite(item);
        Ui.setAction(favoriteButton, favorite ? "Remove Favorite" : "Add Favorite", favorite ? 22 : 21);
        Ui.setAvailable(catchupButton, item.archiveDays > 0);
        feedsButton.setVisibility(group != null ? View.VISIBLE : View.GONE);
        if (group != null) Ui.setAction(feedsButton, "Feeds · " + group.feeds.size(), 19);
    }

    /**
     * The Watch button plays the chosen channel full screen; a click on a row first previews it
     * beside the list, and a second click on the previewed row goes full screen.
     */
    void playDetail(boolean full) {
        if (detail == null) return;
        int at = Math.max(0, shown.indexOf(detail));
        if (previewing(detail)) a.fullscreen();
        else if (full) a.play(shown, at, true);
        else a.preview(shown, at);
    }

    private boolean previewing(XtreamClient.Item item) {
        return a.playerMode() == MainActivity.PLAYER_PREVIEW && a.playingItem() == item;
    }

    /** Waits 140 ms before opening a category the selection moved to, so scrolling stays quick. */
    void settleOn(int position) {
        cancelSettle();
        categoryRows.mark(categoryList, position);
        pendingCategory = new Screens$60(this, position);
        categoryList.postDelayed(pendingCategory, 140);
    }

    void settleNow() {
        Runnable waiting = pendingCategory;
        if (waiting == null) return;
        cancelSettle();
        waiting.run();
    }

    void cancelSettle() {
        if (pendingCategory == null) return;
        categoryList.removeCallbacks(pendingCategory);
        pendingCategory = null;
    }

    /** Rows of the live browser: name and count for categories; number, name and star for channels. */
    final class Rows extends BaseAdapter {
        List rows = new ArrayList();
        int current = -1;
        final boolean channels;

        Rows(boolean channels) {
            this.channels = channels;
        }

        void set(List rows) {
            this.rows = rows;
            notifyDataSetChanged();
        }

        /** Moves the mark, redrawing only the two rows involved. */
        void mark(ListView list, int position) {
            int old = current;
            if (old == position) return;
            current = position;
            bind(list, old);
            bind(list, position);
        }

        private void bind(ListView list, int position) {
            int offset = position - list.getFirstVisiblePosition();
            if (position >= 0 && position < rows.size() && offset >= 0 && offset < list.getChildCount())
                getView(position, list.getChildAt(offset), list);
        }

        public int getCount() { return rows.size(); }
        public Object getItem(int i) { return rows.get(i); }
        public long getItemId(int i) { return i; }

        public View getView(int position, View reuse, ViewGroup parent) {
            LinearLayout row = (LinearLayout) reuse;
            if (row == null) {
                row = Ui.row(a);
                row.setMinimumHeight(Ui.dp(a, channels ? 40 : 36));
                row.setPadding(Ui.dp(a, 12), 0, Ui.dp(a, 10), 0);
                row.addView(Ui.line(a, 14, 0xFF8497B8, false),
                        new LinearLayout.LayoutParams(channels ? Ui.dp(a, 44) : 0, LayoutParams.WRAP_CONTENT));
                row.addView(Ui.line(a, channels ? 16 : 14, 0xFFF4F8FF, false),
                        new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                TextView meta = Ui.line(a, 14, 0xFF8497B8, false);
                meta.setGravity(Gravity.END);
                row.addView(meta, new LinearLayout.LayoutParams(Ui.dp(a, 40), LayoutParams.WRAP_CONTENT));
            }
            String[] data = (String[]) rows.get(position);
            boolean marked = position == current;
            TextView name = (TextView) row.getChildAt(1), meta = (TextView) row.getChildAt(2);
            ((TextView) row.getChildAt(0)).setText(channels ? data[1] : "");
            name.setText(channels ? feedText(data[0], data[2]) : data[0]);
            name.setTypeface(marked ? Ui.MEDIUM : Typeface.DEFAULT);
            if (channels) {
                XtreamClient.Item item = (XtreamClient.Item) shown.get(position);
                meta.setText(a.session.isFavorite(item) ? "★" : "");
                meta.setTextColor(0xFFFFC53D);
            } else {
                meta.setText(data[1]);
                meta.setTextColor(marked ? 0xFFF4F8FF : 0xFF8497B8);
            }
            Ui.setRow(row, channels ? 2 : 0, marked);
            return row;
        }
    }

    // --- Search, catch-up and the guide --------------------------------------------------

    /** Searches live, movies and series together in a dialog (Screens$14, $15, $16). */
    void searchAll() {
        if (!homeLoaded()) a.work(new Screens$12(this), null);
        Dialog dialog = new Dialog(a);
        LinearLayout box = dialogBox("Search everything");
        EditText field = Ui.field(a, "Channel, movie or series");
        box.addView(field, Ui.fill(a, 12));
        TextView note = Ui.line(a, 14, 0xFF8497B8, false);
        note.setText("Searches Live TV, Movies and Series together");
        box.addView(note, Ui.fill(a, 8));
        ListView results = Ui.list(a);
        List matches = new ArrayList();
        Map filed = new HashMap();
        BaseAdapter rows = new Screens$14(this, matches,
                new String[] { "LIVE", "MOVIE", "SERIES" }, filed);
        results.setAdapter(rows);
        results.setOnItemClickListener(new Screens$15(this, matches, dialog));
        box.addView(results, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(a, 360)));
        field.addTextChangedListener(new Screens$16(this, new int[1], results, new Runnable[1], matches,
                rows, note, new String[] { "live", "movie", "series" }, dialog, filed));
        showDialog(dialog, box);
        field.requestFocus();
    }

    private LinearLayout dialogBox(String title) {
        LinearLayout box = Ui.column(a);
        box.setBackground(Ui.panel(a));
        box.setPadding(Ui.dp(a, 24), Ui.dp(a, 20), Ui.dp(a, 24), Ui.dp(a, 20));
        TextView heading = Ui.display(a, 22);
        heading.setText(title);
        box.addView(heading);
        return box;
    }

    private void showDialog(Dialog dialog, LinearLayout box) {
        dialog.setContentView(box, new ViewGroup.LayoutParams(Ui.dp(a, 640), -2));
        dialog.show();
    }

    /** Offers start times back through the channel's archive; Screens$19 plays the one picked. */
    void catchup(XtreamClient.Item item) {
        if (item == null) return;
        if (item.archiveDays <= 0) {
            a.notice("This channel keeps no catch-up recordings.");
            return;
        }
        List minutes = new ArrayList(), labels = new ArrayList();
        int[] steps = { 15, 30, 60, 120, 180, 360, 720 };
        for (int step : steps) minutes.add(step);
        for (int day = 1; day <= item.archiveDays; day++) minutes.add(day * 1440);
        for (Object each : minutes) labels.add("Start " + ago((Integer) each));
        Dialog dialog = new Dialog(a);
        listDialog(dialog, "Catch-up · " + item.name, labels).setOnItemClickListener(
                new Screens$19(this, dialog, minutes, item, System.currentTimeMillis()));
    }

    /** A dialog with a title over a list of labels (Screens$18); the list is returned for its clicks. */
    private ListView listDialog(Dialog dialog, String title, List labels) {
        LinearLayout box = dialogBox(title);
        ListView list = Ui.list(a);
        list.setAdapter(new Screens$18(this, labels));
        box.addView(list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(a, 360)));
        showDialog(dialog, box);
        list.requestFocus();
        return list;
    }

    /** After a catch-up failed: another start time. */
    void choose(XtreamClient.Item item) {
        catchup(item);
    }

    /**
     * The channel's programme guide, from the programs given or else those the guide holds; a
     * past programme inside the archive plays from its start, and the last row offers start times.
     */
    void guide(final XtreamClient.Item item, List<XtreamClient.Program> programs) {
        if (item == null) return;
        final List<XtreamClient.Program> list = programs != null ? programs : a.guide.known(item);
        final long now = System.currentTimeMillis() / 1000L;
        DateFormat clock = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        List labels = new ArrayList();
        for (XtreamClient.Program p : list)
            labels.add(Guide.clock(clock, p.start) + "   " + p.title
                    + (p.airingAt(now) ? "   · on now" : archived(item, p, now) ? "   · catch-up" : ""));
        if (item.archiveDays > 0) labels.add("Choose a start time…");
        if (labels.isEmpty()) labels.add("No guide for this channel yet.");
        final Dialog dialog = new Dialog(a);
        listDialog(dialog, "Guide · " + item.name, labels).setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                if (i >= list.size()) {
                    dialog.dismiss();
                    catchup(item);
                } else if (archived(item, list.get(i), now)) {
                    dialog.dismiss();
                    a.playCatchup(item, list.get(i).start, list.get(i).title);
                }
            }
        });
        if (programs == null) a.guide.want(item, new Runnable() {
            public void run() {
                if (!dialog.isShowing()) return;
                dialog.dismiss();
                guide(item, a.guide.known(item));
            }
        }, false);
    }

    /** A programme that has started, within the channel's archive days. */
    private static boolean archived(XtreamClient.Item item, XtreamClient.Program p, long now) {
        return p.start < now && p.start > now - item.archiveDays * 86400L;
    }

    // --- Parental lock ---------------------------------------------------------------

    /** Opens adult lists: at once without a PIN, or after the PIN. */
    void unlockAdult(Runnable after) {
        if (new Parental(a).hasPin())
            checkPin("Open adult lists", "Enter the parental PIN.", new Screens$34(this, after));
        else new Screens$33(this, after).run();
    }

    void checkPin(String title, String text, Runnable right) {
        pinPad(title, text, true, new Screens$35(this, new Parental(a), right, new int[1]));
    }

    void createPin(Runnable done) {
        pinPad("Choose a parental PIN", "Pick 4 digits. Adult lists will need them.", false,
                new Screens$32(this, done));
    }

    /** Four dots and a keypad; four digits go to the answer through Screens$27. */
    void pinPad(String title, String text, boolean forgot, PinAnswer answer) {
        pinTyped.setLength(0);
        Dialog[] holder = { new Dialog(a) };
        LinearLayout box = dialogBox(title);
        TextView line = Ui.text(a, 15, 0xFFB4C3DC, false);
        line.setText(text);
        box.addView(line, Ui.fill(a, 8));
        TextView dots = Ui.display(a, 26);
        dots.setGravity(Gravity.CENTER);
        box.addView(dots, Ui.fill(a, 12));
        TextView note = Ui.line(a, 14, 0xFFFF7A7A, false);
        box.addView(note, Ui.fill(a, 6));
        Runnable redraw = new Screens$26(this, dots);
        redraw.run();
        Runnable submit = new Screens$27(this, note, redraw, answer, holder);
        String[] keys = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "Delete", "0", "OK" };
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) box.addView(row = Ui.row(a), Ui.fill(a, 6));
            Button key = Ui.button(a, keys[i]);
            key.setOnClickListener("Delete".equals(keys[i]) ? new Screens$28(this, note, redraw)
                    : "OK".equals(keys[i]) ? new Screens$30(this, submit)
                    : new Screens$29(this, keys[i], note, redraw, submit));
            row.addView(key, Ui.weighted(1));
        }
        if (forgot) {
            Button lost = Ui.button(a, "Forgot PIN");
            lost.setOnClickListener(new Screens$31(this, holder));
            box.addView(lost, Ui.fill(a, 12));
        }
        holder[0].setContentView(box, new ViewGroup.LayoutParams(Ui.dp(a, 420), -2));
        holder[0].show();
        box.getChildAt(4).requestFocus();
    }

    /** Clears the PIN once the account password is typed (Screens$36). */
    void forgotPin() {
        Dialog dialog = new Dialog(a);
        LinearLayout box = dialogBox("Forgot PIN");
        TextView line = Ui.text(a, 15, 0xFFB4C3DC, false);
        line.setText("Type this TV's service password to remove the PIN.");
        box.addView(line, Ui.fill(a, 8));
        EditText word = Ui.field(a, "Password");
        box.addView(word, Ui.fill(a, 10));
        TextView note = Ui.line(a, 14, 0xFFFF7A7A, false);
        box.addView(note, Ui.fill(a, 6));
        Button confirm = Ui.primaryButton(a, "Remove PIN", 5);
        confirm.setOnClickListener(new Screens$36(this, word, note, dialog));
        box.addView(confirm, Ui.fill(a, 10));
        showDialog(dialog, box);
        word.requestFocus();
    }

    // --- Settings ---------------------------------------------------------------------

    void settings() {
        redrawSettings(null);
    }

    /** Status lines, then the buttons for the service, the lists and the parental lock. */
    void redrawSettings(String notice) {
        unpairArmed = false;
        LinearLayout page = Ui.column(a);
        page.setPadding(Ui.dp(a, 24), Ui.dp(a, 8), Ui.dp(a, 24), 0);
        statusBox = Ui.column(a);
        page.addView(statusBox);

        LinearLayout service = Ui.row(a);
        Button check = Ui.button(a, "Check in now");
        check.setOnClickListener(new Screens$21(this));
        service.addView(check);
        Button reload = Ui.button(a, "Reload lists");
        reload.setOnClickListener(new Screens$22(this));
        service.addView(reload, Ui.wrap(a, 10, 0));
        Button signIn = Ui.button(a, "Sign in with a username");
        signIn.setOnClickListener(new Screens$24(this));
        service.addView(signIn, Ui.wrap(a, 10, 0));
        boolean typed = a.session.usingManual();
        Button unpair = Ui.button(a, typed ? "Sign out" : "Unpair");
        unpair.setOnClickListener(new Screens$25(this, unpair, typed));
        service.addView(unpair, Ui.wrap(a, 10, 0));
        page.addView(service, Ui.fill(a, 18));

        LinearLayout lists = Ui.row(a);
        Button sort = Ui.button(a, "Order: " + ORDERS[order()]);
        sort.setOnClickListener(new Screens$23(this, sort));
        lists.addView(sort);
        SharedPreferences view = a.getSharedPreferences("c9_view", 0);
        Button feeds = Ui.button(a, allFeeds(a) ? "Feeds: every feed" : "Feeds: one row a channel");
        feeds.setOnClickListener(new Screens$20(this, view, "all_feeds", feeds, "Feeds: every feed",
                "Feeds: one row a channel", "Every feed of a channel gets its own row.",
                "The feeds of a channel share one row."));
        lists.addView(feeds, Ui.wrap(a, 10, 0));
        page.addView(lists, Ui.fill(a, 10));

        Parental parental = new Parental(a);
        boolean pin = parental.hasPin();
        LinearLayout lock = Ui.row(a);
        Button adult = Ui.button(a, parental.hidden() ? "Show adult lists" : "Hide adult lists");
        adult.setOnClickListener(new Screens$37(this, parental, pin));
        lock.addView(adult);
        Button change = Ui.button(a, pin ? "Change PIN" : "Add a PIN");
        change.setOnClickListener(new Screens$38(this, pin));
        lock.addView(change, Ui.wrap(a, 10, 0));
        if (pin) {
            Button remove = Ui.button(a, "Remove PIN");
            remove.setOnClickListener(new Screens$39(this, parental));
            lock.addView(remove, Ui.wrap(a, 10, 0));
        }
        page.addView(lock, Ui.fill(a, 10));
        put(page, null);
        refreshStatus();
        check.requestFocus();
        if (notice != null) a.notice(notice);
    }

    /** Redraws the status lines of home or settings after a check-in. */
    void refreshStatus() {
        if (part instanceof HomeScreen) {
            ((HomeScreen) part).refreshAlert();
            return;
        }
        if (statusBox == null || !MainActivity.SETTINGS.equals(a.screen)) return;
        statusBox.removeAllViews();
        status("This TV", a.pairingLine(), a.pairingColor());
        status("Cloud9 service", a.serviceLine(), a.serviceColor());
        status("TV provider", a.providerLine() + a.streamsNote(), a.providerColor());
        status("Title details", a.lookupLine(), a.lookupColor());
        status("Support", DeviceLabels.supportLine("", DeviceLabels.macAddress(), "1.0.18"), 0xFF8497B8);
    }

    private void status(String name, String value, int color) {
        LinearLayout row = Ui.row(a);
        row.addView(Ui.label(a, name, 0xFF8497B8), new LinearLayout.LayoutParams(Ui.dp(a, 160), LayoutParams.WRAP_CONTENT));
        row.addView(Ui.line(a, 16, color, false), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        ((TextView) row.getChildAt(1)).setText(value);
        statusBox.addView(row, Ui.fill(a, 8));
    }
}
