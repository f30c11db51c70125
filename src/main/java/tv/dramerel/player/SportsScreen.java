/*
 * Runs the Sports browser: a column of sections, the groups of the marked section and the channels
 * of the marked group, each drawn by a Rows adapter whose current field is the marked
 * row. Moving through the first two columns marks a row at once but puts off the refill through
 * settle(), a 140 ms debounce that settleNow() forces whenever a click, Back, a search change or a
 * place restore needs the columns to agree. refill() picks either the group's channels or the
 * search hits. showChannels() then folds multi-feed channels into groupOf, sets channels and rows
 * together and updates the strip through showChosen(). build() must run before any other method,
 * because it creates every view they touch.
 */
package tv.dramerel.player;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.cloud9.core.ChannelFeeds;
import tv.cloud9.core.SportsGuide;
import tv.cloud9.core.XtreamClient;

/**
 * Sports: its sections, the lists inside the section chosen and the channels of the
 * list chosen, in three columns, with a strip of buttons for the channel marked.
 */
final class SportsScreen {

    final MainActivity activity;
    final Screens screens;

    /**
     * Sections in display order; sectionRows.current indexes into this list.
     */
    final List<SportsGuide.Section> guide;

    /** The groups and channels on show. */
    List<SportsGuide.Group> groups = new ArrayList<SportsGuide.Group>();
    /**
     * Always the list behind channelRows' rows: showChannels replaces both together, and
     * Rows.getView reads it by row position.
     */
    List<XtreamClient.Item> channels = new ArrayList<XtreamClient.Item>();

    /** The fill waiting for the section or group selection to rest, set by settle(). */
    Runnable pending;

    /** Non-null while the channel column lists that channel's feeds, not a group. */
    ChannelFeeds.Group feedsView;

    private TextView empty;
    ListView sectionList;   // the sections
    ListView groupList;     // the lists inside it
    ListView channelList;   // the channels of that list
    SearchBox search;

    Rows sectionRows;
    Rows groupRows;
    Rows channelRows;
    private TextView groupLabel;
    private TextView channelLabel;

    /** Shown only for a channel that groups more than one feed; lists those feeds. */
    private Button feedsButton;

    // The strip under the columns.
    private TextView chosen;
    private Button catchupButton;
    /** Not built on this screen, so it stays null; every use checks for that. */
    private Button multiButton;
    private Button favoriteButton;
    /**
     * The last text put on the favorite button, so showChosen resets the button only when the
     * action changes.
     */
    private String favoriteShown;

    /** Live category id to its name, shown in the strip. */
    private final Map<String, String> categoryNames = new HashMap<String, String>();

    /** Id of a group's first channel to its feeds, for channels with more than one
     *  feed. Cleared whenever the channel column is refilled. */
    final Map<String, ChannelFeeds.Group> groupOf = new HashMap<String, ChannelFeeds.Group>();

    /**
     * Builds the category-name map up front from the session's live categories; no views exist
     * until build() runs.
     */
    SportsScreen(MainActivity activity, Screens screens, List<SportsGuide.Section> guide) {
        this.activity = activity;
        this.screens = screens;
        this.guide = guide;
        for (XtreamClient.Category c : activity.session.categories("live"))
            categoryNames.put(c.id, c.name);
    }

    /**
     * Drops a deferred fill that has not run yet. settle always posts on sectionList, whichever
     * column queued the fill, so that is where it is removed.
     */
    final void cancelSettle() {
        if (pending != null) {
            sectionList.removeCallbacks(pending);
            pending = null;
        }
    }

    /**
     * Adds one labelled column to the parent and returns its list. The weight sizes the column,
     * and a weight of 44 also marks the channel column, the only one given the empty-message
     * overlay that showChannels writes to.
     */
    private ListView column(LinearLayout parent, TextView label, int weight) {
        LinearLayout c = Ui.column(activity);
        c.addView(label);
        ListView list = Ui.list(activity);
        // Zero height with weight 1 lets the list take whatever height the label leaves in the
        // column.
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        p.setMargins(0, Ui.dp(activity, 8), 0, 0);
        if (weight == 44) {
            // The empty message sits over the list, ignoring the rows there are not.
            FrameLayout stack = new FrameLayout(activity);
            stack.addView(list);
            empty = Ui.text(activity, 16, 0xffb4c3dc, false);
            empty.setGravity(Gravity.CENTER);
            empty.setLineSpacing(0, 1.25f);
            empty.setBackground(Ui.shape(activity, 0x0dffffff, 0, 0, 6));
            empty.setPadding(Ui.dp(activity, 22), Ui.dp(activity, 22),
                    Ui.dp(activity, 22), Ui.dp(activity, 22));
            empty.setVisibility(View.GONE);
            stack.addView(empty, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            c.addView(stack, p);
        } else {
            c.addView(list, p);
        }
        parent.addView(c, Ui.weighted(weight));
        return list;
    }

    /**
     * The channel marked in the channel column, or null when nothing is marked (current is -1
     * after an empty fill) or the index lies past the list.
     */
    final XtreamClient.Item current() {
        int i = channelRows.current;
        return (i >= 0 && i < channels.size()) ? channels.get(i) : null;
    }

    /** Fill the group column from section i and open its first group. */
    final void fillSection(int i) {
        SportsGuide.Section s = guide.get(i);
        groups = s.groups;
        List<String[]> rows = new ArrayList<String[]>();
        // Counts use US grouping, so 1234 channels show as "1,234"; the note becomes the row's
        // third field.
        for (SportsGuide.Group g : groups)
            rows.add(new String[] { pretty(g.name),
                    String.format(Locale.US, "%,d", g.channels.size()), g.note });
        // With current at -1, group() returns null until openGroup marks a row, and mark then sees
        // a real change, so row 0 is redrawn as marked.
        groupRows.current = -1; // nothing open yet
        groupRows.set(rows);
        groupLabel.setText((s.name + "  ·  " + Screens.count(groups.size(), "list", "lists"))
                .toUpperCase(Locale.ROOT));
        // Scrolls back to the top. openGroup(0) then marks the first group and refills the
        // channels, or does nothing if the section has no groups.
        groupList.setSelection(0);
        openGroup(0);
    }

    /** The group on show, or null. */
    private SportsGuide.Group group() {
        int i = groupRows.current;
        return (i >= 0 && i < groups.size()) ? groups.get(i) : null;
    }

    /** The list that is on show, to title the channels it fills. */
    final String listName() {
        SportsGuide.Group g = group();
        return (g == null) ? section().name : pretty(g.name);
    }

    /**
     * Works only from the grouped view, when the marked channel heads a group of several feeds.
     * feedsView is set first so that showChannels lists those feeds as they are, without
     * regrouping them, and titles the column "Feeds of …".
     */
    final void openFeeds() {
        XtreamClient.Item item = current();
        ChannelFeeds.Group feeds = (item != null && feedsView == null)
                ? groupOf.get(item.id) : null;
        if (feeds == null) return;
        feedsView = feeds;
        showChannels(feeds.feeds, "", "");
        channelList.requestFocus();
    }

    /**
     * Out-of-range indexes are ignored, including 0 on a section with no groups. Clearing
     * feedsView makes the refill show the group rather than a feed list left open.
     */
    final void openGroup(int i) {
        if (i < 0 || i >= groups.size()) return;
        groupRows.mark(groupList, i);
        feedsView = null;
        refill();
    }

    /**
     * Marks the section, then rebuilds the group column and opens its first group; a caller that
     * hovered first cancels the pending fill, as the section click does.
     */
    final void openSection(int i) {
        if (i < 0 || i >= guide.size()) return;
        sectionRows.mark(sectionList, i);
        fillSection(i);
    }

    /** An all-capitals name longer than four letters, without "|", in title case;
     *  its short words, except "sky" and "fox", stay in capitals. */
    private static String pretty(String name) {
        // Worked example: "TENNIS ALL DAY" is all capitals, longer than four letters and has no
        // "|", so it becomes "Tennis ALL DAY", because three-letter words keep their capitals;
        // "GOLF" is only four letters and is returned unchanged.
        if (name.equals(name.toUpperCase(Locale.ROOT)) && name.length() > 4
                && !name.contains("|")) {
            StringBuilder b = new StringBuilder();
            // Splitting on single spaces turns a doubled space into an empty word, which takes the
            // capitals branch and comes back empty, so charAt(0) is never reached for it.
            for (String w : name.toLowerCase(Locale.ROOT).split(" ")) {
                if (b.length() > 0) b.append(' ');
                b.append(w.length() <= 3 && !"sky".equals(w) && !"fox".equals(w)
                        ? w.toUpperCase(Locale.ROOT)
                        : Character.toUpperCase(w.charAt(0)) + w.substring(1));
            }
            return b.toString();
        }
        return name;
    }

    /**
     * Rebuilds the channel column from the marked group, or from search hits when a query is
     * typed. It leaves feedsView as it is, so callers clear it first when they leave a feed list.
     */
    final void refill() {
        SportsGuide.Group g = group();
        String query = search.query();

        // With no query, a marked group shows its channels and an explanatory empty message; with
        // no group marked, the column is empty and has no message.
        if (query.isEmpty()) {
            showChannels(g == null ? new ArrayList<XtreamClient.Item>() : g.channels,
                    listName(),
                    g == null ? "" : "Nothing in this account's list is named or filed as "
                            + listName() + ".");
            return;
        }

        // narrowed to the list on show, or all of Sports?
        boolean narrow = search.within() && g != null;
        // Searching is narrowed only when within() holds and a group is marked; otherwise every
        // channel from SportsGuide.all(guide) is tried. Example: "Derby" becomes the needle
        // "derby", and the column is titled "\"Derby\" in <list>".
        String needle = query.toLowerCase(Locale.ROOT);
        List<XtreamClient.Item> hit = new ArrayList<XtreamClient.Item>();
        for (XtreamClient.Item c : narrow ? g.channels : SportsGuide.all(guide))
            if (c.matchesSearch(needle)) hit.add(c);

        String where = narrow ? listName() : "all Sports";
        // The empty message adds a hint to widen the search only when the search was narrowed.
        showChannels(hit, "\"" + query + "\" in " + where,
                "Nothing in " + where + " matches \"" + query + "\"."
                        + (narrow ? "\nChange Search in to look through all Sports." : ""));
    }

    private SportsGuide.Section section() {
        // A current of -1 reads as the first section, so listName always has a section name to
        // fall back on.
        return guide.get(Math.max(0, sectionRows.current));
    }

    /**
     * Debounce for hover: each call replaces the previous pending fill, so moving quickly past
     * five sections fills only the fifth, 140 ms after the selection stops. The wrapper clears
     * pending before it runs, so settleNow and cancelSettle then find nothing left to do.
     */
    final void settle(final Runnable r) {
        cancelSettle();
        pending = new Runnable() {
            public void run() {
                pending = null;
                r.run();
            }
        };
        // Runs only once the selection has rested for 140 ms; a newer one cancels it.
        sectionList.postDelayed(pending, 140);
    }

    /**
     * Runs a waiting fill at once, so that code about to read groups, channels or a current index
     * sees contents that match the marked row. The runnable is taken before cancelSettle nulls the
     * field.
     */
    final void settleNow() {
        Runnable p = pending;
        if (p == null) return;
        cancelSettle();
        p.run();
    }

    /**
     * The one place the channel column is filled. It rewrites groupOf, channels, the rows, the
     * label, the empty message and the strip together, so they never disagree.
     */
    private void showChannels(List<XtreamClient.Item> items, String name, String emptyText) {
        // Ids from the previous fill must not point at groups that are no longer on show.
        groupOf.clear();

        // In a feed list, each feed's label is shown beside it and read by the same row index as
        // the feed.
        List<String> feedLabels = feedsView != null ? ChannelFeeds.feedLabels(feedsView) : null;
        // Unless the all-feeds setting is on, channels are collapsed to one row per group, headed
        // by the group's first channel. That row keeps the first channel's id, which is the key
        // into groupOf.
        if (feedsView == null && !Screens.allFeeds(activity)) {
            // One row for each group of feeds, remembering groups of more than one.
            List<XtreamClient.Item> kept = new ArrayList<XtreamClient.Item>();
            for (ChannelFeeds.Group g : ChannelFeeds.grouped(items)) {
                kept.add(g.first);
                if (g.feeds.size() > 1) groupOf.put(g.first.id, g);
            }
            items = kept;
        }
        channels = items;
        List<String[]> rows = new ArrayList<String[]>();
        for (int i = 0; i < channels.size(); i++) {
            XtreamClient.Item c = channels.get(i);
            // Each row is name, number and detail: a group shows its own name and all its feed
            // labels joined with " · ", a feed shows its label, and a plain channel shows nothing.
            ChannelFeeds.Group group = groupOf.get(c.id);
            rows.add(new String[] {
                    group != null ? group.name : c.name,
                    String.valueOf(c.number),
                    group != null ? TextUtils.join(" · ", ChannelFeeds.feedLabels(group))
                            : feedLabels != null ? feedLabels.get(i) : "" });
        }
        // Marks the first row of a non-empty fill, so current() and the strip name a channel
        // straight away; -1 makes current() return null.
        channelRows.current = channels.isEmpty() ? -1 : 0;
        channelRows.set(rows);

        // A feed list of three, for example, reads "FEEDS OF <NAME>  ·  3"; otherwise the label is
        // the name and a counted noun, upper-cased with the root locale.
        channelLabel.setText((feedsView != null
                ? "Feeds of " + feedsView.name + "  ·  " + channels.size()
                : name + "  ·  "
                        + Screens.count(channels.size(), "channel", "channels"))
                .toUpperCase(Locale.ROOT));
        empty.setText(emptyText);
        empty.setVisibility(channels.isEmpty() ? View.VISIBLE : View.GONE);
        // An invisible list keeps its place under the empty message but cannot take focus, which
        // is why callers send focus to the group column when channels is empty.
        channelList.setVisibility(channels.isEmpty() ? View.INVISIBLE : View.VISIBLE);

        channelList.setSelection(0);
        showChosen();
    }

    /** Set the strip and its buttons for the channel row marked. */
    final void showChosen() {
        XtreamClient.Item it = current();
        ChannelFeeds.Group g = (it != null && feedsView == null)
                ? groupOf.get(it.id) : null;
        String category = it != null ? categoryNames.get(it.categoryId) : null;
        // The strip reads like "OK  Watch 105  <name>   ·   <category>"; the category is left off
        // when its id is not among the live categories.
        chosen.setText(it == null ? "" : "OK  Watch " + it.number + "  "
                + (g != null ? g.name : it.name) + (category == null ? "" : "   ·   " + category));

        // A button about to be hidden must not keep the focus; hand it back to a list.
        View focused = activity.getCurrentFocus();
        // When no channel is marked, the channel column is empty and cannot hold focus, so focus
        // goes to the group column instead.
        if ((g == null && focused == feedsButton)
                || (it == null && focused != null && (focused == catchupButton
                        || focused == multiButton || focused == favoriteButton)))
            (it == null ? groupList : channelList).requestFocus();

        // The Feeds button only for a channel that groups more than one feed.
        feedsButton.setVisibility(g != null ? View.VISIBLE : View.GONE);
        if (g != null)
            Ui.setAction(feedsButton, "Feeds · " + g.feeds.size(), 19);

        // The tool buttons show only while a channel is marked; multiButton is skipped while it is
        // null.
        boolean hasTools = it != null;
        catchupButton.setVisibility(hasTools ? View.VISIBLE : View.GONE);
        if (multiButton != null) multiButton.setVisibility(hasTools ? View.VISIBLE : View.GONE);
        favoriteButton.setVisibility(hasTools ? View.VISIBLE : View.GONE);
        // Focus links are rewired for each channel: moving right from the list, and left from
        // Catch-up, passes through the Feeds button only while it is visible.
        channelList.setNextFocusRightId((g != null ? feedsButton : catchupButton).getId());
        catchupButton.setNextFocusLeftId((g != null ? feedsButton : channelList).getId());

        // Catch-up stays visible but is marked unavailable, with a matching spoken description,
        // when the channel keeps no archive days.
        boolean catchup = it != null && it.archiveDays > 0;
        Ui.setAvailable(catchupButton, catchup);
        catchupButton.setContentDescription(
                catchup ? "Catch-up" : "Catch-up, not available on this channel");
        boolean fav = it != null && activity.session.isFavorite(it);
        String action = fav ? "Remove Favorite" : "Add Favorite";
        if (!action.equals(favoriteShown)) {
            Ui.setAction(favoriteButton, action, fav ? 22 : 21);
            favoriteShown = action;
        }
    }

    /**
     * On return from playback, the last-watched channel becomes current and is scrolled to, if it
     * is in the column; the loop does not stop early, so the last matching row wins.
     */
    void afterPlayer() {
        // Mark the channel last watched, if it is on show.
        XtreamClient.Item last = activity.session.lastWatched();
        for (int i = 0; last != null && i < channels.size(); i++)
            if (channels.get(i).id.equals(last.id)) {
                channelRows.current = i;
                channelList.setSelection(i);
            }
        // Every row is redrawn, because channel rows read favorites from the session each time
        // they bind.
        channelRows.notifyDataSetChanged();
        showChosen();
        (channels.isEmpty() ? groupList : channelList).requestFocus();
    }

    /**
     * Must run once before any other method. It creates the views, adapters, ids, focus links and
     * listeners, then fills the section column and opens the first section, which needs search to
     * exist because refill reads its query.
     */
    View build() {
        LinearLayout root = Ui.column(activity);

        LinearLayout row = Ui.row(activity);
        row.setGravity(Gravity.TOP);
        // Weights 23, 33 and 44 set the relative widths of the columns; 44 also selects the
        // channel column's empty overlay in column().
        sectionList = column(row, Ui.label(activity, "Browse sports", 0xff8497b8), 23);
        Ui.divider(activity, row, 14);
        groupLabel = Ui.label(activity, "", 0xff8497b8);
        groupList = column(row, groupLabel, 33);
        Ui.divider(activity, row, 14);
        channelLabel = Ui.label(activity, "", 0xff8497b8);
        channelList = column(row, channelLabel, 44);
        root.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        // The strip under the columns: the channel marked and its buttons.
        LinearLayout tools = Ui.row(activity);
        chosen = Ui.line(activity, 14, 0xffb4c3dc, false);
        tools.addView(chosen, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        feedsButton = Ui.action(activity, "Feeds", 19);
        feedsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openFeeds();
            }
        });
        tools.addView(feedsButton, Ui.wrap(activity, 12, 0));
        catchupButton = Ui.action(activity, "Catch-up", 20);
        catchupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                screens.catchup(current());
            }
        });
        tools.addView(catchupButton, Ui.wrap(activity, 8, 0));
        favoriteButton = Ui.action(activity, "Add Favorite", 21);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                XtreamClient.Item it = current();
                if (it == null) return;
                activity.session.toggleFavorite(it);
                channelRows.notifyDataSetChanged();
                showChosen();
            }
        });
        tools.addView(favoriteButton, Ui.wrap(activity, 8, 0));
        root.addView(tools, Ui.fill(activity, 10));

        // Kinds 0, 1 and 2 choose the section, group and channel row layouts in the adapter.
        sectionRows = new Rows(this, 0);
        groupRows = new Rows(this, 1);
        channelRows = new Rows(this, 2);
        sectionList.setAdapter(sectionRows);
        groupList.setAdapter(groupRows);
        channelList.setAdapter(channelRows);

        // Views need ids before the focus links below can name them.
        sectionList.setId(View.generateViewId());
        groupList.setId(View.generateViewId());
        channelList.setId(View.generateViewId());
        feedsButton.setId(View.generateViewId());
        catchupButton.setId(View.generateViewId());
        if (multiButton != null) multiButton.setId(View.generateViewId());
        favoriteButton.setId(View.generateViewId());
        sectionList.setNextFocusRightId(groupList.getId());
        groupList.setNextFocusLeftId(sectionList.getId());
        groupList.setNextFocusRightId(channelList.getId());
        channelList.setNextFocusLeftId(groupList.getId());
        // Right from a channel goes to its buttons.
        channelList.setNextFocusRightId(catchupButton.getId());
        feedsButton.setNextFocusLeftId(channelList.getId());
        feedsButton.setNextFocusUpId(channelList.getId());
        feedsButton.setNextFocusRightId(catchupButton.getId());
        catchupButton.setNextFocusLeftId(channelList.getId());
        catchupButton.setNextFocusUpId(channelList.getId());
        catchupButton.setNextFocusRightId(
                (multiButton != null ? multiButton : favoriteButton).getId());
        if (multiButton != null) {
            multiButton.setNextFocusLeftId(catchupButton.getId());
            multiButton.setNextFocusUpId(channelList.getId());
            multiButton.setNextFocusRightId(favoriteButton.getId());
        }
        favoriteButton.setNextFocusLeftId(
                (multiButton != null ? multiButton : catchupButton).getId());
        favoriteButton.setNextFocusUpId(channelList.getId());
        // Nothing lies to the right of a favourite, so focus stays put when you press there.
        favoriteButton.setNextFocusRightId(favoriteButton.getId());

        // Each Place tells keepPlace which row to hold. The group and channel places first run any
        // pending fill, so the index they report belongs to the contents on show.
        final Ui.Place sectionPlace = new Ui.Place() {
            int position() {
                return sectionRows.current;
            }
        };
        final Ui.Place groupPlace = new Ui.Place() {
            int position() {
                settleNow();
                return groupRows.current;
            }
        };
        final Ui.Place channelPlace = new Ui.Place() {
            int position() {
                settleNow();
                return channelRows.current;
            }
        };
        Ui.keepPlace(sectionList, sectionPlace);
        Ui.keepPlace(groupList, groupPlace);
        Ui.keepPlace(channelList, channelPlace);

        // Search looks through all of Sports or only the list on show.
        search = new SearchBox(activity, "All Sports", "This list",
                new SearchBox.Listener() {
                    public void changed() {
                        settleNow(); // its lists were about to repopulate under it
                        // Clearing feedsView makes a new query search the channels rather than an
                        // open feed list.
                        feedsView = null;
                        refill();
                    }
                });
        search.setBelow(channelList.getId());

        // Hovering a section marks it at once and puts off the refill through settle; repeated or
        // out-of-range positions are ignored.
        OnItemSelectedListener hover = new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Ignore selections made while the list is restoring its place.
                if (sectionPlace.settling) return;
                if (pos == sectionRows.current || pos < 0 || pos >= guide.size()) return;
                sectionRows.mark(sectionList, pos);
                settle(new Runnable() {
                    public void run() {
                        fillSection(pos);
                    }
                });
            }

            public void onNothingSelected(AdapterView<?> p) {}
        };
        sectionList.setOnItemSelectedListener(hover);
        // A click first clears the search. It then either opens a new section at once, cancelling
        // any hover fill, or finishes the pending fill for the section already marked.
        sectionList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                search.clear();
                if (pos != sectionRows.current) {
                    cancelSettle();
                    openSection(pos);
                } else {
                    settleNow();
                }
                // With a single list, OK goes straight on to its channels.
                (groups.size() > 1 ? groupList : channelList).requestFocus();
            }
        });

        // The same deferral for groups; the deferred fill also leaves any open feed list.
        OnItemSelectedListener groupHover = new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (groupPlace.settling) return;
                if (pos == groupRows.current || pos < 0 || pos >= groups.size()) return;
                groupRows.mark(groupList, pos);
                settle(new Runnable() {
                    public void run() {
                        feedsView = null;
                        refill();
                    }
                });
            }

            public void onNothingSelected(AdapterView<?> p) {}
        };
        groupList.setOnItemSelectedListener(groupHover);
        groupList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                search.clear();
                if (pos != groupRows.current) {
                    cancelSettle();
                    openGroup(pos);
                } else {
                    settleNow();
                }
                // An empty channel list is invisible and cannot hold focus, so focus then stays in
                // the group column.
                if (!channels.isEmpty()) channelList.requestFocus();
            }
        });

        // Channel moves are not deferred: they change only the marked row and the strip.
        OnItemSelectedListener pick = new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (channelPlace.settling) return;
                if (pos == channelRows.current) return;
                channelRows.current = pos;
                showChosen();
            }

            public void onNothingSelected(AdapterView<?> p) {}
        };
        channelList.setOnItemSelectedListener(pick);
        channelList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Finishes a pending fill first; the bounds check then skips a click position that
                // the refilled list no longer has.
                settleNow();
                if (pos >= channels.size()) return;
                channelRows.current = pos;
                // The whole column and the index go to the player, titled "Sports · " and the
                // list's name.
                activity.play(channels, pos, false, "Sports · " + listName());
            }
        });

        // Leaves every key to the list itself.
        channelList.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int code, KeyEvent e) {
                return false;
            }
        });

        // Section rows carry the name and total count, with an empty note.
        List<String[]> rows = new ArrayList<String[]>();
        for (SportsGuide.Section s : guide)
            rows.add(new String[] { s.name,
                    String.format(Locale.US, "%,d", s.count()), "" });
        sectionRows.set(rows);
        openSection(0);
        return root;
    }

    void focusFirst() {
        sectionList.requestFocus();
    }

    /**
     * A pending fill runs first, so each step below sees the columns that match the marked rows.
     * Returns false only when no step applies, such as when focus is already in the section
     * column.
     */
    boolean onBack() {
        settleNow();
        // From the buttons, Back goes to the channel list.
        View focused = activity.getCurrentFocus();
        if (focused != null && (focused == multiButton || focused == favoriteButton
                || focused == feedsButton || focused == catchupButton)) {
            channelList.requestFocus();
            return true;
        }
        // Otherwise it unwinds step by step: open feeds first, then a search in
        // progress, then the columns from right to left.
        if (feedsView != null) {
            // Leaving a feed list regroups the column and re-marks the group's row, found by the
            // id of its first feed, which is the key the grouped row keeps.
            ChannelFeeds.Group feeds = feedsView;
            feedsView = null;
            refill();
            for (int i = 0; i < channels.size(); i++)
                if (channels.get(i).id.equals(feeds.first.id)) {
                    channelRows.current = i;
                    channelList.setSelection(i);
                }
            showChosen();
            channelList.requestFocus();
            return true;
        }
        if (!search.query().isEmpty()) {
            search.clear();
            (channels.isEmpty() ? groupList : channelList).requestFocus();
            return true;
        }
        if (search.has(focused)) {
            (channels.isEmpty() ? groupList : channelList).requestFocus();
            return true;
        }
        // From channels, Back skips the group column when the section has a single list, matching
        // the section click.
        if (focused == channelList) {
            (groups.size() > 1 ? groupList : sectionList).requestFocus();
            return true;
        }
        if (focused == groupList) {
            sectionList.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Adapter behind all three Sports columns: rows holds one String[] per row (name, count or number,
     * note or detail), kind picks the section, group or channel layout, and current is the marked row
     * that SportsScreen both reads and sets. Channel rows also read SportsScreen's channels,
     * feedsView and groupOf by position, so set() must follow any matching change to channels.
     */
    static final class Rows extends MarkedRows {
        final SportsScreen screen;

        Rows(SportsScreen screen, int kind) {
            this.screen = screen;
            this.kind = kind;
        }

        /** kind: 0 sections, 1 groups, 2 channels. */
        final int kind;

        /**
         * Each row has five children in a fixed order (number, logo, name, catch-up icon, meta), and
         * the binding below reads them by index, so new views must keep that order.
         */
        public View getView(int position, View reuse, ViewGroup parent) {
            boolean channel = kind == 2;
            LinearLayout row = (LinearLayout) reuse;
            if (row == null) {
                row = Ui.row(screen.activity);
                row.setMinimumHeight(Ui.dp(screen.activity, channel ? 40 : 36));
                row.setPadding(Ui.dp(screen.activity, 12), 0, Ui.dp(screen.activity, 10), 0);
                TextView number = Ui.line(screen.activity, 14, 0xff8497b8, false);
                TextView name = Ui.line(screen.activity, kind == 1 ? 14 : 16, 0xfff4f8ff, false);
                TextView meta = Ui.line(screen.activity, 14, 0xff8497b8, false);
                meta.setGravity(Gravity.END);
                // Outside the channel column the number and logo get zero width, which hides them
                // without changing the child indexes.
                row.addView(number, new LinearLayout.LayoutParams(
                        channel ? Ui.dp(screen.activity, 44) : 0,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                row.addView(new LogoBox(screen.activity, 34), new LinearLayout.LayoutParams(
                        channel ? Ui.dp(screen.activity, 64) : 0,
                        Ui.dp(screen.activity, 34)) {{
                            setMargins(0, 0, channel ? Ui.dp(screen.activity, 10) : 0, 0);
                        }});
                row.addView(name, new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                ImageView archive = new ImageView(screen.activity);
                archive.setImageDrawable(new Icon(screen.activity, 20, 15, 0xffb4c3dc));
                archive.setContentDescription("Catch-up listed");
                row.addView(archive, new LinearLayout.LayoutParams(
                        Ui.dp(screen.activity, 15), Ui.dp(screen.activity, 15)) {{
                            setMargins(Ui.dp(screen.activity, 8), 0, 0, 0);
                        }});
                row.addView(meta, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                meta.setMinWidth(Ui.dp(screen.activity, channel ? 18 : 30));
                meta.setPadding(Ui.dp(screen.activity, 8), 0, 0, 0);
            }

            String[] data = rows.get(position);
            // Only section and group rows draw the mark; channel rows never take the marked style from
            // current.
            boolean focused = !channel && position == current;
            ((TextView) row.getChildAt(0)).setText(channel ? data[1] : "");
            TextView name = (TextView) row.getChildAt(2);
            name.setText(channel
                    ? Screens.feedText(data[0], data.length > 2 ? data[2] : "") : data[0]);
            name.setTypeface(focused ? Ui.MEDIUM : Typeface.DEFAULT);
            View catchup = row.getChildAt(3);
            TextView meta = (TextView) row.getChildAt(4);
            boolean listed = false;
            if (channel) {
                XtreamClient.Item item = screen.channels.get(position);
                ((LogoBox) row.getChildAt(1)).show(screen.activity.art, item.name, item.art);
                boolean favorite = screen.activity.session.isFavorite(item);
                listed = item.archiveDays > 0;
                // A grouped row shows the star or the catch-up icon if any of its feeds has one; in a
                // feed list each row stands for itself.
                ChannelFeeds.Group feeds = screen.feedsView == null
                        ? screen.groupOf.get(item.id) : null;
                for (int i = 0; feeds != null && i < feeds.feeds.size(); i++) {
                    favorite |= screen.activity.session.isFavorite(feeds.feeds.get(i));
                    listed |= feeds.feeds.get(i).archiveDays > 0;
                }
                meta.setText(favorite ? "★" : "");
                meta.setTextColor(0xffffc53d);
            } else {
                // A group with the note "Live" and the count "1,234" shows "Live  ·  1,234" in the
                // accent colour; without a note it shows just "1,234" in grey.
                String note = data.length > 2 ? data[2] : "";
                meta.setText(note.isEmpty() ? data[1] : note + "  ·  " + data[1]);
                meta.setTextColor(focused ? 0xfff4f8ff : (note.isEmpty() ? 0xff8497b8 : 0xff4db2ff));
            }
            catchup.setVisibility(listed ? View.VISIBLE : View.GONE);
            Ui.setRow(row, kind, focused);
            return row;
        }
    }
}
