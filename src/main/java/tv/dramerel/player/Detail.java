/*
 * Shows a full-screen page for one movie or series on top of the activity's current screen, with
 * artwork, rating stars, facts, plot, a Play button, a favorite toggle and, for a series, an
 * episode list. open() records the item, hides the view underneath and blocks focus from reaching
 * it, then builds the layer and paints it. It starts load() when details or extras are missing.
 * load() runs session lookups through activity.work, then sets loading, failed and episodes and
 * paints again. fill() is the one place that turns this state into visible text, icons and art, so
 * every state change is followed by a call to it.
 */
package tv.dramerel.player;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import tv.cloud9.core.XtreamClient;

/**
 * At most one page is open at a time, and layer is non-null exactly while it is open.
 */
final class Detail {
    final MainActivity activity;
    private final Screens screens;
    private FrameLayout layer;
    private View under;
    /**
     * Holds the focusability the view underneath had before open() blocked it, so close() can put
     * it back.
     */
    private int underFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS;
    /**
     * The view that had focus when the page opened; close() refocuses it only if it is still
     * attached.
     */
    private View returnFocus;
    /**
     * The control that last started playback, either the Play button or the episode list;
     * afterPlayer() returns focus to it.
     */
    View playedFrom;
    private ImageView backdrop;
    private LinearLayout episodePanel;
    private TextView episodeLabel;
    ListView episodeList;
    private ImageView poster;
    private Stars stars;
    private ImageView starView;
    private TextView title;
    private TextView facts;
    private TextView plot;
    private TextView source;
    private TextView note;
    private Button play;
    private Button favorite;
    XtreamClient.Item item;
    /**
     * Index of the episode last started from the list, used to choose the list selection when
     * focus enters the list.
     */
    int episodeAt = 0;
    /**
     * The series' episodes; it stays empty until the series details have loaded.
     */
    List<XtreamClient.Item> episodes = Collections.emptyList();
    boolean loading;
    boolean failed;
    /**
     * Set when the favorite is toggled and passed to screens.titleClosed() on close.
     */
    boolean savedChanged;

    Detail(MainActivity activity, Screens screens) {
        this.activity = activity;
        this.screens = screens;
    }

    /**
     * Must run after item is set, because it reads the item's kind and version. A series gets the
     * episode panel and a movie gets the poster, and only that branch's fields are assigned here,
     * which is why fill() checks poster for null and touches episode views only for a series.
     */
    private FrameLayout build() {
        FrameLayout root = new FrameLayout(activity);
        root.setBackground(Ui.stage(activity));
        root.setForeground(Ui.stageEdge(activity));
        root.setClipToOutline(true);

        backdrop = new ImageView(activity);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The art takes a fixed 660dp strip at the end edge, and the fade below is laid over
        // exactly the same area.
        FrameLayout.LayoutParams art = new FrameLayout.LayoutParams(
                Ui.dp(activity, 660), FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.END);
        root.addView(backdrop, art);

        View fade = new View(activity);
        fade.setBackground(Ui.stageFade());
        // Copying the params gives the fade its own LayoutParams object instead of sharing the
        // backdrop's.
        root.addView(fade, new FrameLayout.LayoutParams(art));

        LinearLayout page = Ui.row(activity);
        page.setGravity(Gravity.TOP);
        page.setPadding(Ui.dp(activity, 30), Ui.dp(activity, 24),
                Ui.dp(activity, 24), Ui.dp(activity, 22));

        LinearLayout body = Ui.column(activity);
        // When versionOf gives an empty string, the label shows only "Series" or "Movie" with no
        // separator.
        String quality = screens.versionOf(item);
        body.addView(Ui.label(activity, (series() ? "Series" : "Movie")
                + (quality.isEmpty() ? "" : "  ·  " + quality), 0xFF4DB2FF));

        title = Ui.display(activity, 30);
        title.setMaxLines(2);
        title.setText(item.name);
        body.addView(title, Ui.fill(activity, 8));

        LinearLayout meta = Ui.row(activity);
        stars = new Stars(activity, 17);
        starView = new ImageView(activity);
        starView.setImageDrawable(stars);
        LinearLayout.LayoutParams starBox = new LinearLayout.LayoutParams(
                stars.getIntrinsicWidth(), stars.getIntrinsicHeight());
        starBox.setMargins(0, 0, Ui.dp(activity, 12), 0);
        meta.addView(starView, starBox);
        facts = Ui.line(activity, 16, 0xFFDCE8FB, false);
        meta.addView(facts, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(meta, Ui.fill(activity, 10));

        plot = Ui.text(activity, 16, 0xFFB4C3DC, false);
        plot.setLineSpacing(0, 1.30f);
        plot.setMaxLines(5);
        plot.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(plot, Ui.fill(activity, 12));

        source = Ui.line(activity, 12, 0xFF8497B8, false);
        body.addView(source, Ui.fill(activity, 8));
        note = Ui.text(activity, 14, 0xFFFFC857, false);
        note.setLineSpacing(0, 1.20f);
        body.addView(note, Ui.fill(activity, 10));
        body.addView(Ui.spring(activity));

        LinearLayout actions = Ui.row(activity);
        play = Ui.primaryButton(activity, "Play", 9);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playFirst();
            }
        });
        actions.addView(play);
        // The text is left empty here; fill() sets the text and icon from the current favorite
        // state.
        favorite = Ui.iconButton(activity, "", 21);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.session.toggleFavorite(item);
                // Marks the change so that closing the page tells Screens a favorite was changed,
                // and fill() then swaps the label and icon.
                savedChanged = true;
                fill();
            }
        });
        actions.addView(favorite, Ui.wrap(activity, 10, 0));
        boolean series = series();
        body.addView(actions);

        page.addView(body, new LinearLayout.LayoutParams(
                Ui.dp(activity, 430), ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout side = new FrameLayout(activity);
        if (series) {
            episodePanel = Ui.column(activity);
            episodePanel.setBackground(Ui.shape(activity, 0xE6061430, 0x24FFFFFF, 1, 12));
            episodePanel.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12),
                    Ui.dp(activity, 14), Ui.dp(activity, 12));
            episodeLabel = Ui.label(activity, "Episodes", 0xFF8497B8);
            episodePanel.addView(episodeLabel);
            episodeList = new ListView(activity) {
                @Override
                protected void onFocusChanged(boolean focused, int direction,
                                              Rect previousRect) {
                    // Passes null in place of the previous rectangle, then sets the selection
                    // itself.
                    super.onFocusChanged(focused, direction, null);
                    // Land on the last played episode when focus enters the list.
                    if (focused && getCount() > 0) {
                        // Clamps the remembered index to the rows that exist. With episodeAt 7 and
                        // 5 rows, the selection is row 4.
                        setSelection(Math.max(0, Math.min(episodeAt, getCount() - 1)));
                    }
                }
            };
            episodeList.setDivider(null);
            episodeList.setDividerHeight(Ui.dp(activity, 4));
            episodeList.setSelector(Ui.rowFocus(activity));
            episodeList.setDrawSelectorOnTop(true);
            episodeList.setVerticalScrollBarEnabled(false);
            episodeList.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return episodes.size();
                }

                @Override
                public Object getItem(int position) {
                    return episodes.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    // Rows are recycled. Child 0 is the episode name and child 1 is the
                    // right-aligned running time, which the code below relies on.
                    LinearLayout row = (LinearLayout) view;
                    if (row == null) {
                        row = Ui.row(activity);
                        row.setMinimumHeight(Ui.dp(activity, 48));
                        row.setPadding(Ui.dp(activity, 16), 0,
                                Ui.dp(activity, 14), 0);
                        row.setBackground(Ui.row(activity, 3, false));
                        row.addView(Ui.line(activity, 16, 0xFFF4F8FF,
                                false), new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        TextView time = Ui.line(activity, 14,
                                0xFF8497B8, false);
                        time.setGravity(Gravity.END);
                        row.addView(time, new LinearLayout.LayoutParams(
                                Ui.dp(activity, 62), ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    XtreamClient.Item episode = episodes.get(position);
                    ((TextView) row.getChildAt(0)).setText(episode.name);
                    ((TextView) row.getChildAt(1)).setText(episode.summary == null
                            ? "" : Screens.length(episode.summary.seconds));
                    return row;
                }
            });
            episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view,
                                        int position, long id) {
                    // Remembers the list and the row so afterPlayer() and the list's focus handler
                    // come back to this episode.
                    playedFrom = episodeList;
                    episodeAt = position;
                    activity.play(episodes, position, false, item.name);
                }
            });
            // Zero height with weight 1 lets the list fill whatever panel height the label leaves.
            LinearLayout.LayoutParams rows = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            rows.setMargins(0, Ui.dp(activity, 8), 0, 0);
            episodePanel.addView(episodeList, rows);
            side.addView(episodePanel, new FrameLayout.LayoutParams(
                    Ui.dp(activity, 330), FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.END));
            // Keep D-pad focus inside the buttons and the episode list.
            play.setId(View.generateViewId());
            // Ids are generated at run time so that the next-focus links below can refer to these
            // views.
            favorite.setId(View.generateViewId());
            episodeList.setId(View.generateViewId());
            play.setNextFocusRightId(favorite.getId());
            favorite.setNextFocusRightId(episodeList.getId());
            play.setNextFocusDownId(episodeList.getId());
            favorite.setNextFocusDownId(episodeList.getId());
            // Pointing a direction at the view itself stops the D-pad from leaving in that
            // direction. Up is stopped on both buttons, and up, down and right are stopped on the
            // list, so left from the list goes back to Play.
            play.setNextFocusUpId(play.getId());
            favorite.setNextFocusUpId(favorite.getId());
            episodeList.setNextFocusLeftId(play.getId());
            episodeList.setNextFocusRightId(episodeList.getId());
            episodeList.setNextFocusUpId(episodeList.getId());
            episodeList.setNextFocusDownId(episodeList.getId());
        } else {
            poster = new ImageView(activity);
            // Only a movie gets a poster, pinned to the bottom end corner at 150 by 225dp.
            poster.setScaleType(ImageView.ScaleType.FIT_END);
            side.addView(poster, new FrameLayout.LayoutParams(
                    Ui.dp(activity, 150), Ui.dp(activity, 225),
                    Gravity.END | Gravity.BOTTOM));
        }
        LinearLayout.LayoutParams sideSize = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        sideSize.setMargins(Ui.dp(activity, 24), 0, 0, 0);
        page.addView(side, sideSize);
        root.addView(page);
        return root;
    }

    final void fill() {
        XtreamClient.Info info = activity.session.shown(item);
        // Uses the rating from the loaded info when it is non-empty, and otherwise the item's own
        // rating. A negative result from outOfFive means there is no rating.
        float score = Stars.outOfFive(info != null && !info.rating.isEmpty()
                ? info.rating : item.rating);
        stars.set(score);
        // With no score the stars are hidden, and facts() is told so through its last argument.
        starView.setVisibility(score >= 0 ? View.VISIBLE : View.GONE);
        facts.setText(Screens.facts(item, info, score < 0));
        String synopsis = info == null ? "" : info.plot;
        // The "no description" message appears only after loading has finished without failing.
        // While loading or after a failure the plot stays blank.
        plot.setText(synopsis.isEmpty()
                ? (loading || failed ? "" : "The provider sent no description for this title.")
                : synopsis);
        boolean enriched = activity.session.usesLookup(item);
        source.setText(enriched ? "Some details from " + activity.session.lookupSource : "");
        source.setVisibility(enriched ? View.VISIBLE : View.GONE);
        // The failure note tells a movie that it can still play, since playFirst() plays a movie
        // without details. A series gets no such line.
        note.setText(failed
                ? "The details didn't load. " + activity.providerLine()
                + "." + (series() ? "" : " You can still play it.") : "");
        note.setVisibility(failed ? View.VISIBLE : View.GONE);

        activity.art.show(backdrop, info != null ? info.backdrop : "",
                Ui.dp(activity, 660), Ui.dp(activity, 390), null);
        if (poster != null) {
            // Prefers the poster from the loaded info and falls back to the session's poster for
            // the item.
            String image = info != null && !info.poster.isEmpty()
                    ? info.poster : activity.session.poster(item);
            activity.art.show(poster, image, Ui.dp(activity, 150),
                    Ui.dp(activity, 225), null);
        }
        boolean saved = activity.session.isFavorite(item);
        favorite.setText(saved ? "Remove Favorite" : "Add Favorite");
        favorite.setContentDescription(saved ? "Remove Favorite" : "Add Favorite");
        Ui.setIcon(favorite, saved ? 22 : 21);

        // A movie stops here because its page has no episode views.
        if (!series()) {
            play.setText("Play");
            return;
        }
        // waiting means the load finished cleanly but the list is empty. In any other state with
        // no failure and no loading, episodes has at least one item, so get(0) below is reached
        // only when it exists.
        boolean waiting = !loading && !failed && episodes.isEmpty();
        // Shows the first episode's name up to its first " · ". For example, "Pilot · S1E1" gives
        // "Play Pilot".
        play.setText(loading ? "Loading episodes…" : failed ? "Try again"
                : waiting ? "No episodes listed"
                : "Play " + first(episodes.get(0).name));
        Ui.setIcon(play, failed ? 5 : 9);
        episodeLabel.setText((loading ? "Episodes" : failed
                ? "Episodes didn't load"
                : Screens.count(episodes.size(), "episode", "episodes"))
                .toUpperCase(Locale.ROOT));
        ((BaseAdapter) episodeList.getAdapter()).notifyDataSetChanged();
        // INVISIBLE rather than GONE keeps the panel's layout, and afterPlayer() then falls back
        // to Play.
        episodeList.setVisibility(episodes.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Returns the text before the first " · ", or the whole name when there is none.
     */
    private static String first(String episode) {
        int cut = episode.indexOf(" · ");
        return cut < 0 ? episode : episode.substring(0, cut);
    }

    /**
     * Captures the item so the completion step can tell whether the page still shows it.
     * loadDetails runs only when details are missing, while loadExtras always runs.
     */
    private void load() {
        final XtreamClient.Item target = item;
        // loading is set only when details are missing, so the page shows a loading state only in
        // that case.
        final boolean needed = loading = !activity.session.hasDetails(target);
        failed = false;
        fill();
        activity.work(new Runnable() {
            @Override
            public void run() {
                if (needed) {
                    activity.session.loadDetails(target);
                }
                activity.session.loadExtras(Collections.singletonList(target));
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Ignore results for a title that is no longer shown.
                if (!isOpen() || item != target) {
                    return;
                }
                loading = false;
                // Success is judged only by whether details now exist, so a problem with the
                // extras alone does not mark the page failed.
                failed = !activity.session.hasDetails(target);
                if (!failed) {
                    episodes = activity.session.details(target).episodes;
                }
                fill();
            }
        });
    }

    /**
     * For a movie, plays a one-item list. For a series, a failed load is retried, which matches
     * the "Try again" label. Playback starts from episode 0 only once episodes are present, so a
     * press while loading does nothing.
     */
    final void playFirst() {
        playedFrom = play;
        if (!series()) {
            List one = new ArrayList();
            one.add(item);
            activity.play(one, 0, false);
        } else if (failed) {
            load();
        } else if (!loading && !episodes.isEmpty()) {
            activity.play(episodes, 0, false, item.name);
        }
    }

    private boolean series() {
        return "series".equals(item.kind);
    }

    /**
     * Falls back to Play when nothing was played yet or when the remembered view is hidden, for
     * example the list while it has no episodes.
     */
    void afterPlayer() {
        View target = playedFrom != null && playedFrom.getVisibility()
                == View.VISIBLE ? playedFrom : play;
        target.requestFocus();
    }

    /**
     * Restores the hidden screen's focusability and visibility, removes the layer and reports
     * whether a favorite changed. Calling it when the page is closed does nothing.
     */
    void close() {
        if (!isOpen()) {
            return;
        }
        if (under != null) {
            if (under instanceof ViewGroup) {
                ((ViewGroup) under).setDescendantFocusability(underFocusability);
            }
            under.setVisibility(View.VISIBLE);
        }
        activity.body.removeView(layer);
        layer = null;
        screens.titleClosed(savedChanged);
        if (returnFocus != null && returnFocus.isAttachedToWindow()) {
            returnFocus.requestFocus();
        }
    }

    boolean isOpen() {
        return layer != null;
    }

    /**
     * Ignored while a page is already open. Per-title state is reset before build(), because
     * build() reads item.
     */
    void open(XtreamClient.Item opened) {
        if (isOpen()) {
            return;
        }
        item = opened;
        episodes = Collections.emptyList();
        episodeAt = 0;
        loading = false;
        failed = false;
        savedChanged = false;
        // Focus is captured before the layer is added, so it still points into the screen
        // underneath.
        returnFocus = activity.getCurrentFocus();
        // The view at index 0 is taken before the layer is added, so it is the screen already
        // showing.
        under = activity.body.getChildCount() > 0 ? activity.body.getChildAt(0) : null;
        layer = build();
        activity.body.addView(layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Hide the screen underneath and keep focus from reaching it.
        if (under != null) {
            under.setVisibility(View.INVISIBLE);
            if (under instanceof ViewGroup) {
                underFocusability = ((ViewGroup) under).getDescendantFocusability();
                ((ViewGroup) under).setDescendantFocusability(
                        ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
        }
        // fill() runs before focus is requested so Play already has its text. load() is skipped
        // only when both the details and the extras were fetched before.
        fill();
        play.requestFocus();
        XtreamClient.Item current = item;
        if (!activity.session.hasDetails(current)
                || !activity.session.extraAsked(current)) {
            load();
        }
        // Cached details show their episodes at once, even if load() is still fetching extras.
        if (activity.session.hasDetails(current)) {
            episodes = activity.session.details(current).episodes;
            fill();
        }
    }

}
