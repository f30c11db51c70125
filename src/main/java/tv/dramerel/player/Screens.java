/*
 * Fills MainActivity's body with one screen at a time: pairing, sign-in, home, the live browser,
 * movies and series (TitleGrid), sports, settings and messages. It also owns the dialogs for
 * search, catch-up, the programme guide and the parental PIN. Its listeners stand as the Screens$N
 * classes beside it; the live browser's fields are read by them directly.
 */
package tv.dramerel.player;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.InputType;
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
import tv.cloud9.core.SportsGuide;
import tv.cloud9.core.TitleVersions;
import tv.cloud9.core.XtreamClient;

/**
 * Keeps exactly one screen in MainActivity's body through put, which records the shown part and
 * clears the per-screen state. The live browser is built inline and sets this object as the part.
 * Home, title grids and sports are their own objects held in part. Redraws, back presses and
 * player returns are routed by checking which of these part holds, with an open title page taking
 * precedence over all of them.
 */
final class Screens {
    /** Names of the list orders kept as "order" in c9_view: 0 provider order, 1 A to Z, 2 Z to A. */
    static final String[] ORDERS = { "Provider order", "A to Z", "Z to A" };
    // the live browser's own pseudo category id, beside TitleGrid's favorites and adult rows
    static final String SPORTS = "\0sports", FAVORITES = TitleGrid.Categories.FAVORITES,
            ADULT = TitleGrid.Categories.ADULT;

    /**
     * Callback for pinPad: it receives the typed digits together with the dialog and its note
     * line, so the answer can close the dialog or write an error under the dots.
     */
    interface PinAnswer {
        void entered(String pin, Dialog dialog, TextView note);
    }

    /** The same activity under both names that the listeners use. */
    final MainActivity app;
    /**
     * The part on show: a HomeScreen, TitleGrid or SportsScreen, this for the live browser, or
     * null for messages, pairing, sign-in and settings.
     */
    Object part;
    /**
     * Built lazily by openTitle and set back to null by put, so each newly shown screen gets a
     * fresh Detail the first time a title is opened on it.
     */
    Detail titlePage;
    /**
     * Raw map that TitleVersions.label reads for every item; setVersions replaces it as a whole
     * rather than merging into it.
     */
    Map versions = new HashMap();
    /**
     * One of "live", "movie" or "series", set by browser before any loading starts, so kindName
     * and openBrowser see the target kind even while the list is still loading.
     */
    String kind = "";

    /**
     * code holds the letters typed on the pairing keypad and pinTyped the digits on the PIN pad;
     * each is emptied when its screen or dialog is opened.
     */
    final StringBuilder code = new StringBuilder(), pinTyped = new StringBuilder();
    /**
     * Reassigned each time pairing() builds its screen; showCode and pair write into these two
     * views.
     */
    TextView codeView, pairingNote;
    /**
     * pairingBusy is set by pair and cleared by workFailed or a new pairing screen; unpairArmed is
     * cleared on every settings redraw.
     */
    boolean pairingBusy, unpairArmed;
    /**
     * Not cleared by put, so refreshStatus also checks that the settings screen is current before
     * it writes into this box.
     */
    private LinearLayout statusBox;

    // The live browser.
    final List<String> categoryIds = new ArrayList<>();
    /**
     * Index-aligned with the rows of itemRows: Rows.getView reads each channel's star from it, and
     * playDetail hands it to the player as the play list.
     */
    List<XtreamClient.Item> shown = new ArrayList<>();
    /**
     * Both adapters are created by buildLive; categoryRows.rows stays parallel to categoryIds, and
     * fillCategories rebuilds the two together.
     */
    Rows categoryRows, itemRows;
    ListView categoryList, itemList;
    private TextView categoriesHeader, itemsHeader, empty, detailName, detailFacts;
    /**
     * Set only after put in buildLive, because put nulls it; it stays null while any other screen
     * is on show.
     */
    TextView detailNote;
    private Button playButton, favoriteButton, catchupButton, feedsButton;
    private View previewSlot;
    /**
     * The channel shown in the right column; null when the list is empty and after any put.
     */
    XtreamClient.Item detail;
    /**
     * Maps the id of a collapsed channel's first feed to its group, for groups with more than one
     * feed only; it is cleared and refilled by every showItems.
     */
    final Map<String, ChannelFeeds.Group> groupOf = new HashMap<>();
    /**
     * The group whose feeds fill the channel column, or null for categories and search results.
     * While it is set, showItems skips sorting, market order and feed collapsing.
     */
    ChannelFeeds.Group feedsView;
    /**
     * The delayed category open posted by settleOn; settleNow runs it early and cancelSettle drops
     * it.
     */
    Runnable pendingCategory;
    /**
     * Created by buildLive; onBack, runSearch and openSearch read it only while the live browser
     * is the part.
     */
    SearchBox search;

    /**
     * No view is built here; one of the screen methods has to run before the live-browser fields
     * hold anything.
     */
    Screens(MainActivity activity) {
        app = activity;
    }

    // --- Shared parts ---------------------------------------------------------------

    /** Puts the view in the body in place of whatever was there. */
    private void put(View view, Object shownPart) {
        // A pending category open is dropped first; otherwise it would still fire after its lists
        // have left the body.
        cancelSettle();
        // The preview slot is detached on every screen change; buildLive attaches its own slot
        // again after this put.
        app.setPreviewSlot(null);
        // The body keeps a single child, so the previous screen's views are discarded along with
        // it.
        app.body.removeAllViews();
        app.body.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Recorded after the views are swapped, so showing() and the routing methods see the new
        // part from here on.
        part = shownPart;
        // The title page and the live-browser details belong to the screen being replaced, so they
        // are reset here.
        titlePage = null;
        detail = null;
        detailNote = null;
        feedsView = null;
    }

    /**
     * Column used by the full-screen messages, pairing and sign-in, with its children centered.
     */
    private LinearLayout centered() {
        LinearLayout box = Ui.column(app);
        box.setGravity(Gravity.CENTER);
        box.setPadding(Ui.dp(app, 48), Ui.dp(app, 24), Ui.dp(app, 48), Ui.dp(app, 24));
        return box;
    }

    /**
     * Adds one centered line to box and returns it, so callers can change the text later, as
     * pairing does with codeView and pairingNote.
     */
    private TextView words(LinearLayout box, String text, float size, int color) {
        TextView view = Ui.text(app, size, color, size > 20);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        box.addView(view, Ui.wrap(app, 0, 12));
        return view;
    }

    /**
     * Full-screen message with part set to null; a button and its action are added only when
     * buttonText is given.
     */
    void message(String title, String text, String buttonText, Runnable action) {
        LinearLayout box = centered();
        words(box, title, 28, 0xFFF4F8FF);
        words(box, text, 16, 0xFFB4C3DC);
        put(box, null);
        // With no button text the message stands alone and keeps no focused control.
        if (buttonText == null) return;
        Button button = Ui.primaryButton(app, buttonText, 5);
        // The button is added after put, but into the same box, so it appears on the screen that
        // is already showing.
        button.setOnClickListener(new Screens$1(this, action));
        box.addView(button, Ui.wrap(app, 0, 24));
        button.requestFocus();
    }

    /** A spinner and a line; returned so a follow-up can tell whether it is still on show. */
    View busy(String text) {
        // The returned box is the view that put places in the body.
        LinearLayout box = centered();
        box.addView(Ui.spinner(app));
        words(box, text, 16, 0xFFB4C3DC);
        put(box, null);
        return box;
    }

    /** For example 1 gives "1 channel" and 1234 gives "1,234 channels". */
    static String count(int n, String one, String many) {
        // Locale.US keeps the comma grouping whatever the device language; 0 takes the plural form
        // and gives "0 channels".
        return String.format(Locale.US, "%,d %s", n, n == 1 ? one : many);
    }

    /** 7080 seconds gives "1 h 58 min"; 0 gives "". */
    static String length(long seconds) {
        // Seconds are cut to whole minutes first: 59 gives "", 3600 gives "1 h" with no minute
        // part, and 3690 gives "1 h 1 min".
        long minutes = seconds / 60;
        if (minutes <= 0) return "";
        return minutes < 60 ? minutes + " min"
                : minutes / 60 + " h" + (minutes % 60 == 0 ? "" : " " + minutes % 60 + " min");
    }

    /** 30 gives "30 minutes ago", 120 "2 hours ago", 2880 "2 days ago". */
    static String ago(int minutes) {
        // Every unit truncates: 90 minutes gives "1 hour ago", 1439 gives "23 hours ago" and 1440
        // gives "1 day ago".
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
        // Read from c9_view each time it is called, defaulting to one row per channel; the
        // settings button writes the same key.
        return activity.getSharedPreferences("c9_view", Context.MODE_PRIVATE).getBoolean("all_feeds", false);
    }

    static String facts(XtreamClient.Item item, XtreamClient.Info info) {
        return facts(item, info, true);
    }

    /** Year, genre, running time and, when asked, the rating as text, joined by dots. */
    static String facts(XtreamClient.Item item, XtreamClient.Info info, boolean withRating) {
        // Parts that are missing are skipped rather than left blank: genre "Drama", 5400 seconds
        // and rating "7.1" give "Drama   ·   1 h 30 min   ·   ★ 7.1".
        List<String> parts = new ArrayList<>();
        if (info != null && !info.year.isEmpty()) parts.add(info.year);
        if (info != null && !info.genre.isEmpty()) parts.add(info.genre);
        String time = length(info != null ? info.seconds : 0);
        if (!time.isEmpty()) parts.add(time);
        // The rating from info is preferred; when info is null or its rating is empty, the item's
        // own rating is used.
        String score = info != null && !info.rating.isEmpty() ? info.rating : item.rating;
        if (withRating && !score.isEmpty()) parts.add("★ " + score);
        return TextUtils.join("   ·   ", parts);
    }

    String kindName() {
        // Any kind other than "live" or "movie", including the empty initial value, is named
        // "Series".
        return "live".equals(kind) ? "Live TV" : "movie".equals(kind) ? "Movies" : "Series";
    }

    int order() {
        // Index into ORDERS, defaulting to 0 (provider order); showItems sorts only when it is
        // non-zero.
        return app.getSharedPreferences("c9_view", Context.MODE_PRIVATE).getInt("order", 0);
    }

    void setVersions(Map versions) {
        this.versions = versions;
    }

    String versionOf(XtreamClient.Item item) {
        return TitleVersions.label(item, versions);
    }

    /** Whether the part is the one on show, with no title page over it. */
    boolean showing(Object shownPart) {
        // Compared by identity, so only the very object put recorded counts; an open title page
        // hides the part beneath it.
        return shownPart == part && (titlePage == null || !titlePage.isOpen());
    }

    void workFailed() {
        // Clears the pairing guard so the Pair button works again after a failed background job.
        pairingBusy = false;
    }

    // --- Pairing and sign-in -----------------------------------------------------------

    void pairing() {
        // Each visit starts with an empty code and no pairing in progress.
        code.setLength(0);
        pairingBusy = false;
        LinearLayout box = centered();
        words(box, "Pair this TV with Cloud9", 28, 0xFFF4F8FF);
        words(box, "Enter the pairing code from your Cloud9 welcome email.", 16, 0xFFB4C3DC);
        codeView = words(box, "", 34, 0xFFF4F8FF);
        pairingNote = words(box, "", 15, 0xFFFFC857);
        // 36 keys in all; a new row starts every 12 keys, which gives three rows.
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        LinearLayout keys = null;
        for (int i = 0; i < letters.length(); i++) {
            // keys is null until the first pass opens a row; each later multiple of 12 replaces it
            // with the next row.
            if (i % 12 == 0) box.addView(keys = Ui.row(app), Ui.wrap(app, 0, 6));
            Button key = Ui.button(app, String.valueOf(letters.charAt(i)));
            key.setOnClickListener(new Screens$3(this, letters.charAt(i)));
            keys.addView(key, Ui.wrap(app, 6, 0));
        }
        LinearLayout actions = Ui.row(app);
        Button delete = Ui.button(app, "Delete");
        delete.setOnClickListener(new Screens$4(this));
        actions.addView(delete);
        Button pair = Ui.primaryButton(app, "Pair", 5);
        pair.setOnClickListener(new Screens$5(this));
        actions.addView(pair, Ui.wrap(app, 12, 0));
        Button signIn = Ui.button(app, "Sign in with a username instead");
        signIn.setOnClickListener(new Screens$2(this));
        actions.addView(signIn, Ui.wrap(app, 12, 0));
        box.addView(actions, Ui.wrap(app, 0, 18));
        put(box, null);
        showCode();
        // Runs after showCode, which empties pairingNote, so the revoked-device line is the one
        // that stays on screen.
        if (app.session.state == DeviceClient.State.REVOKED) pairingNote.setText(app.pairingLine());
        // After the loop keys holds the last of the three rows, so focus starts on that row's
        // first key.
        keys.getChildAt(0).requestFocus();
    }

    void showCode() {
        // The dashes stand in for the code until the first key is pressed; any change also wipes
        // the old note.
        codeView.setText(code.length() == 0 ? "- - - - - -" : code);
        pairingNote.setText("");
    }

    /** Pairs with the typed code on the worker; Screens$10 shows the outcome. */
    void pair() {
        // A second press while a pairing runs does nothing; the guard is lifted by workFailed or
        // when the pairing screen is redrawn.
        if (pairingBusy) return;
        if (code.length() == 0) {
            pairingNote.setText("Type the code first.");
            return;
        }
        pairingBusy = true;
        pairingNote.setText("Pairing…");
        // The code is copied before the job starts, so keys pressed during the job do not change
        // what is sent.
        final String typed = code.toString();
        // One-slot array written by the job and read by the follow-up; it stays null when pairing
        // succeeded.
        final String[] failure = new String[1];
        app.work(new Runnable() {
            public void run() {
                DeviceClient.State state = app.session.client.pair(typed);
                // The device is checked after pair returns; on success check-in follows and no
                // failure text is set.
                if (app.session.client.isPaired()) {
                    app.session.checkIn();
                    return;
                }
                // On failure the session is restored, and an UNPAIRED state means the code was
                // refused; any other state takes its text from noLoginReason.
                app.session.restore();
                failure[0] = state == DeviceClient.State.UNPAIRED
                        ? "That code wasn't accepted. Check it and try again." : app.noLoginReason();
            }
        }, new Screens$10(this, failure));
    }

    void signIn() {
        LinearLayout box = centered();
        words(box, "Sign in to your TV service", 28, 0xFFF4F8FF);
        words(box, "Use the username and password from your welcome email.", 16, 0xFFB4C3DC);
        final EditText user = Ui.field(app, "Username");
        final EditText pass = Ui.field(app, "Password");
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        box.addView(user, new LinearLayout.LayoutParams(Ui.dp(app, 420), LayoutParams.WRAP_CONTENT));
        box.addView(pass, new LinearLayout.LayoutParams(Ui.dp(app, 420), LayoutParams.WRAP_CONTENT));
        LinearLayout actions = Ui.row(app);
        Button showPassword = Ui.button(app, "Show password");
        showPassword.setOnClickListener(new Screens$6(this, pass, showPassword));
        actions.addView(showPassword);
        final TextView note = words(box, "", 15, 0xFFFFC857);
        // One-slot array so the toggle listener can flip the choice the Sign in button reads
        // later; it starts on the first service.
        final boolean[] freedom = { true };
        final Button server = Ui.button(app, "Service: Freedom");
        server.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                freedom[0] = !freedom[0];
                server.setText(freedom[0] ? "Service: Freedom" : "Service: Classic");
            }
        });
        actions.addView(server, Ui.wrap(app, 12, 0));
        Button go = Ui.primaryButton(app, "Sign in", 5);
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String name = user.getText().toString(), password = pass.getText().toString();
                // The username is checked after trimming but the password is not, so a password
                // made only of spaces still goes through.
                if (name.trim().isEmpty() || password.isEmpty()) {
                    note.setText("Enter both the username and the password.");
                    return;
                }
                note.setText("Signing in…");
                // Written by the sign-in job and read by the follow-up that app.work runs after
                // it.
                final boolean[] done = new boolean[1];
                app.work(new Runnable() {
                    public void run() { done[0] = app.session.signIn(name, password, freedom[0]); }
                }, new Runnable() {
                    public void run() {
                        // Success moves to home; otherwise the provider state decides between a
                        // refused login and an unreachable provider.
                        if (done[0]) app.show(MainActivity.HOME);
                        else note.setText(app.session.provider == Session.Provider.REJECTED
                                ? "The TV provider refused that username or password."
                                : "The TV provider couldn't be reached. Try again.");
                    }
                });
            }
        });
        actions.addView(go, Ui.wrap(app, 12, 0));
        box.addView(actions, Ui.wrap(app, 0, 18));
        put(box, null);
        user.requestFocus();
    }

    // --- Home and sports ---------------------------------------------------------------

    /** Without a login there is nothing to load: says why, with a check-in to try again. */
    private boolean noLogin(Runnable again) {
        // With a login there is nothing to report, and the caller goes on to load.
        if (app.session.hasLogin()) return false;
        String why = app.noLoginReason();
        // When noLoginReason gives null, the provider line followed by a full stop is shown
        // instead.
        message("No TV service on this device", why != null ? why : app.providerLine() + ".",
                "Check in again", again);
        return true;
    }

    void home() {
        // The retry runnable is handed to noLogin, which puts it on the message's check-in button.
        if (noLogin(new Screens$11(this))) return;
        // All three lists already loaded means home is built at once from the cache, with no
        // spinner.
        if (homeLoaded()) {
            buildHome(true);
            return;
        }
        // The spinner view is passed on to the follow-up together with the loader.
        View waiting = busy("Loading your channels, movies and series…");
        app.work(new Screens$12(this), new Screens$13(this, waiting));
    }

    boolean homeLoaded() {
        return app.session.loaded("live") && app.session.loaded("movie") && app.session.loaded("series");
    }

    /** Lists that were only just loaded are also searched for their production origins. */
    void buildHome(boolean cached) {
        HomeScreen home = new HomeScreen(app, this);
        put(home.build(), home);
        home.focusFirst();
        // Origins are looked up only for lists loaded just now, not on cached rebuilds.
        if (!cached) home.discoverOrigins();
    }

    void sports() {
        if (noLogin(new Screens$40(this))) return;
        // Shared by the loader and the follow-up: the first fills it, the second reads the
        // sections out of it.
        List<List<SportsGuide.Section>> built = new ArrayList<>();
        busy("Loading Sports…");
        app.work(new Screens$41(this, built), new Screens$42(this, built));
    }

    void buildSports(List<SportsGuide.Section> sections) {
        // An account with no sports lists gets a message whose button leads to Live TV instead of
        // an empty screen.
        if (sections.isEmpty()) {
            message("No sports lists", "Nothing in this account's live channels is filed as sports.",
                    "Open Live TV", new Screens$43(this));
            return;
        }
        SportsScreen sports = new SportsScreen(app, this, sections);
        put(sports.build(), sports);
        sports.focusFirst();
    }

    // --- Browsers ----------------------------------------------------------------------

    void browser(String target) {
        // Set before the login check so kindName and openBrowser see the target kind even when
        // loading has to happen first.
        kind = target;
        if (noLogin(new Screens$44(this))) return;
        // A list already in the session opens at once; otherwise a spinner shows while the job
        // loads it.
        if (app.session.loaded(target)) {
            openBrowser();
            return;
        }
        // Filled by the loading job and read by the follow-up.
        boolean[] loaded = new boolean[1];
        busy("Loading " + kindName() + "…");
        app.work(new Screens$45(this, loaded, target), new Screens$46(this, target, loaded));
    }

    void openBrowser() {
        // Live TV uses the three-column browser here; movies and series use a TitleGrid.
        if ("live".equals(kind)) {
            buildLive();
            return;
        }
        TitleGrid grid = new TitleGrid(app, this, kind);
        put(grid.build(), grid);
        grid.focusFirst();
    }

    void openTitle(XtreamClient.Item item) {
        // One Detail is reused across opens until the next put resets it.
        if (titlePage == null) titlePage = new Detail(app, this);
        titlePage.open(item);
    }

    /** A title page closed; a changed favorite redraws the part under it. */
    void titleClosed(boolean changed) {
        if (changed) favoritesChanged();
    }

    void favoritesChanged() {
        // Each part redraws its own favorites; in the live browser the stars, the favorites count
        // and the open channel's button are refreshed.
        if (part instanceof HomeScreen) ((HomeScreen) part).favoritesChanged();
        else if (part instanceof TitleGrid) ((TitleGrid) part).favoritesChanged();
        else if (part == this) {
            itemRows.notifyDataSetChanged();
            // false keeps the open category as it is and only refreshes the rows with their new
            // favorite count.
            fillCategories(false);
            if (detail != null) showDetail(detail);
        }
    }

    void playerChanged() {
        // Only the live browser's open channel depends on the player, through its Watch or Full
        // screen label.
        if (part == this && detail != null) showDetail(detail);
    }

    void afterPlayer() {
        // An open title page takes the return from the player first, before the part beneath it.
        if (titlePage != null && titlePage.isOpen()) titlePage.afterPlayer();
        else if (part instanceof HomeScreen) ((HomeScreen) part).afterPlayer();
        else if (part instanceof TitleGrid) ((TitleGrid) part).afterPlayer();
        else if (part instanceof SportsScreen) ((SportsScreen) part).afterPlayer();
        else if (part == this) {
            // Focus returns to the channel list, or to the categories when the channel column is
            // empty.
            itemRows.notifyDataSetChanged();
            (shown.isEmpty() ? categoryList : itemList).requestFocus();
        }
    }

    /** Back within the screen; false when nothing here used it. */
    boolean onBack() {
        // Back is used up in this order: title page, sub-screen, feeds view, search text, focus
        // back to the categories; only then does it reach the activity.
        if (titlePage != null && titlePage.isOpen()) {
            titlePage.close();
            return true;
        }
        if (part instanceof TitleGrid) return ((TitleGrid) part).onBack();
        if (part instanceof SportsScreen) return ((SportsScreen) part).onBack();
        if (part != this) return false;
        // A pending category open is run first, so the steps below act on the category the
        // selection rests on.
        settleNow();
        if (feedsView != null) {
            // Leaving the feeds view reopens the current category, grouped again.
            feedsView = null;
            openCategory(categoryRows.current);
            itemList.requestFocus();
            return true;
        }
        if (!search.query().isEmpty()) {
            search.clear();
            return true;
        }
        View focused = app.getCurrentFocus();
        // From any control other than the category list, back moves focus there before leaving the
        // screen.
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
            // Math.min keeps the reopened row inside the list when the adult row has just been
            // removed.
            openCategory(Math.min(categoryRows.current, categoryIds.size() - 1));
        } else if (MainActivity.SETTINGS.equals(app.screen)) redrawSettings(null);
    }

    // --- The live browser ----------------------------------------------------------------

    /** Categories on the left, channels in the middle, and the chosen channel with its preview. */
    private void buildLive() {
        // Three columns weighted 24, 40 and 36: categories, channels, and the chosen channel with
        // its preview and buttons.
        LinearLayout both = Ui.row(app);
        both.setGravity(Gravity.TOP);
        LinearLayout side = Ui.column(app);
        side.addView(categoriesHeader = Ui.label(app, "Categories", 0xFF8497B8));
        categoryList = Ui.list(app);
        categoryRows = new Rows(false);
        categoryList.setAdapter(categoryRows);
        side.addView(categoryList, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        both.addView(side, Ui.weighted(24));
        Ui.divider(app, both, 14);

        LinearLayout middle = Ui.column(app);
        middle.addView(itemsHeader = Ui.label(app, "", 0xFF8497B8));
        // The frame stacks the empty-list text over the channel list, and showItems shows one or
        // the other.
        FrameLayout pane = new FrameLayout(app);
        itemList = Ui.list(app);
        itemRows = new Rows(true);
        itemList.setAdapter(itemRows);
        pane.addView(itemList);
        empty = Ui.text(app, 16, 0xFFB4C3DC, false);
        empty.setGravity(Gravity.CENTER);
        pane.addView(empty);
        middle.addView(pane, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        both.addView(middle, Ui.weighted(40));
        Ui.divider(app, both, 14);

        LinearLayout right = Ui.column(app);
        previewSlot = new View(app);
        previewSlot.setBackground(Ui.well(app));
        // Fixed-height well that setPreviewSlot hands to the player for the preview beside the
        // list.
        right.addView(previewSlot, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(app, 190)));
        right.addView(detailName = Ui.line(app, 18, 0xFFF4F8FF, true), Ui.fill(app, 10));
        right.addView(detailFacts = Ui.line(app, 14, 0xFF4DB2FF, false), Ui.fill(app, 4));
        TextView note = Ui.text(app, 14, 0xFFB4C3DC, false);
        right.addView(note, Ui.fill(app, 8));
        LinearLayout tools = Ui.row(app);
        playButton = Ui.primaryButton(app, "Watch", 1);
        playButton.setOnClickListener(new Screens$47(this));
        tools.addView(playButton);
        favoriteButton = Ui.action(app, "Add Favorite", 21);
        favoriteButton.setOnClickListener(new Screens$48(this));
        tools.addView(favoriteButton, Ui.wrap(app, 8, 0));
        right.addView(tools, Ui.fill(app, 10));
        LinearLayout more = Ui.row(app);
        catchupButton = Ui.action(app, "Catch-up", 20);
        catchupButton.setOnClickListener(new Screens$50(this));
        more.addView(catchupButton);
        Button guideButton = Ui.action(app, "Guide", 7);
        guideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { if (detail != null) guide(detail, null); }
        });
        more.addView(guideButton, Ui.wrap(app, 8, 0));
        feedsButton = Ui.action(app, "Feeds", 19);
        feedsButton.setOnClickListener(new Screens$52(this));
        more.addView(feedsButton, Ui.wrap(app, 8, 0));
        Button find = Ui.action(app, "Search", 6);
        find.setOnClickListener(new Screens$49(this));
        more.addView(find, Ui.wrap(app, 8, 0));
        right.addView(more, Ui.fill(app, 8));
        both.addView(right, Ui.weighted(36));

        // Generated ids are needed for the focus links: right from categories goes to channels,
        // left comes back, and right from channels reaches Watch.
        categoryList.setId(View.generateViewId());
        itemList.setId(View.generateViewId());
        categoryList.setNextFocusRightId(itemList.getId());
        itemList.setNextFocusLeftId(categoryList.getId());
        playButton.setId(View.generateViewId());
        itemList.setNextFocusRightId(playButton.getId());
        // Each list keeps its place with its own Place object, which is also passed to its
        // selection listener.
        Ui.Place categoryPlace = new Screens$54(this), itemPlace = new Screens$55(this);
        Ui.keepPlace(categoryList, categoryPlace);
        Ui.keepPlace(itemList, itemPlace);
        categoryList.setOnItemSelectedListener(new Screens$56(this, categoryPlace));
        categoryList.setOnItemClickListener(new Screens$57(this, itemList));
        itemList.setOnItemSelectedListener(new Screens$58(this, itemPlace));
        itemList.setOnItemClickListener(new Screens$59(this));

        // The search box gets its scope labels here and is placed below the channel list through
        // that list's id.
        search = new SearchBox(app, "All Live TV", "This category", new Screens$53(this));
        search.setBelow(itemList.getId());
        // put comes first because it clears the preview slot and detailNote; both are set again
        // right after it.
        put(both, this);
        app.setPreviewSlot(previewSlot);
        detailNote = note;
        // true picks and opens a starting row, filling the channel column before focus lands on
        // the categories.
        fillCategories(true);
        categoryList.requestFocus();
    }

    /** Rebuilds categoryIds and the rows together; open also picks and opens a starting row. */
    void fillCategories(boolean open) {
        // categoryIds and rows are built in step, so a row index is also an index into
        // categoryIds.
        List<String[]> rows = new ArrayList<>();
        categoryIds.clear();
        // Favorites is always at index 0, followed by the provider's categories, the sports row
        // and finally the adult row when it applies.
        categoryIds.add(FAVORITES);
        int favoriteCount = favorites().size();
        rows.add(new String[] { "★  Favorites", String.valueOf(favoriteCount) });
        for (XtreamClient.Category category : app.session.categories("live")) {
            categoryIds.add(category.id);
            rows.add(new String[] { category.name,
                    String.valueOf(app.session.itemsIn("live", category.id).size()) });
        }
        categoryIds.add(SPORTS);
        rows.add(new String[] { "Sports guide", "" });
        Parental parental = new Parental(app);
        // The adult row appears only when live lists hold adult items, they are not hidden, and a
        // PIN is set.
        if (app.session.hasAdult("live") && !parental.hidden() && parental.hasPin()) {
            categoryIds.add(ADULT);
            // Its text follows the lock: a row for locking again when open, or a locked row marked
            // PIN.
            rows.add(app.session.adultUnlocked() ? new String[] { "Lock adult lists", "" }
                    : new String[] { "Adult lists (locked)", "PIN" });
        }
        categoryRows.set(rows);
        categoriesHeader.setText(("Categories · " + (rows.size() - 1)).toUpperCase(Locale.ROOT));
        if (open) {
            // With no favorites the list opens on index 1, the first provider category, or the
            // sports row when there are none.
            int wanted = favoriteCount == 0 ? 1 : 0;
            categoryList.setSelection(wanted);
            openCategory(wanted);
        }
    }

    /**
     * Filters the session's live items in their given order, so favorites keep the provider's
     * sequence.
     */
    private List<XtreamClient.Item> favorites() {
        List<XtreamClient.Item> out = new ArrayList<>();
        for (XtreamClient.Item item : app.session.items("live"))
            if (app.session.isFavorite(item)) out.add(item);
        return out;
    }

    /** Opens the row at position: its channels, the sports hint or the lock text. */
    void openCategory(int position) {
        // Out-of-range positions such as -1 are ignored, leaving the channel column as it was.
        if (position < 0 || position >= categoryIds.size()) return;
        // The row is marked before anything is opened, so the highlight follows even for the
        // pseudo rows.
        categoryRows.mark(categoryList, position);
        // Cleared before showItems, so a category always opens grouped and sorted rather than as
        // one channel's feeds.
        feedsView = null;
        String id = categoryIds.get(position);
        String name = categoryRows.rows.get(position)[0];
        // The sports and adult rows list no channels; an empty list shows the hint for pressing OK
        // instead.
        if (SPORTS.equals(id) || ADULT.equals(id)) {
            itemsHeader.setText(name.toUpperCase(Locale.ROOT));
            showItems(new ArrayList(), SPORTS.equals(id) ? "Press OK to open the Sports guide."
                    : app.session.adultUnlocked()
                    ? "Adult lists are open on this TV.\nPress OK here to lock them again."
                    : "Adult lists are locked with a PIN.\nPress OK here to enter the PIN.");
            return;
        }
        List items = FAVORITES.equals(id) ? favorites() : app.session.itemsIn("live", id);
        itemsHeader.setText((name + " · " + count(items.size(), "channel", "channels"))
                .toUpperCase(Locale.ROOT));
        showItems(items, FAVORITES.equals(id) ? "No favorite channels yet." : "This category is empty.");
    }

    /** Searches all channels, or the open category when the box is set to it. */
    void openSearch(String query) {
        // Only the query is lower-cased here; how an item is compared is up to matchesSearch.
        String needle = query.toLowerCase(Locale.ROOT);
        int at = categoryRows.current;
        // A scope limited to the category applies only when the box asks for it and a valid row is
        // open.
        boolean within = search.within() && at >= 0 && at < categoryIds.size();
        String id = within ? categoryIds.get(at) : null;
        // Favorites search the favorites list; any other id starting with \0, such as SPORTS,
        // gives an empty pool.
        List<XtreamClient.Item> pool = !within ? app.session.items("live") : FAVORITES.equals(id) ? favorites()
                : id.startsWith("\0") ? new ArrayList() : app.session.itemsIn("live", id);
        List<XtreamClient.Item> found = new ArrayList<>();
        for (XtreamClient.Item each : pool)
            if (each.matchesSearch(needle)) found.add(each);
        // The scope names the open row in the header and in the empty text, for example "Nothing
        // in News matches "bbc".".
        String scope = within ? categoryRows.rows.get(at)[0] : "all Live TV";
        itemsHeader.setText(("\"" + query + "\" in " + scope + " · " + found.size())
                .toUpperCase(Locale.ROOT));
        showItems(found, "Nothing in " + scope + " matches \"" + query + "\".");
    }

    void runSearch() {
        cancelSettle();
        String query = search.query();
        // An empty query goes back to the open category; Math.max turns a current of -1 into the
        // first row.
        if (query.isEmpty()) openCategory(Math.max(0, categoryRows.current));
        else openSearch(query);
    }

    /** The feeds of one channel, each on its own row. */
    void openFeeds(ChannelFeeds.Group group) {
        // Set before showItems so the feeds stay unsorted and ungrouped and take their labels from
        // this group.
        feedsView = group;
        itemsHeader.setText(("Feeds of " + group.name + "  ·  " + group.feeds.size())
                .toUpperCase(Locale.ROOT));
        showItems(group.feeds, "");
        itemList.requestFocus();
    }

    /** The one place the channel column is filled, in the chosen order and grouped by feeds. */
    private void showItems(List<XtreamClient.Item> items, String emptyText) {
        // Sorting copies the list first, so the session's own list is not reordered.
        int sort = order();
        if (sort != 0 && items.size() > 1 && feedsView == null) {
            items = new ArrayList<>(items);
            Collections.sort(items, new Screens$61(this, sort));
        }
        // Market order is applied after the chosen sort, so it has the final say on the sequence
        // outside the feeds view.
        if (feedsView == null) items = app.session.marketOrder("live", items);
        groupOf.clear();
        List<String> labels = feedsView != null ? ChannelFeeds.feedLabels(feedsView) : null;
        // Unless every feed is set to get its own row, each group keeps only its first feed, and
        // groupOf remembers groups with two or more feeds.
        if (feedsView == null && !allFeeds(app)) {
            List<XtreamClient.Item> kept = new ArrayList<>();
            for (ChannelFeeds.Group g : ChannelFeeds.grouped(items)) {
                kept.add(g.first);
                if (g.feeds.size() > 1) groupOf.put(g.first.id, g);
            }
            items = kept;
        }
        shown = items;
        List<String[]> rows = new ArrayList<>();
        // Each row is {name, number, labels}: a group name with its feed labels, a feed with its
        // label from the feeds view, or the plain name.
        for (int i = 0; i < shown.size(); i++) {
            XtreamClient.Item item = shown.get(i);
            ChannelFeeds.Group g = groupOf.get(item.id);
            rows.add(new String[] { g != null ? g.name : item.name, String.valueOf(item.number),
                    g != null ? TextUtils.join(" · ", ChannelFeeds.feedLabels(g))
                            : labels != null ? labels.get(i) : "" });
        }
        // The mark is reset before the new rows are set, and showDetail marks row 0 again below
        // when there is one.
        itemRows.current = -1;
        itemRows.set(rows);
        empty.setText(emptyText);
        empty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the list's place while the empty text stands over it.
        itemList.setVisibility(shown.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        itemList.setSelection(0);
        // The first channel is shown straight away, so the right column always matches the new
        // list.
        if (shown.isEmpty()) showDetail(null);
        else showDetail(shown.get(0), 0);
    }

    /**
     * Marks the row in the list, then fills the right column from the item.
     */
    void showDetail(XtreamClient.Item item, int position) {
        itemRows.mark(itemList, position);
        showDetail(item);
    }

    /** The chosen channel: its name, number, category, what is on now and next, and its buttons. */
    void showDetail(XtreamClient.Item item) {
        detail = item;
        // Null hides the three main buttons and empties the texts; the feeds button is removed
        // entirely.
        int visibility = item == null ? View.INVISIBLE : View.VISIBLE;
        playButton.setVisibility(visibility);
        favoriteButton.setVisibility(visibility);
        catchupButton.setVisibility(visibility);
        if (item == null) {
            detailName.setText("");
            detailFacts.setText("");
            detailNote.setText("");
            feedsButton.setVisibility(View.GONE);
            return;
        }
        // In the feeds view each feed stands alone, so no group name or feeds button applies.
        ChannelFeeds.Group group = feedsView == null ? groupOf.get(item.id) : null;
        detailName.setText(group != null ? group.name : item.name);
        String category = app.session.categoryName(item);
        detailFacts.setText("Channel " + item.number + (category.isEmpty() ? "" : "   ·   " + category));
        List<XtreamClient.Program> programs = app.guide.known(item);
        // Now and next come from programmes the guide already holds; want then asks for this
        // channel and passes a follow-up to run.
        XtreamClient.Program now = Guide.now(programs), next = Guide.next(programs);
        DateFormat clock = DateFormat.getTimeInstance(DateFormat.SHORT);
        detailNote.setText((now == null ? "" : "Now  " + now.title + "\n")
                + (next == null ? "" : "Next  " + Guide.clock(clock, next.start) + "  " + next.title));
        app.guide.want(item, new Screens$62(this, item), true);
        // When this very item is previewing, the button switches to full screen instead of
        // starting it again.
        Ui.setAction(playButton, previewing(item) ? "Full screen" : "Watch", 1);
        boolean favorite = app.session.isFavorite(item);
        Ui.setAction(favoriteButton, favorite ? "Remove Favorite" : "Add Favorite", favorite ? 22 : 21);
        // Catch-up is offered only for channels that keep archive days.
        Ui.setAvailable(catchupButton, item.archiveDays > 0);
        feedsButton.setVisibility(group != null ? View.VISIBLE : View.GONE);
        // The label carries the feed count, for example "Feeds · 3".
        if (group != null) Ui.setAction(feedsButton, "Feeds · " + group.feeds.size(), 19);
    }

    /**
     * The Watch button plays the chosen channel full screen; a click on a row first previews it
     * beside the list, and a second click on the previewed row goes full screen.
     */
    void playDetail(boolean full) {
        if (detail == null) return;
        // indexOf gives -1 when the channel is not in shown, and Math.max turns that into 0.
        int at = Math.max(0, shown.indexOf(detail));
        if (previewing(detail)) app.fullscreen();
        else if (full) app.play(shown, at, true);
        else app.preview(shown, at);
    }

    private boolean previewing(XtreamClient.Item item) {
        // Identity comparison: the player has to hold this same item object, not just an equal
        // one.
        return app.playerMode() == MainActivity.PLAYER_PREVIEW && app.playingItem() == item;
    }

    /** Waits 140 ms before opening a category the selection moved to, so scrolling stays quick. */
    void settleOn(int position) {
        // Each move replaces the previous wait, so quick scrolling opens only the row it stops on.
        cancelSettle();
        // The row is marked at once, so the highlight moves without waiting for the 140 ms delay.
        categoryRows.mark(categoryList, position);
        pendingCategory = new Screens$60(this, position);
        categoryList.postDelayed(pendingCategory, 140);
    }

    void settleNow() {
        // The runnable is kept before cancelSettle nulls the field, so it runs once now and not
        // again later.
        Runnable waiting = pendingCategory;
        if (waiting == null) return;
        cancelSettle();
        waiting.run();
    }

    void cancelSettle() {
        // Nothing is posted when pendingCategory is null, so this is safe to call from put on any
        // screen.
        if (pendingCategory == null) return;
        categoryList.removeCallbacks(pendingCategory);
        pendingCategory = null;
    }

    /** Rows of the live browser: name and count for categories; number, name and star for channels. */
    final class Rows extends MarkedRows {
        /**
         * true for the channel column; it chooses row height, the number column and the star in
         * place of a count.
         */
        final boolean channels;

        Rows(boolean channels) {
            this.channels = channels;
        }

        public View getView(int position, View reuse, ViewGroup parent) {
            // A recycled row already has its three children and only gets new texts and marks.
            LinearLayout row = (LinearLayout) reuse;
            if (row == null) {
                row = Ui.row(app);
                row.setMinimumHeight(Ui.dp(app, channels ? 40 : 36));
                row.setPadding(Ui.dp(app, 12), 0, Ui.dp(app, 10), 0);
                // The number column is 44 dp wide for channels and zero width for categories, so
                // category names start at the left.
                row.addView(Ui.line(app, 14, 0xFF8497B8, false),
                        new LinearLayout.LayoutParams(channels ? Ui.dp(app, 44) : 0, LayoutParams.WRAP_CONTENT));
                row.addView(Ui.line(app, channels ? 16 : 14, 0xFFF4F8FF, false),
                        new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                TextView meta = Ui.line(app, 14, 0xFF8497B8, false);
                meta.setGravity(Gravity.END);
                row.addView(meta, new LinearLayout.LayoutParams(Ui.dp(app, 40), LayoutParams.WRAP_CONTENT));
            }
            // rows and shown are set together by showItems, so the same position reaches the
            // matching channel.
            String[] data = rows.get(position);
            boolean marked = position == current;
            TextView name = (TextView) row.getChildAt(1), meta = (TextView) row.getChildAt(2);
            ((TextView) row.getChildAt(0)).setText(channels ? data[1] : "");
            name.setText(channels ? feedText(data[0], data[2]) : data[0]);
            name.setTypeface(marked ? Ui.MEDIUM : Typeface.DEFAULT);
            if (channels) {
                // The star is read from the session on each draw, so notifyDataSetChanged is
                // enough after a favorite changes.
                XtreamClient.Item item = shown.get(position);
                meta.setText(app.session.isFavorite(item) ? "★" : "");
                meta.setTextColor(0xFFFFC53D);
            } else {
                meta.setText(data[1]);
                meta.setTextColor(marked ? 0xFFF4F8FF : 0xFF8497B8);
            }
            // Passes the row, a style number and whether it is marked on to Ui.setRow.
            Ui.setRow(row, channels ? 2 : 0, marked);
            return row;
        }
    }

    // --- Search, catch-up and the guide --------------------------------------------------

    /** Searches live, movies and series together in a dialog (Screens$14, $15, $16). */
    void searchAll() {
        // If any list is missing, its load is started with no follow-up, and the dialog opens at
        // once.
        if (!homeLoaded()) app.work(new Screens$12(this), null);
        Dialog dialog = new Dialog(app);
        LinearLayout box = dialogBox("Search everything");
        EditText field = Ui.field(app, "Channel, movie or series");
        box.addView(field, Ui.fill(app, 12));
        TextView note = Ui.line(app, 14, 0xFF8497B8, false);
        note.setText("Searches Live TV, Movies and Series together");
        box.addView(note, Ui.fill(app, 8));
        ListView results = Ui.list(app);
        List<XtreamClient.Item> matches = new ArrayList<>();
        Map<String, String> categoryNames = new HashMap<>();
        // The results adapter gets the shared matches list, the three kind labels and a
        // category-name map, all filled by the text listener.
        BaseAdapter rows = new Screens$14(this, matches,
                new String[] { "LIVE", "MOVIE", "SERIES" }, categoryNames);
        results.setAdapter(rows);
        results.setOnItemClickListener(new Screens$15(this, matches, dialog));
        box.addView(results, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(app, 360)));
        // The text listener gets the results, the note, the dialog, the kind names and one-slot
        // holders for an int and a Runnable.
        field.addTextChangedListener(new Screens$16(this, new int[1], results, new Runnable[1], matches,
                rows, note, new String[] { "live", "movie", "series" }, dialog, categoryNames));
        showDialog(dialog, box);
        field.requestFocus();
    }

    /**
     * Panel column with a heading; dialogs add their own parts under it.
     */
    private LinearLayout dialogBox(String title) {
        LinearLayout box = Ui.column(app);
        box.setBackground(Ui.panel(app));
        box.setPadding(Ui.dp(app, 24), Ui.dp(app, 20), Ui.dp(app, 24), Ui.dp(app, 20));
        TextView heading = Ui.display(app, 22);
        heading.setText(title);
        box.addView(heading);
        return box;
    }

    private void showDialog(Dialog dialog, LinearLayout box) {
        // Every dialog built through here is 640 dp wide and as tall as its content.
        dialog.setContentView(box, new ViewGroup.LayoutParams(Ui.dp(app, 640), LayoutParams.WRAP_CONTENT));
        dialog.show();
    }

    /** Offers start times back through the channel's archive; Screens$19 plays the one picked. */
    void catchup(XtreamClient.Item item) {
        // A null item, or one with no archive days, opens no dialog; the second case posts a
        // notice instead.
        if (item == null) return;
        if (item.archiveDays <= 0) {
            app.notice("This channel keeps no catch-up recordings.");
            return;
        }
        List<Integer> minutes = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Fixed offsets of 15 minutes up to 12 hours, then one row per archive day: three days add
        // "Start 1 day ago" up to "Start 3 days ago".
        int[] steps = { 15, 30, 60, 120, 180, 360, 720 };
        for (int step : steps) minutes.add(step);
        for (int day = 1; day <= item.archiveDays; day++) minutes.add(day * 1440);
        for (int each : minutes) labels.add("Start " + ago(each));
        Dialog dialog = new Dialog(app);
        // The current time is taken once when the dialog opens and handed on with the offsets.
        listDialog(dialog, "Catch-up · " + item.name, labels).setOnItemClickListener(
                new Screens$19(this, dialog, minutes, item, System.currentTimeMillis()));
    }

    /** A dialog with a title over a list of labels (Screens$18); the list is returned for its clicks. */
    private ListView listDialog(Dialog dialog, String title, List<String> labels) {
        // The list takes focus after the dialog is shown, so the remote starts on its first row.
        LinearLayout box = dialogBox(title);
        ListView list = Ui.list(app);
        list.setAdapter(new Screens$18(this, labels));
        box.addView(list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(app, 360)));
        showDialog(dialog, box);
        list.requestFocus();
        return list;
    }

    /** After a catch-up failed: another start time. */
    void choose(XtreamClient.Item item) {
        // Reopens the same catch-up choices for the channel.
        catchup(item);
    }

    /**
     * The channel's programme guide, from the programs given or else those the guide holds; a
     * past programme inside the archive plays from its start, and the last row offers start times.
     */
    void guide(final XtreamClient.Item item, List<XtreamClient.Program> programs) {
        if (item == null) return;
        // Given programmes win; otherwise the guide's known ones are used, and the list may be
        // empty.
        final List<XtreamClient.Program> listed = programs != null ? programs : app.guide.known(item);
        // In seconds, the same unit as Program.start, because archived compares the two directly.
        final long now = System.currentTimeMillis() / 1000L;
        DateFormat clock = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        List<String> labels = new ArrayList<>();
        for (XtreamClient.Program p : listed)
            labels.add(Guide.clock(clock, p.start) + "   " + p.title
                    + (p.airingAt(now) ? "   · on now" : archived(item, p, now) ? "   · catch-up" : ""));
        // The extra row is added only with archive days, after all programmes, so its position
        // equals listed.size().
        if (item.archiveDays > 0) labels.add("Choose a start time…");
        // With no programmes and no archive, a single placeholder row shows instead.
        if (labels.isEmpty()) labels.add("No guide for this channel yet.");
        final Dialog dialog = new Dialog(app);
        listDialog(dialog, "Guide · " + item.name, labels).setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any position past the programmes opens the start-time choices; for the
                // placeholder this reaches catchup, which only posts its notice.
                if (position >= listed.size()) {
                    dialog.dismiss();
                    catchup(item);
                } else if (archived(item, listed.get(position), now)) {
                    dialog.dismiss();
                    app.playCatchup(item, listed.get(position).start, listed.get(position).title);
                }
            }
        });
        // When the guide was not given, it is requested; the dialog is reopened with programmes
        // passed in, so this request is not repeated.
        if (programs == null) app.guide.want(item, new Runnable() {
            public void run() {
                // A dialog closed meanwhile is not reopened.
                if (!dialog.isShowing()) return;
                dialog.dismiss();
                guide(item, app.guide.known(item));
            }
        }, false);
    }

    /** A programme that has started, within the channel's archive days. */
    private static boolean archived(XtreamClient.Item item, XtreamClient.Program p, long now) {
        // With 3 archive days and now as N, a start counts if it lies between N − 259200 and N,
        // both ends excluded.
        return p.start < now && p.start > now - item.archiveDays * 86400L;
    }

    // --- Parental lock ---------------------------------------------------------------

    /** Opens adult lists: at once without a PIN, or after the PIN. */
    void unlockAdult(Runnable after) {
        // Without a PIN the unlock runs straight away; with one, it waits for a correct PIN.
        if (new Parental(app).hasPin())
            checkPin("Open adult lists", "Enter the parental PIN.", new Screens$34(this, after));
        else new Screens$33(this, after).run();
    }

    void checkPin(String title, String text, Runnable right) {
        // Each check gets a fresh Parental and a one-slot int that the answer can keep across
        // attempts.
        pinPad(title, text, true, new Screens$35(this, new Parental(app), right, new int[1]));
    }

    void createPin(Runnable done) {
        // Creating a PIN offers no Forgot PIN button.
        pinPad("Choose a parental PIN", "Pick 4 digits. Adult lists will need them.", false,
                new Screens$32(this, done));
    }

    /** Four dots and a keypad; four digits go to the answer through Screens$27. */
    void pinPad(String title, String text, boolean forgot, PinAnswer answer) {
        // Every pad starts with no digits typed.
        pinTyped.setLength(0);
        // Holder so the submit and Forgot PIN listeners can reach the dialog built below.
        Dialog[] holder = { new Dialog(app) };
        LinearLayout box = dialogBox(title);
        TextView line = Ui.text(app, 15, 0xFFB4C3DC, false);
        line.setText(text);
        box.addView(line, Ui.fill(app, 8));
        TextView dots = Ui.display(app, 26);
        dots.setGravity(Gravity.CENTER);
        box.addView(dots, Ui.fill(app, 12));
        TextView note = Ui.line(app, 14, 0xFFFF7A7A, false);
        box.addView(note, Ui.fill(app, 6));
        // Run once at once so the dots show the empty state before any key is pressed.
        Runnable redraw = new Screens$26(this, dots);
        redraw.run();
        Runnable submit = new Screens$27(this, note, redraw, answer, holder);
        // Twelve keys in rows of three: digits 1 to 9, then Delete, 0 and OK on the last row.
        String[] keys = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "Delete", "0", "OK" };
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) box.addView(row = Ui.row(app), Ui.fill(app, 6));
            Button key = Ui.button(app, keys[i]);
            key.setOnClickListener("Delete".equals(keys[i]) ? new Screens$28(this, note, redraw)
                    : "OK".equals(keys[i]) ? new Screens$30(this, submit)
                    : new Screens$29(this, keys[i], note, redraw, submit));
            row.addView(key, Ui.weighted(1));
        }
        if (forgot) {
            Button lost = Ui.button(app, "Forgot PIN");
            lost.setOnClickListener(new Screens$31(this, holder));
            box.addView(lost, Ui.fill(app, 12));
        }
        // -2 is LayoutParams.WRAP_CONTENT; the pad is 420 dp wide.
        holder[0].setContentView(box, new ViewGroup.LayoutParams(Ui.dp(app, 420), -2));
        holder[0].show();
        // Child 4 is the first keypad row, after the heading, text, dots and note.
        box.getChildAt(4).requestFocus();
    }

    /** Clears the PIN once the account password is typed (Screens$36). */
    void forgotPin() {
        // The confirm listener gets the field, the note line and the dialog.
        Dialog dialog = new Dialog(app);
        LinearLayout box = dialogBox("Forgot PIN");
        TextView line = Ui.text(app, 15, 0xFFB4C3DC, false);
        line.setText("Type this TV's service password to remove the PIN.");
        box.addView(line, Ui.fill(app, 8));
        EditText passwordField = Ui.field(app, "Password");
        box.addView(passwordField, Ui.fill(app, 10));
        TextView note = Ui.line(app, 14, 0xFFFF7A7A, false);
        box.addView(note, Ui.fill(app, 6));
        Button confirm = Ui.primaryButton(app, "Remove PIN", 5);
        confirm.setOnClickListener(new Screens$36(this, passwordField, note, dialog));
        box.addView(confirm, Ui.fill(app, 10));
        showDialog(dialog, box);
        passwordField.requestFocus();
    }

    // --- Settings ---------------------------------------------------------------------

    void settings() {
        redrawSettings(null);
    }

    /** Status lines, then the buttons for the service, the lists and the parental lock. */
    void redrawSettings(String notice) {
        // Every redraw clears the armed state, so an earlier press on Unpair or Sign out is not
        // carried over.
        unpairArmed = false;
        LinearLayout page = Ui.column(app);
        page.setPadding(Ui.dp(app, 24), Ui.dp(app, 8), Ui.dp(app, 24), 0);
        statusBox = Ui.column(app);
        page.addView(statusBox);

        LinearLayout service = Ui.row(app);
        Button check = Ui.button(app, "Check in now");
        check.setOnClickListener(new Screens$21(this));
        service.addView(check);
        Button reload = Ui.button(app, "Reload lists");
        reload.setOnClickListener(new Screens$22(this));
        service.addView(reload, Ui.wrap(app, 10, 0));
        Button signIn = Ui.button(app, "Sign in with a username");
        signIn.setOnClickListener(new Screens$24(this));
        service.addView(signIn, Ui.wrap(app, 10, 0));
        // The same button reads Sign out for a typed login and Unpair for a paired device, and its
        // listener is told which.
        boolean typedLogin = app.session.usingManual();
        Button unpair = Ui.button(app, typedLogin ? "Sign out" : "Unpair");
        unpair.setOnClickListener(new Screens$25(this, unpair, typedLogin));
        service.addView(unpair, Ui.wrap(app, 10, 0));
        page.addView(service, Ui.fill(app, 18));

        LinearLayout lists = Ui.row(app);
        // The label reads the stored index straight into ORDERS.
        Button sort = Ui.button(app, "Order: " + ORDERS[order()]);
        sort.setOnClickListener(new Screens$23(this, sort));
        lists.addView(sort);
        SharedPreferences prefs = app.getSharedPreferences("c9_view", Context.MODE_PRIVATE);
        Button feeds = Ui.button(app, allFeeds(app) ? "Feeds: every feed" : "Feeds: one row a channel");
        // The toggle listener gets the prefs, the key, both button labels and a notice for each
        // state.
        feeds.setOnClickListener(new Screens$20(this, prefs, "all_feeds", feeds, "Feeds: every feed",
                "Feeds: one row a channel", "Every feed of a channel gets its own row.",
                "The feeds of a channel share one row."));
        lists.addView(feeds, Ui.wrap(app, 10, 0));
        page.addView(lists, Ui.fill(app, 10));

        Parental parental = new Parental(app);
        // Read once per draw; the lock buttons use this value until the page is redrawn.
        boolean hasPin = parental.hasPin();
        LinearLayout lock = Ui.row(app);
        Button adult = Ui.button(app, parental.hidden() ? "Show adult lists" : "Hide adult lists");
        adult.setOnClickListener(new Screens$37(this, parental, hasPin));
        lock.addView(adult);
        Button change = Ui.button(app, hasPin ? "Change PIN" : "Add a PIN");
        change.setOnClickListener(new Screens$38(this, hasPin));
        lock.addView(change, Ui.wrap(app, 10, 0));
        // Remove PIN is offered only while a PIN exists.
        if (hasPin) {
            Button remove = Ui.button(app, "Remove PIN");
            remove.setOnClickListener(new Screens$39(this, parental));
            lock.addView(remove, Ui.wrap(app, 10, 0));
        }
        page.addView(lock, Ui.fill(app, 10));
        // put sets part to null, so refreshStatus below takes the settings branch rather than
        // home's.
        put(page, null);
        refreshStatus();
        check.requestFocus();
        // The notice is posted after the page is built, so it appears over the new settings.
        if (notice != null) app.notice(notice);
    }

    /** Redraws the status lines of home or settings after a check-in. */
    void refreshStatus() {
        // On home the alert is redrawn instead; settings is handled only while it is the current
        // screen.
        if (part instanceof HomeScreen) {
            ((HomeScreen) part).refreshAlert();
            return;
        }
        if (statusBox == null || !MainActivity.SETTINGS.equals(app.screen)) return;
        // Lines are rebuilt from scratch on each check-in, in a fixed order of five.
        statusBox.removeAllViews();
        status("This TV", app.pairingLine(), app.pairingColor());
        status("Cloud9 service", app.serviceLine(), app.serviceColor());
        status("TV provider", app.providerLine() + app.streamsNote(), app.providerColor());
        status("Title details", app.lookupLine(), app.lookupColor());
        status("Support", DeviceLabels.supportLine("", DeviceLabels.macAddress(), "1.0.18"), 0xFF8497B8);
    }

    /**
     * Each status row is a 160 dp label beside a value that takes the remaining width.
     */
    private void status(String name, String value, int color) {
        LinearLayout row = Ui.row(app);
        row.addView(Ui.label(app, name, 0xFF8497B8), new LinearLayout.LayoutParams(Ui.dp(app, 160), LayoutParams.WRAP_CONTENT));
        row.addView(Ui.line(app, 16, color, false), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        ((TextView) row.getChildAt(1)).setText(value);
        statusBox.addView(row, Ui.fill(app, 8));
    }
}
