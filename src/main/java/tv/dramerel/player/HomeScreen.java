/*
 * Builds and drives the home screen: a hero banner on top and horizontally scrolling rows of cards
 * beneath it. fillRows rebuilds everything from the session: movie, series, favorites and live
 * rows, an optional notice, then a set of up to eight slides that the hero rotates through every
 * seven seconds. Focusing a card previews it in the hero, requests nearby poster art and scrolls
 * its row into place. Background lookups run through activity.work with a follow-up runnable; the
 * follow-up refreshes posters, the hero, or the whole shelf, and later lookups continue in
 * batches. Hero artwork cross-fades between two stacked image views, and a turn counter makes late
 * image callbacks do nothing.
 */
package tv.dramerel.player;

import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import tv.cloud9.core.XtreamClient;
import tv.cloud9.core.XtreamClient.Info;
import tv.cloud9.core.XtreamClient.Item;

final class HomeScreen {
    /**
     * Keys of tiles whose details fetch() has already requested, so the dwell timer in show()
     * never asks twice for the same tile.
     */
    private final Set<String> tried = new HashSet<>();

    final MainActivity activity;
    final Screens screens;
    /**
     * Hero height and artwork width in dp; build() recomputes both from the screen, so these
     * starting values only apply before it runs.
     */
    private int heroH = 240, artW = 426;
    /**
     * Two stacked views for cross-fading hero art; front is the index of the visible one, and
     * artTurn counts picture changes so callbacks from older loads can see they are stale.
     */
    private final ImageView[] art = new ImageView[2];
    int front, artTurn;
    /**
     * Identity of the picture now in the hero, "w:" plus a backdrop URL or "p:" plus a poster URL;
     * empty after clearPicture so the next picture always loads.
     */
    private String artKey = "";

    FrameLayout hero;
    LinearLayout rows;
    ImageView heroIcon;
    private TextView heroLabel, heroTitle, heroFacts, heroPlot, heroSource, hintKey, hintWords, alert;
    private ImageView heroStars;
    private Stars stars;
    private LinearLayout dots;

    /**
     * Words shown next to the hint key; an empty action hides the key.
     */
    private String action = "";
    /**
     * Key of the card that last gained focus, used to put focus back after the rows are rebuilt.
     */
    String lastKey;
    View firstCard;
    ScrollView scroller;

    /**
     * One card on a rail. A tile either holds an item or, with item null, a target string naming a
     * list or a screen to open; list is the channel list a live tile plays within.
     */
    static final class Tile {
        final Row row;
        final Item item;
        final String target;
        final String title;
        final List<Item> list;
        boolean resume;
        View card;
        ImageView picture;
        LogoBox logo;
        boolean asked;
        Runnable pictured;
        Tile(Row row, Item item, String target, String title, List<Item> list) {
            this.row = row; this.item = item; this.target = target; this.title = title; this.list = list;
        }
        /**
         * Identity that survives a rebuild. Example: an item of kind "movie" with id 42 in row
         * "Movies" gives "Movies|movie:42", and the link tile targeting "live" in "Live TV" gives
         * "Live TV|live". The same item in two rows gets two keys.
         */
        String key() { return row.name + "|" + (item == null ? target : item.kind + ":" + item.id); }
    }
    /**
     * A rail: its heading name, its tiles in order, the horizontal strip the cards sit in, and the
     * whole block that the vertical scroller aligns to.
     */
    static final class Row {
        final String name;
        final List<Tile> tiles = new ArrayList<>();
        LinearLayout strip;
        View block;
        Row(String name) { this.name = name; }
    }

    /**
     * shelf holds the rows in screen order, tiles holds every card across all rows, and slides is
     * the subset the hero rotates through; fillRows clears all three together.
     */
    final List<Row> shelf = new ArrayList<>();
    final List<Tile> tiles = new ArrayList<>();
    final List<Tile> slides = new ArrayList<>();
    private int slide;
    Tile shown;
    /**
     * browsing is true while focus is inside the rows, which pauses rotation. asking is true while
     * an askLookup batch is running.
     */
    boolean browsing, asking;
    /**
     * Pending hero callbacks: dwell asks for missing movie details, settle loads deferred art;
     * show() cancels both before it changes the hero.
     */
    Runnable dwell, settle;

    HomeScreen(MainActivity activity, Screens screens) {
        this.activity = activity;
        this.screens = screens;
    }

    /**
     * Sizes the hero from the screen height in dp, clamped to 150..240 after reserving 344 dp. For
     * example, a 720 dp screen gives 376, clamped to 240, with art 240*16/9 = 426 wide; a 540 dp
     * screen gives 196 and art 3136/9 = 348 (integer division).
     */
    View build() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int screenH = Math.round(metrics.heightPixels / metrics.density);
        heroH = Math.max(150, Math.min(240, screenH - 344));
        artW = heroH * 16 / 9;
        LinearLayout root = Ui.column(activity);

        hero = new FrameLayout(activity);
        hero.setFocusable(true);
        hero.setBackground(Ui.stage(activity));
        hero.setForeground(Ui.stageEdge(activity));
        hero.setClipToOutline(true);
        hero.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { if (shown != null) open(shown); }
        });
        // Key-up and other non-down events for the four D-pad keys are consumed, so only the down
        // press acts. Up goes to the navigation bar, down to the first card, and left/right step
        // the slides and restart the seven-second timer so the next automatic turn doesn't come
        // right after a manual one.
        hero.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View view, int code, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                            || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT;
                }
                if (code == KeyEvent.KEYCODE_DPAD_UP) { activity.focusNav(null); return true; }
                if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (firstCard != null) firstCard.requestFocus();
                    return true;
                }
                if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (slides.size() > 1) {
                        step(code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                        hero.removeCallbacks(turn);
                        hero.postDelayed(turn, 7000);
                    }
                    return true;
                }
                return false;
            }
        });
        View glow = new View(activity);
        glow.setBackground(Ui.stageGlow(activity));
        hero.addView(glow, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The fallback icon, the two art views and the blend overlay all share the same
        // right-aligned box, artW dp wide and full height, so they stack exactly.
        int artBox = Ui.dp(activity, artW);
        FrameLayout.LayoutParams artParams = new FrameLayout.LayoutParams(artBox, LayoutParams.MATCH_PARENT, Gravity.END);
        heroIcon = new ImageView(activity);
        heroIcon.setScaleType(ImageView.ScaleType.CENTER);
        hero.addView(heroIcon, artParams);
        FrameLayout picture = new FrameLayout(activity);
        for (int index = 0; index < art.length; index++) {
            art[index] = new ImageView(activity);
            picture.addView(art[index], new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        hero.addView(picture, new FrameLayout.LayoutParams(artParams));
        View blend = new View(activity);
        blend.setBackground(Ui.stageBlend());
        hero.addView(blend, new FrameLayout.LayoutParams(artParams));

        LinearLayout copy = Ui.column(activity);
        copy.setPadding(Ui.dp(activity, 28), Ui.dp(activity, 18), 0, Ui.dp(activity, 16));
        heroLabel = Ui.label(activity, "", 0xFF4DB2FF);
        copy.addView(heroLabel);
        heroTitle = Ui.display(activity, 30);
        heroTitle.setMaxLines(1);
        copy.addView(heroTitle, Ui.fill(activity, 6));
        LinearLayout facts = Ui.row(activity);
        stars = new Stars(activity, 17);
        heroStars = new ImageView(activity);
        heroStars.setImageDrawable(stars);
        LinearLayout.LayoutParams starsParams = new LinearLayout.LayoutParams(stars.getIntrinsicWidth(), stars.getIntrinsicHeight());
        starsParams.setMargins(0, 0, Ui.dp(activity, 12), 0);
        facts.addView(heroStars, starsParams);
        heroFacts = Ui.line(activity, 16, 0xFFDCE8FB, false);
        facts.addView(heroFacts, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        copy.addView(facts, Ui.fill(activity, 8));
        heroPlot = Ui.text(activity, 14, 0xFFB4C3DC, false);
        heroPlot.setLineSpacing(0, 1.25f);
        heroPlot.setMaxLines(2);
        heroPlot.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(heroPlot, Ui.fill(activity, 8));
        copy.addView(Ui.spring(activity));
        LinearLayout hintLine = Ui.row(activity);
        hintKey = Ui.line(activity, 12, 0xFFF4F8FF, true);
        hintKey.setBackground(Ui.shape(activity, 0x33FFFFFF, 0x66FFFFFF, 1, 6));
        hintKey.setPadding(Ui.dp(activity, 9), Ui.dp(activity, 3), Ui.dp(activity, 9), Ui.dp(activity, 3));
        hintLine.addView(hintKey);
        hintWords = Ui.line(activity, 14, 0xFFF4F8FF, false);
        hintWords.setTypeface(Ui.MEDIUM);
        hintLine.addView(hintWords, Ui.wrap(activity, 10, 0));
        heroSource = Ui.line(activity, 12, 0xFF8497B8, false);
        hintLine.addView(heroSource, Ui.wrap(activity, 22, 0));
        copy.addView(hintLine);
        // The text column is a fixed 470 dp wide at the left and overlaps the glow beneath it.
        hero.addView(copy, new FrameLayout.LayoutParams(Ui.dp(activity, 470), LayoutParams.MATCH_PARENT));

        alert = Ui.chip(activity, "", 0xFFFFC857);
        alert.setMaxWidth(Ui.dp(activity, 250));
        FrameLayout.LayoutParams alertParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        alertParams.setMargins(0, Ui.dp(activity, 14), Ui.dp(activity, 16), 0);
        hero.addView(alert, alertParams);
        dots = Ui.row(activity);
        FrameLayout.LayoutParams dotsParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        dotsParams.setMargins(0, 0, Ui.dp(activity, 20), Ui.dp(activity, 14));
        hero.addView(dots, dotsParams);

        root.addView(hero, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(activity, heroH)));

        // Returning false from executeKeyEvent stops the ScrollView from scrolling on D-pad keys
        // by itself; vertical movement comes only from the smoothScrollTo call when a card gains
        // focus.
        scroller = new ScrollView(activity) {
            @Override protected float getTopFadingEdgeStrength() { return 0f; }
            @Override public boolean executeKeyEvent(KeyEvent event) { return false; }
        };
        scroller.setVerticalScrollBarEnabled(false);
        scroller.setClipChildren(false);
        scroller.setVerticalFadingEdgeEnabled(true);
        scroller.setFadingEdgeLength(Ui.dp(activity, 20));
        rows = Ui.column(activity);
        rows.setClipChildren(false);
        // Runway below the last rail.
        rows.setPadding(0, 0, 0, Ui.dp(activity, 110));
        scroller.addView(rows);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        scrollParams.setMargins(0, Ui.dp(activity, 12), 0, 0);
        root.addView(scroller, scrollParams);

        // Rows must exist before the focus watcher is attached, because the watcher reads
        // rows.hasFocus().
        fillRows();
        refreshAlert();

        // Tracks whether focus is in the rows to pause or resume rotation and update the hint. It
        // is skipped while the hero is hidden, while the player is full screen, or while the multi
        // view is open.
        final ViewTreeObserver.OnGlobalFocusChangeListener watcher = new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override public void onGlobalFocusChanged(View lost, View gained) {
                if (gained == null || !hero.isShown()
                        || activity.playerMode() == MainActivity.PLAYER_FULL || activity.multi.isOpen()) return;
                setBrowsing(rows.hasFocus());
                hint();
            }
        };
        // The focus watcher and the rotation timer live only while the hero is attached. Each
        // attach removes any pending turn before posting a new one, so the timer is never queued
        // twice.
        hero.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                view.getViewTreeObserver().addOnGlobalFocusChangeListener(watcher);
                view.removeCallbacks(turn);
                view.postDelayed(turn, 7000);
            }
            @Override public void onViewDetachedFromWindow(View view) {
                view.getViewTreeObserver().removeOnGlobalFocusChangeListener(watcher);
                view.removeCallbacks(turn);
            }
        });
        return root;
    }

    /**
     * Rotation timer. It stops rescheduling itself once this screen is no longer showing or the
     * hero is detached; otherwise it keeps ticking every 7000 ms but only advances when not
     * browsing, the hero is visible and there are at least two slides.
     */
    final Runnable turn = new Runnable() {
        @Override public void run() {
            if (!screens.showing(HomeScreen.this) || !hero.isAttachedToWindow()) return;
            if (!browsing && hero.isShown() && hero.getWindowVisibility() == View.VISIBLE && slides.size() > 1) step(1);
            hero.postDelayed(this, 7000);
        }
    };

    /**
     * Moves to a neighbouring slide with wrap-around in both directions. For example, with 5
     * slides at slide 0 and direction -1, ((0-1)%5+5)%5 = 4. It then warms the art of the slide
     * after the new one, backdrop first and poster otherwise, at hero size, so the next turn can
     * show it without waiting. Link tiles and live channels are not warmed.
     */
    final void step(int direction) {
        if (slides.isEmpty()) return;
        slide = ((slide + direction) % slides.size() + slides.size()) % slides.size();
        show(slides.get(slide), true);
        Tile next = slides.get((slide + 1) % slides.size());
        if (next.item == null || "live".equals(next.item.kind)) return;
        Info info = activity.session.shown(next.item);
        String url = info == null ? "" : info.backdrop;
        if (!url.isEmpty()) activity.art.warm(url, Ui.dp(activity, artW), Ui.dp(activity, heroH));
        else activity.art.warm(activity.session.poster(next.item), Ui.dp(activity, artW), Ui.dp(activity, heroH));
    }

    /**
     * Fills the hero for one tile. When immediate is false, as on card focus, the art load waits
     * in picture() until the selection settles. Keeping slide in step with a shown slide tile lets
     * rotation continue from there.
     */
    final void show(final Tile tile, boolean immediate) {
        shown = tile;
        int index = slides.indexOf(tile);
        if (index >= 0) slide = index;
        if (dwell != null) { hero.removeCallbacks(dwell); dwell = null; }
        if (settle != null) { hero.removeCallbacks(settle); settle = null; }
        Item item = tile.item;
        heroLabel.setText(tile.row.name.toUpperCase(Locale.ROOT));
        heroTitle.setText(tile.title);
        heroStars.setVisibility(View.GONE);
        heroSource.setText("");
        markDots();
        // Tiles without an item are link cards; each kind gets its own text and a numbered icon in
        // place of artwork.
        if (item == null && MainActivity.SPORTS.equals(tile.target)) {
            heroFacts.setText("U.S. sports first");
            heroPlot.setText("The sports channels in your list by league, network and pay-per-view: NBA, NFL, NHL, MLB, soccer, boxing and UFC.");
            action = "Open Sports";
            picture("", "", 15, immediate);
        } else if (item == null && "multi".equals(tile.target)) {
            String[] summary = activity.multi.summary();
            heroFacts.setText(summary[0]);
            heroPlot.setText(summary[1]);
            action = "Open multi-screen";
            picture("", "", 11, immediate);
        } else if (item == null) {
            int count = activity.session.items(tile.target).size();
            heroFacts.setText("live".equals(tile.target) ? Screens.count(count, "channel", "channels")
                    : "movie".equals(tile.target) ? Screens.count(count, "movie", "movies") : Screens.count(count, "series", "series"));
            heroPlot.setText("live".equals(tile.target)
                    ? "Every channel in your list, by category, with search and a preview before you go fullscreen."
                    : "The whole list, by category, with search.");
            action = "Open the full list";
            picture("", "", "live".equals(tile.target) ? 1 : "movie".equals(tile.target) ? 2 : 3, immediate);
        } else if ("live".equals(item.kind)) {
            String category = activity.session.categoryName(item);
            heroFacts.setText("Channel " + item.number + (category.isEmpty() ? "" : "   ·   " + category));
            heroPlot.setText(tile.resume ? "The channel you watched last. Up and Down while watching move through the rest of its category." : "");
            action = tile.resume ? "Resume" : "Watch now";
            picture("", item.art, 1, immediate);
        } else {
            // Rating comes from the looked-up info when it has one, else from the item. A negative
            // value from Stars.outOfFive hides the stars and tells Screens.facts to include the
            // rating as text instead.
            Info info = activity.session.shown(item);
            float rating = Stars.outOfFive(info != null && !info.rating.isEmpty() ? info.rating : item.rating);
            if (rating >= 0) {
                stars.set(rating);
                heroStars.setVisibility(View.VISIBLE);
            }
            heroFacts.setText(Screens.facts(item, info, rating < 0));
            heroPlot.setText(info == null ? "" : info.plot);
            action = "series".equals(item.kind) ? "Episodes and details" : "Details and Play";
            heroSource.setText(activity.session.usesLookup(item) ? "Some details from " + activity.session.lookupSource : "");
            picture(info == null ? "" : info.backdrop, activity.session.poster(item),
                    "movie".equals(item.kind) ? 2 : 3, immediate);
            // hint() runs before the dwell is set up because this branch returns early and skips
            // the hint() call at the end.
            hint();
            // A movie still missing its plot or backdrop asks for its details once it has
            // stayed selected for a moment, after any running lookup has answered.
            boolean unfetched = info == null || info.plot.isEmpty() || info.backdrop.isEmpty();
            if ("movie".equals(item.kind) && unfetched
                    && !activity.session.hasDetails(item) && !tried.contains(tile.key())) {
                // While an askLookup batch is running and has not yet covered this item, the check
                // repeats every 350 ms. Once it has, the dwell clears itself and calls fetch().
                dwell = new Runnable() { @Override public void run() {
                    if (asking && !activity.session.extraAsked(tile.item)) {
                        hero.postDelayed(this, 350);
                        return;
                    }
                    dwell = null;
                    fetch(tile);
                }};
                hero.postDelayed(dwell, 700);
            }
            return;
        }
        hint();
    }

    /**
     * Only a change of state acts. On leaving the rows, a card that isn't a slide is replaced by
     * the current slide so rotation resumes from a slide.
     */
    final void setBrowsing(boolean value) {
        if (value == browsing) return;
        browsing = value;
        markDots();
        if (!value && !slides.isEmpty() && !slides.contains(shown)) show(slides.get(slide), true);
    }

    /**
     * The current slide's dot is drawn 20 dp wide and the rest 7 dp; layout params are only reset
     * when a width actually changes, to avoid needless relayouts. The dots are hidden, but keep
     * their space, while browsing or when the hero shows a non-slide tile.
     */
    private void markDots() {
        int current = slides.indexOf(shown);
        boolean visible = !browsing && current >= 0;
        dots.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        for (int index = 0; index < dots.getChildCount(); index++) {
            View dot = dots.getChildAt(index);
            dot.setBackground(Ui.shape(activity, index == current ? 0xFFF4F8FF : 0x59FFFFFF, 0, 0, 4));
            ViewGroup.LayoutParams params = dot.getLayoutParams();
            int width = Ui.dp(activity, index == current ? 20 : 7);
            if (params.width != width) {
                params.width = width;
                dot.setLayoutParams(params);
            }
        }
    }

    /**
     * Builds a candidate list by alternating up to 12 recent movies and 12 recent series (movie 0,
     * series 0, movie 1, ...), then hands it to discoverOrigin starting at 0. The list is filled
     * by the first runnable and read by the second.
     */
    void discoverOrigins() {
        final List<Item> candidates = new ArrayList<>();
        activity.work(new Runnable() { @Override public void run() {
            List<Item> movies = activity.session.recent("movie", 12, false);
            List<Item> series = activity.session.recent("series", 12, false);
            for (int index = 0; index < Math.max(movies.size(), series.size()); index++) {
                if (index < movies.size()) candidates.add(movies.get(index));
                if (index < series.size()) candidates.add(series.get(index));
            }
        }}, new Runnable() { @Override public void run() { discoverOrigin(candidates, 0); } });
    }

    /**
     * Checks candidates four at a time; for example, 20 candidates take five rounds. For each item
     * it loads extras, and details when no country is known yet, then flags the batch if any item
     * is a US production. A flagged batch rebuilds the rows, through favoritesChanged when focus
     * is in them so focus is restored. Each round starts the next one until the list ends or this
     * screen stops showing.
     */
    final void discoverOrigin(final List<Item> candidates, final int start) {
        if (start >= candidates.size() || !screens.showing(HomeScreen.this)) return;
        final int end = Math.min(start + 4, candidates.size());
        final List<Item> batch = candidates.subList(start, end);
        final boolean[] found = new boolean[1];
        activity.work(new Runnable() { @Override public void run() {
            activity.session.loadExtras(batch);
            for (Item item : batch) {
                if (activity.session.country(item).isEmpty() && !activity.session.hasDetails(item)) activity.session.loadDetails(item);
                found[0] |= XtreamClient.usProduction(activity.session.country(item));
            }
            // Called from inside the first runnable so the newest lists are requested before the
            // follow-up rebuilds the rows from them.
            if (found[0]) warm(activity.session);
        }}, new Runnable() { @Override public void run() {
            if (!screens.showing(HomeScreen.this)) return;
            if (found[0]) {
                if (rows.hasFocus()) favoritesChanged();
                else fillRows();
            }
            discoverOrigin(candidates, end);
        }});
    }

    /**
     * Rebuilds the whole shelf. Row order is fixed: movies, series, favorites, live TV, then the
     * missing-lists notice. firstCard is reset so the first card added becomes the target for
     * D-pad down from the hero. Only the first two rows request pictures now; later rows request
     * them when focus approaches.
     */
    final void fillRows() {
        rows.removeAllViews();
        shelf.clear();
        tiles.clear();
        slides.clear();
        firstCard = null;
        titles("movie", "Recently added movies", "Movies", "All movies");
        titles("series", "Recently updated series", "Series", "All series");
        favorites();
        channels();
        missing();
        pickSlides();
        for (int index = 0; index < shelf.size() && index < 2; index++) askPictures(shelf.get(index), 0);
        askLookup();
    }

    /**
     * Requests the same newest-20 movie and series lists that titles() reads; it is static so it
     * only needs a session.
     */
    static void warm(Session session) {
        session.newest("movie", 20);
        session.newest("series", 20);
    }

    /**
     * With no remembered card, focus goes to the navigation bar.
     */
    void focusFirst() {
        if (lastKey == null) { activity.focusNav(null); return; }
        focus(lastKey);
    }

    /**
     * Rebuilds after returning from playback. If the hero had focus, or no card was remembered,
     * the hero takes focus; otherwise focus returns to the remembered card by key. lastKey and
     * hero focus are read before fillRows, because the rebuild replaces every card.
     */
    void afterPlayer() {
        String target = lastKey;
        boolean inside = hero.isFocused();
        fillRows();
        if (inside || target == null) hero.requestFocus();
        else focus(target);
    }

    /**
     * Same rebuild-and-restore sequence as afterPlayer, used when favorites change and when origin
     * discovery finds new titles while the rows hold focus.
     */
    void favoritesChanged() {
        String target = lastKey;
        boolean inside = hero.isFocused();
        fillRows();
        if (inside || target == null) hero.requestFocus();
        else focus(target);
    }

    /**
     * target starts as the first tile and is replaced only by an exact key match, so a key whose
     * card vanished in the rebuild falls back to the first card. Only an empty shelf sends focus
     * to the navigation bar.
     */
    private void focus(String key) {
        Tile target = null;
        for (Tile tile : tiles) {
            if (target == null || tile.key().equals(key)) target = tile;
            if (tile.key().equals(key)) break;
        }
        if (target == null) { activity.focusNav(null); return; }
        target.card.requestFocus();
        show(target, true);
    }

    /**
     * Runs one lookup at a time, guarded by asking. Each batch holds up to 12 distinct items from
     * poster tiles whose extras have not been asked for; channel and link tiles have no picture
     * and are skipped. When a batch returns something, posters already requested are shown again
     * with the new data, the hero is refreshed if its item was in the batch, and the next batch
     * starts. A batch that returns nothing ends the chain.
     */
    final void askLookup() {
        if (asking) return;
        final List<Item> ask = new ArrayList<>();
        for (Tile tile : tiles) {
            if (tile.item == null || tile.picture == null || ask.contains(tile.item)
                    || activity.session.extraAsked(tile.item)) continue;
            ask.add(tile.item);
            if (ask.size() == 12) break;
        }
        if (ask.isEmpty()) return;
        asking = true;
        final boolean[] got = new boolean[1];
        activity.work(new Runnable() { @Override public void run() {
            got[0] = activity.session.loadExtras(ask);
        }}, new Runnable() { @Override public void run() {
            asking = false;
            if (!screens.showing(HomeScreen.this)) return;
            if (got[0]) {
                for (Tile tile : tiles) if (tile.picture != null && tile.asked && ask.contains(tile.item)) {
                    activity.art.show(tile.picture, activity.session.poster(tile.item), Ui.dp(activity, 112), Ui.dp(activity, 168), tile.pictured);
                }
                if (shown != null && shown.item != null && ask.contains(shown.item)) show(shown, true);
                askLookup();
            }
        }});
    }

    /**
     * The key is recorded before the background load so a repeat dwell on the same tile doesn't
     * fetch again. The hero is refreshed only if this tile is still shown and details did arrive.
     */
    final void fetch(final Tile tile) {
        tried.add(tile.key());
        activity.work(new Runnable() { @Override public void run() { activity.session.loadDetails(tile.item); }},
                new Runnable() { @Override public void run() { if (shown == tile && activity.session.hasDetails(tile.item)) show(tile, true); } });
    }

    /**
     * One row of the newest 20 titles of a kind, closed by a link card to the full list. The
     * heading uses first when the session reports dates for that kind, and poor otherwise. No row
     * is added when there are no items.
     */
    private void titles(String kind, String first, String poor, String all) {
        List<Item> items = activity.session.newest(kind, 20);
        if (items.isEmpty()) return;
        Row row = row(activity.session.dated(kind) ? first : poor);
        for (Item item : items) poster(new Tile(row, item, null, item.name, null));
        link(new Tile(row, null, kind, all, null), 112, 168, "movie".equals(kind) ? 2 : 3);
    }

    /**
     * Live row order: a Resume card for the last channel unless it is adult; up to 20 non-adult
     * favorites in list order; then up to 20 US and US sports channels not already present; then
     * two link cards. Favorite cards play within the favorites list, other channel cards within all
     * channels.
     */
    private void channels() {
        List<Item> channels = activity.session.items("live");
        if (channels.isEmpty()) return;
        Row row = row("Live TV");
        Item last = activity.session.lastWatched();
        if (last != null && activity.session.adult(last)) last = null;
        if (last != null) {
            Tile tile = new Tile(row, last, null, last.name, null);
            tile.resume = true;
            channel(tile, "Resume");
        }
        Set<String> favorites = activity.session.favorites("live");
        List<Item> loved = new ArrayList<>();
        if (!favorites.isEmpty()) {
            for (Item channel : channels) if (favorites.contains(channel.id) && !activity.session.adult(channel)) {
                loved.add(channel);
                if (loved.size() == 20) break;
            }
        }
        for (Item channel : loved) if (channel != last) channel(new Tile(row, channel, null, channel.name, loved), "Favorite");
        Set<String> skip = new HashSet<>(favorites);
        if (last != null) skip.add(last.id);
        List<Item> picks = new ArrayList<>(activity.session.usChannels());
        picks.addAll(activity.session.usSports());
        int added = 0;
        for (Item live : picks) {
            if (!skip.add(live.id)) continue;
            channel(new Tile(row, live, null, live.name, channels), "CH");
            if (++added == 20) break;
        }
        link(new Tile(row, null, "live", "All channels", null), 172, 104, 1);
        link(new Tile(row, null, MainActivity.SPORTS, "Sports", null), 172, 104, 15);
    }

    /**
     * Channel card: a logo box that starts with letters from the name until askPictures loads the
     * logo, the name on one ellipsized line, and a tag label unless the tag is "CH".
     */
    private void channel(final Tile tile, String tag) {
        FrameLayout card = new FrameLayout(activity);
        card.setBackground(Ui.shape(activity, 0xFF0F2346, 0x24FFFFFF, 1, 8));
        LinearLayout content = Ui.column(activity);
        content.setGravity(Gravity.CENTER);
        content.setPadding(Ui.dp(activity, 6), 0, Ui.dp(activity, 6), 0);
        tile.logo = new LogoBox(activity, 54);
        tile.logo.letters(tile.item.name);
        content.addView(tile.logo, new LinearLayout.LayoutParams(Ui.dp(activity, 112), Ui.dp(activity, 54)));
        TextView name = Ui.line(activity, 14, 0xFFF4F8FF, true);
        name.setSingleLine(true);
        name.setGravity(Gravity.CENTER);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setText(tile.item.name);
        content.addView(name, Ui.fill(activity, 4));
        if (!"CH".equals(tag)) content.addView(Ui.label(activity, tag, 0xFF4DB2FF));
        card.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        add(tile, card, 172, 104);
    }

    /**
     * Poster card: the title text sits under the image view and is hidden by the pictured
     * runnable, which is passed to art.show as its callback.
     */
    private void poster(final Tile tile) {
        FrameLayout card = new FrameLayout(activity);
        card.setBackground(Ui.tile(activity));
        final TextView name = Ui.text(activity, 12, 0xFFF4F8FF, true);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(5);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(Ui.dp(activity, 8), 0, Ui.dp(activity, 8), 0);
        name.setText(tile.item.name);
        card.addView(name);
        tile.picture = new ImageView(activity);
        tile.picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(tile.picture);
        tile.pictured = new Runnable() { @Override public void run() { name.setVisibility(View.INVISIBLE); } };
        add(tile, card, 112, 168);
    }

    /**
     * Requests art for tiles from start+8 back to the row's start, clamped to the row's last
     * index. For example, focusing index 3 of a 21-tile row asks for 11 down to 0. The asked flag
     * ensures each tile is requested once, and link tiles are skipped.
     */
    final void askPictures(Row row, int start) {
        for (int index = Math.min(row.tiles.size() - 1, start + 8); index >= 0; index--) {
            Tile tile = row.tiles.get(index);
            if (tile.asked || tile.item == null) continue;
            tile.asked = true;
            if (tile.picture != null) activity.art.show(tile.picture, activity.session.poster(tile.item),
                    Ui.dp(activity, 112), Ui.dp(activity, 168), tile.pictured);
            else if (tile.logo != null) tile.logo.show(activity.art, tile.item.name, tile.item.art);
        }
    }

    /**
     * icon selects the Icon drawn on the link card; the same numbers are passed to picture()
     * for the hero icon.
     */
    private void link(Tile tile, int w, int h, int icon) {
        FrameLayout card = new FrameLayout(activity);
        card.setBackground(Ui.shape(activity, 0xFF0B1D40, 0x24FFFFFF, 1, 8));
        LinearLayout content = Ui.column(activity);
        content.setGravity(Gravity.CENTER);
        ImageView symbol = new ImageView(activity);
        symbol.setImageDrawable(new Icon(activity, icon, 30, 0xFF4DB2FF));
        content.addView(symbol, new LinearLayout.LayoutParams(Ui.dp(activity, 30), Ui.dp(activity, 30)));
        TextView title = Ui.text(activity, 14, 0xFFF4F8FF, true);
        title.setGravity(Gravity.CENTER);
        title.setText(tile.title);
        content.addView(title, Ui.fill(activity, 8));
        card.addView(content);
        add(tile, card, w, h);
    }

    /**
     * index is the card's position in its row when added, captured for askPictures. Focus enlarges
     * the card, records its key, previews it in the hero without immediate art, prefetches ahead
     * in this row and the start of the next row, and scrolls so the row's top sits at the top of
     * the scroller. The scroll is posted so it runs after the focus change is handled.
     */
    private void add(final Tile tile, FrameLayout card, int w, int h) {
        final Row row = tile.row;
        final int index = row.tiles.size();
        card.setClipToOutline(true);
        card.setFocusable(true);
        card.setForeground(Ui.cardFocus(activity));
        card.setContentDescription(tile.title);
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean focused) {
                view.animate().scaleX(focused ? 1.07f : 1).scaleY(focused ? 1.07f : 1).setDuration(120).start();
                if (!focused) return;
                lastKey = tile.key();
                show(tile, false);
                askPictures(row, index);
                int next = shelf.indexOf(row) + 1;
                if (next < shelf.size()) askPictures(shelf.get(next), 0);
                scroller.post(new Runnable() { @Override public void run() {
                    if (scroller.getScrollY() != row.block.getTop()) scroller.smoothScrollTo(0, row.block.getTop());
                }});
            }
        });
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { open(tile); }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(activity, w), Ui.dp(activity, h));
        params.setMargins(0, 0, Ui.dp(activity, 12), 0);
        row.strip.addView(card, params);
        tile.card = card;
        if (firstCard == null) firstCard = card;
        row.tiles.add(tile);
        tiles.add(tile);
    }

    /**
     * Link cards open a screen or the multi view; the multi view gets the last channel unless it
     * is adult and adult content is locked. Resume cards play through playResume. Channels play
     * their list starting at their own position, or at 0 if absent. Other items open their title
     * page.
     */
    final void open(Tile tile) {
        if (tile.item == null && "multi".equals(tile.target)) {
            Item last = activity.session.lastWatched();
            if (last != null && activity.session.adult(last) && !activity.session.adultUnlocked()) last = null;
            activity.multi.open(last);
        } else if (tile.item == null) activity.show(tile.target);
        else if (tile.resume) activity.playResume(tile.item);
        else if ("live".equals(tile.item.kind)) activity.play(tile.list, Math.max(0, tile.list.indexOf(tile.item)), false);
        else screens.openTitle(tile.item);
    }

    /**
     * Creates a rail and appends it to the screen. Every block after the first gets a 10 dp top
     * gap. Clipping is turned off along the chain so enlarged focused cards aren't cut off at the
     * strip edges.
     */
    private Row row(String name) {
        Row row = new Row(name);
        LinearLayout block = Ui.column(activity);
        block.setClipChildren(false);
        TextView heading = Ui.line(activity, 16, 0xFFF4F8FF, true);
        heading.setPadding(Ui.dp(activity, 5), 0, 0, 0);
        heading.setText(name);
        block.addView(heading);
        HorizontalScrollView strip = new HorizontalScrollView(activity);
        strip.setHorizontalScrollBarEnabled(false);
        strip.setClipChildren(false);
        LinearLayout cards = Ui.row(activity);
        cards.setClipChildren(false);
        cards.setPadding(Ui.dp(activity, 5), Ui.dp(activity, 8), Ui.dp(activity, 5), Ui.dp(activity, 8));
        cards.setClipToPadding(false);
        strip.addView(cards);
        block.addView(strip, Ui.fill(activity, 4));
        rows.addView(block, Ui.fill(activity, rows.getChildCount() == 0 ? 0 : 10));
        row.strip = cards;
        row.block = block;
        shelf.add(row);
        return row;
    }

    /**
     * Adds a notice naming each list the session reports as not loaded, joined with "and", for
     * example "Movies and Live TV". It is not a Row, so it has no tiles and the scroller never
     * aligns to it.
     */
    private void missing() {
        List<String> missing = new ArrayList<>();
        if (!activity.session.loaded("movie")) missing.add("Movies");
        if (!activity.session.loaded("series")) missing.add("Series");
        if (!activity.session.loaded("live")) missing.add("Live TV");
        if (missing.isEmpty()) return;
        LinearLayout notice = Ui.row(activity);
        notice.setBackground(Ui.shape(activity, 0x14FFC857, 0x59FFC857, 1, 10));
        notice.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 12), Ui.dp(activity, 16), Ui.dp(activity, 12));
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(new Icon(activity, 18, 22, 0xFFFFC857));
        notice.addView(icon, new LinearLayout.LayoutParams(Ui.dp(activity, 22), Ui.dp(activity, 22)));
        TextView text = Ui.text(activity, 14, 0xFFF4F8FF, false);
        text.setLineSpacing(0, 1.2f);
        text.setText(TextUtils.join(" and ", missing) + " didn't load from the TV provider. Go up to Reload to try again. Everything that did load is here.");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(Ui.dp(activity, 12), 0, 0, 0);
        notice.addView(text, params);
        LinearLayout.LayoutParams rowParams = Ui.fill(activity, rows.getChildCount() == 0 ? 0 : 10);
        rowParams.setMargins(Ui.dp(activity, 5), rowParams.topMargin, Ui.dp(activity, 5), 0);
        rows.addView(notice, rowParams);
    }

    /**
     * Up to 20 non-adult favorite movies, then series in the remaining space, in session list
     * order. The size check doesn't stop the loop, so later favorites are scanned but skipped.
     */
    private void favorites() {
        List<Item> loved = new ArrayList<>();
        for (String kind : new String[] { "movie", "series" }) {
            Set<String> ids = activity.session.favorites(kind);
            if (ids.isEmpty()) continue;
            for (Item item : activity.session.items(kind)) if (ids.contains(item.id) && loved.size() < 20 && !activity.session.adult(item)) loved.add(item);
        }
        if (loved.isEmpty()) return;
        Row row = row("Your favorites");
        for (Item item : loved) poster(new Tile(row, item, null, item.name, null));
    }

    /**
     * Empties both art views and shows neither the icon nor art. Bumping artTurn makes any pending
     * load or fade callback see that it is stale.
     */
    private void clearPicture() {
        artKey = "";
        artTurn++;
        heroIcon.setVisibility(View.INVISIBLE);
        for (ImageView view : art) {
            view.animate().cancel();
            activity.art.show(view, "", 0, 0, null);
        }
    }

    /**
     * With now false, art that differs from the current art is cleared at once, and the real load
     * is deferred by 160 ms through settle; show() cancels a pending settle, so fast scrolling
     * only loads where focus rests. The key prefers the backdrop: backdrop "b" gives "w:b", and an
     * empty backdrop with poster "p" gives "p:p".
     */
    final void picture(String backdrop, String poster, int icon, boolean now) {
        if (!now) {
            boolean changing = !(backdrop.isEmpty() ? "p:" + poster : "w:" + backdrop).equals(artKey);
            if (changing) clearPicture();
            settle = new Runnable() { @Override public void run() {
                settle = null;
                picture(backdrop, poster, icon, true);
            }};
            hero.postDelayed(settle, 160);
            return;
        }
        // The icon is set on every immediate call, even when the art is unchanged, and stays
        // visible until the new art arrives.
        heroIcon.setImageDrawable(new Icon(activity, icon, 120, 0xFF2A62A8).thin());
        boolean glyph = backdrop.isEmpty() && poster.isEmpty();
        String key = backdrop.isEmpty() ? "p:" + poster : "w:" + backdrop;
        if (key.equals(artKey)) return;
        heroIcon.setVisibility(View.VISIBLE);
        artKey = key;
        final int mine = ++artTurn;
        // With no backdrop and no poster, both art views are emptied so only the icon remains.
        if (glyph) {
            for (ImageView view : art) {
                view.animate().cancel();
                activity.art.show(view, "", 0, 0, null);
            }
            return;
        }
        // Double buffer: the hidden view is reset, made transparent and raised above the current
        // one while the current one fades out. It is emptied after the fade only if no newer
        // picture has started.
        final int incoming = 1 - front;
        final ImageView fresh = art[incoming], old = art[front];
        fresh.animate().cancel();
        fresh.setAlpha(0f);
        fresh.bringToFront();
        old.animate().cancel();
        old.animate().alpha(0f).setDuration(320).withEndAction(new Runnable() {
            @Override public void run() { if (mine == artTurn) activity.art.show(old, "", 0, 0, null); }
        }).start();
        // Runs when the image has loaded. Only the latest request may hide the icon, swap front
        // and fade the new view in.
        final Runnable done = new Runnable() { @Override public void run() {
            if (mine != artTurn) return;
            heroIcon.setVisibility(View.INVISIBLE);
            front = incoming;
            fresh.animate().cancel();
            fresh.setAlpha(0f);
            fresh.animate().alpha(1f).setDuration(320).start();
        }};
        fresh.setTag(null);
        // Channel logos are fitted inside the box instead of cropped.
        boolean logo = icon == 1;
        fresh.setScaleType(logo ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        int inset = logo ? Ui.dp(activity, 14) : 0;
        fresh.setPadding(inset, inset, inset, inset);
        activity.art.show(fresh, backdrop.isEmpty() ? poster : backdrop,
                Ui.dp(activity, artW), Ui.dp(activity, heroH), done, logo);
    }

    /**
     * The service line takes priority over the provider line. Each is shown only when its color
     * equals one of the two compared values; otherwise the chip is hidden.
     */
    void refreshAlert() {
        String text;
        if (activity.serviceColor() == 0xFFFFC857 || activity.serviceColor() == 0xFFFF7A7A) text = activity.serviceLine();
        else if (activity.providerColor() == 0xFFFFC857 || activity.providerColor() == 0xFFFF7A7A) text = activity.providerLine();
        else text = "";
        alert.setText(text);
        alert.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The key reads "OK" while focus is on the hero or inside the rows, since OK then opens the
     * tile, and "▼" otherwise.
     */
    final void hint() {
        boolean inside = hero.isFocused() || rows.hasFocus();
        hintKey.setText(inside ? "OK" : "▼");
        hintKey.setVisibility(action.isEmpty() ? View.GONE : View.VISIBLE);
        hintWords.setText(action);
    }

    /**
     * Hero state for an empty shelf: no shown tile, no action and no hint key. Icon 17 is drawn
     * with no art, and markDots hides the dots because nothing is shown.
     */
    private void showNothing() {
        shown = null;
        heroLabel.setText("CLOUD9 FREEDOMTV");
        heroTitle.setText("Nothing to show here yet");
        heroStars.setVisibility(View.GONE);
        heroFacts.setText(activity.providerLine());
        heroPlot.setText("The lists came back empty. Go up to Reload to ask again, or open Settings to see what this device, Cloud9 and the TV service each report.");
        action = "";
        heroSource.setText("");
        picture("", "", 17, true);
        hint();
        markDots();
    }

    /**
     * Alternates movies and series from all rows except favorites, stopping at 8; for example, 5
     * movies and 2 series give M S M S M M M. With no titles at all, the link cards become the
     * slides. Dots are built only for two or more slides. After a rebuild every tile is a new
     * object, so a previously shown tile is never found and the first slide is shown; focus()
     * later replaces it with the refocused card.
     */
    private void pickSlides() {
        List<Tile> films = new ArrayList<>(), shows = new ArrayList<>();
        for (Tile tile : tiles) {
            if (tile.item == null || "Your favorites".equals(tile.row.name)) continue;
            if ("movie".equals(tile.item.kind)) films.add(tile);
            if ("series".equals(tile.item.kind)) shows.add(tile);
        }
        for (int index = 0; slides.size() < 8 && (index < films.size() || index < shows.size()); index++) {
            if (index < films.size()) slides.add(films.get(index));
            if (index < shows.size() && slides.size() < 8) slides.add(shows.get(index));
        }
        if (slides.isEmpty()) {
            for (Tile tile : tiles) if (tile.item == null) slides.add(tile);
        }
        slide = 0;
        dots.removeAllViews();
        for (int index = 0; index < slides.size() && slides.size() > 1; index++) {
            View dot = new View(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(activity, 7), Ui.dp(activity, 7));
            params.setMargins(index == 0 ? 0 : Ui.dp(activity, 7), 0, 0, 0);
            dots.addView(dot, params);
        }
        if (shown == null || !tiles.contains(shown)) {
            if (slides.isEmpty()) showNothing();
            else show(slides.get(0), true);
        }
    }
}
