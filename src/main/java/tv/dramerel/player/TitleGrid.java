/*
 * Builds a two-pane browser for one kind of title: a category list on the left and a poster grid
 * on the right. The list holds a Favorites row first, then the session's categories, then an adult
 * lock row when one is allowed. Choosing a row, or typing in the search box, picks a list through
 * openCategory or openSearch, and both hand that list to show, which orders it, rebuilds the
 * version map and refreshes the grid. Both adapters read the shared fields category, categoryIds,
 * categoryRows and shown. build must run before any other method, because it creates every view
 * and the search box the rest of the class uses.
 */
package tv.dramerel.player;

import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tv.cloud9.core.AdultFilter;
import tv.cloud9.core.TitleVersions;
import tv.cloud9.core.XtreamClient;

/**
 * Movies or series: a list of categories on the left, a grid of posters on the right.
 * One implementation serves both kinds.
 */
final class TitleGrid {
    final MainActivity activity;
    final Screens screens;
    /**
     * Only the exact value "movie" counts as movies; any other value is labelled as series in
     * headers and search text.
     */
    private final String kind;   // "movie" for movies

    /**
     * After fillCategories, index 0 always holds FAVORITES, and ADULT, when present, is always
     * last.
     */
    final List<String> categoryIds = new ArrayList<>();       // parallel to categoryRows; favorites at 0
    /**
     * Each row is a String[2] of display name and count text; fillCategories swaps in a new list
     * instead of editing this one.
     */
    List<String[]> categoryRows = new ArrayList<>();            // filled by fillCategories()
    /**
     * The Posters adapter, name() and the grid click handler all index into this list, so it is
     * only replaced inside show().
     */
    List<XtreamClient.Item> shown = new ArrayList<>();                   // displayed items
    /**
     * Index into categoryIds of the open row; it is -1 until the first openCategory, and the
     * Categories adapter highlights the row that matches it.
     */
    int category = -1;
    private TextView categoriesHeader;
    private TextView header, chosen, facts, empty;  // right pane: what's open, current title, info
    ListView categoryList;
    GridView posterGrid;
    /**
     * Non-null only between scheduling a deferred open and that open running or being cancelled.
     */
    Runnable pending;                               // deferred category open
    SearchBox search;                               // placed below the poster grid
    /** version info per title id, rebuilt on every show */
    Map versions = new HashMap();
    final Categories categories = new Categories();
    private final Posters posters = new Posters();

    /**
     * Stores references only; no views exist until build() runs.
     */
    TitleGrid(MainActivity activity, Screens screens, String kind) {
        this.activity = activity;
        this.screens = screens;
        this.kind = kind;
    }

    private boolean movies() {
        return "movie".equals(kind);
    }

    /**
     * Returns the root row; the side column and the contents column share the width 24 to 76 by
     * weight.
     */
    View build() {
        LinearLayout both = Ui.row(activity);
        both.setGravity(Gravity.TOP);

        LinearLayout side = Ui.column(activity);
        side.addView(categoriesHeader = Ui.label(activity, "Categories", 0xFF8497B8));
        categoryList = Ui.list(activity);
        categoryList.setAdapter(categories);
        // MATCH_PARENT width with zero height and weight 1, so the list takes all the height left
        // under its header.
        LinearLayout.LayoutParams fillList = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        fillList.setMargins(0, Ui.dp(activity, 8), 0, 0);
        side.addView(categoryList, fillList);
        both.addView(side, Ui.weighted(24));

        Ui.divider(activity, both, 14);

        LinearLayout contents = Ui.column(activity);
        contents.addView(header = Ui.label(activity, "", 0xFF8497B8));
        LinearLayout titleLine = Ui.row(activity);
        titleLine.addView(chosen = Ui.line(activity, 18, 0xFFF4F8FF, true),
                new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        titleLine.addView(facts = Ui.line(activity, 14, 0xFF4DB2FF, false), Ui.wrap(activity, 16, 0));
        contents.addView(titleLine, Ui.fill(activity, 6));

        FrameLayout pane = new FrameLayout(activity);
        posterGrid = new GridView(activity);
        // Six columns that stretch to share the pane width evenly.
        posterGrid.setNumColumns(6);
        posterGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        posterGrid.setHorizontalSpacing(Ui.dp(activity, 12));
        posterGrid.setVerticalSpacing(Ui.dp(activity, 12));
        posterGrid.setVerticalScrollBarEnabled(false);
        posterGrid.setPadding(Ui.dp(activity, 3), Ui.dp(activity, 3),
                Ui.dp(activity, 3), Ui.dp(activity, 3));
        posterGrid.setClipToPadding(false);
        // The focused state draws an outlined frame. The empty state set matches every other
        // state, so it must be added last, because StateListDrawable uses the first state that
        // matches.
        StateListDrawable focusFrame = new StateListDrawable();
        focusFrame.addState(new int[] { android.R.attr.state_focused },
                Ui.shape(activity, 0, 0xFFF4F8FF, 3, 8));
        focusFrame.addState(new int[] { }, Ui.shape(activity, 0, 0, 0, 8));
        posterGrid.setSelector(focusFrame);
        // Drawn over the tiles so the focus frame stays visible on top of the poster image.
        posterGrid.setDrawSelectorOnTop(true);
        posterGrid.setAdapter(posters);
        pane.addView(posterGrid);

        // Shares the FrameLayout with the grid; show() makes exactly one of the two visible.
        empty = Ui.text(activity, 16, 0xFFB4C3DC, false);
        empty.setGravity(Gravity.CENTER);
        empty.setLineSpacing(0, 1.25f);
        empty.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 40), Ui.dp(activity, 24), Ui.dp(activity, 24));
        empty.setVisibility(View.GONE);
        pane.addView(empty);

        LinearLayout.LayoutParams fillPane = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        fillPane.setMargins(0, Ui.dp(activity, 8), 0, 0);
        contents.addView(pane, fillPane);
        both.addView(contents, Ui.weighted(76));

        // Generated ids are needed for the left and right focus links below and for
        // search.setBelow in addSearch, which runs later in build for that reason.
        categoryList.setId(View.generateViewId());
        posterGrid.setId(View.generateViewId());
        categoryList.setNextFocusRightId(posterGrid.getId());
        posterGrid.setNextFocusLeftId(categoryList.getId());

        // opening a category on selection is deferred briefly
        final Ui.Place place = new Ui.Place() { int position() { return category; } };
        Ui.keepPlace(categoryList, place);
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView p, View v, final int pos, long id) {
                // ignore selections replayed while the list restores its place
                if (place.settling || pos == category) return;
                // With a search in the "all" scope, moving through the list changes nothing. With
                // a category scope, category is set before openSearch so the search reads the new
                // row.
                if (!search.query().isEmpty()) {
                    // with a search open, moving through the list retargets the search
                    if (!search.within()) return;
                    category = pos;
                    categories.notifyDataSetChanged();
                    openSearch(search.query());
                    return;
                }
                // Cancelling the previous deferred open means quick scrolling opens only the row
                // the user stops on: three moves less than 140 ms apart leave only the third
                // Runnable scheduled.
                cancelSettle();
                category = pos;
                categories.notifyDataSetChanged();
                // The Runnable clears pending before opening, so cancelSettle and the poster
                // listeners no longer see a waiting open.
                pending = new Runnable() { public void run() { pending = null; openCategory(pos); } };
                categoryList.postDelayed(pending, 140);
            }
            public void onNothingSelected(AdapterView p) { }
        });
        // OK / click on a category opens it immediately and moves focus into the titles
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView p, View v, int pos, long id) {
                // the adult row locks or unlocks instead of opening a list
                if (pos >= 0 && pos < categoryIds.size() && Categories.ADULT.equals(categoryIds.get(pos))) {
                    if (activity.session.adultUnlocked()) {
                        activity.session.setAdultUnlocked(false);
                        activity.notice("Adult lists are locked again.");
                        afterLock();
                    } else {
                        screens.unlockAdult(new Runnable() { public void run() { afterLock(); } });
                    }
                    return;
                }
                // A click leaves any search and drops a deferred open, so the clicked row is the
                // one that opens.
                search.clear();
                cancelSettle();
                openCategory(pos);
                // Focus moves into the grid only when titles are shown; otherwise the grid is
                // invisible and focus stays on the list.
                if (!shown.isEmpty()) posterGrid.requestFocus();
            }
        });

        posterGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView p, View v, int pos, long id) {
                // While a deferred open is still waiting, the selected position belongs to the old
                // list, so it is not named.
                if (pending != null) {   // a category is still waiting to open; open it first
                    settleNow();
                    return;
                }
                name(pos);
            }
            public void onNothingSelected(AdapterView p) { }
        });
        posterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView p, View v, final int pos, long id) {
                settleNow();   // settle any pending category first
                // The bound check guards against a position beyond the current shown list.
                if (pos < shown.size()) screens.openTitle(shown.get(pos));
            }
        });

        addSearch();
        fillCategories(true);
        return both;
    }

    /** Refills the categories after the adult lock changed and selects the matching row. */
    final void afterLock() {
        fillCategories(false);
        int target = categoryIds.indexOf(Categories.ADULT);
        // when unlocked, select the first adult category instead of the lock row
        if (activity.session.adultUnlocked()) {
            // The loop runs from last to first, so the last assignment comes from the first adult
            // category in session order. For example, with adult lists at session positions 2 and
            // 5, the row for position 5 is set first and then replaced by the row for position 2.
            List<XtreamClient.Category> cats = activity.session.categories(kind);
            for (int i = cats.size() - 1; i >= 0; i--)
                if (AdultFilter.adultList(cats.get(i).name))
                    target = categoryIds.indexOf(cats.get(i).id);
        }
        if (target < 0) target = 0;
        categoryList.setSelection(target);
        openCategory(target);
        categoryList.requestFocus();
    }

    /** Drops a pending deferred category open. */
    final void cancelSettle() {
        if (pending != null) {
            categoryList.removeCallbacks(pending);
            pending = null;
        }
    }

    /**
     * Rebuilds categoryIds and the rows together so indexes stay aligned. open is true only from
     * build, where it also picks and opens a starting row.
     */
    private void fillCategories(boolean open) {
        List<String[]> rows = new ArrayList<>();
        categoryIds.clear();
        categoryIds.add(Categories.FAVORITES);
        // savedItems() is computed here just for the count shown on the Favorites row.
        int saved = savedItems().size();
        rows.add(new String[] { "★  Favorites", String.valueOf(saved) });
        for (XtreamClient.Category category : activity.session.categories(kind)) {
            categoryIds.add(category.id);
            // The count is the size of the session's item list for that category at fill time.
            rows.add(new String[] { category.name, String.valueOf(activity.session.itemsIn(kind, category.id).size()) });
        }
        // the adult row appears only when the kind has adult lists, they are not hidden and a PIN is set
        Parental parental = new Parental(activity);
        if (activity.session.hasAdult(kind) && !parental.hidden() && parental.hasPin()) {
            categoryIds.add(Categories.ADULT);
            String[] adult;
            if (activity.session.adultUnlocked())
                adult = new String[] { "Lock adult lists", "" };
            else
                adult = new String[] { "Adult lists (locked)", "PIN" };
            rows.add(adult);
        }
        categoryRows = rows;
        // The count leaves out only the Favorites row, so it includes the adult row when that row
        // is present. For example, 10 provider categories plus the adult row give "CATEGORIES ·
        // 11".
        categoriesHeader.setText(("Categories · " + (categoryRows.size() - 1)).toUpperCase(Locale.ROOT));
        categories.notifyDataSetChanged();
        if (open) {
            // Chooses Favorites when it has titles or is the only row, otherwise row 1. With no
            // favorites and 8 categories, row 1, the first provider category, opens.
            int wanted = saved > 0 || categoryIds.size() == 1 ? 0 : 1;  // favorites if any, else the first category
            categoryList.setSelection(wanted);
            openCategory(wanted);
        }
    }

    final class Categories extends BaseAdapter {
        // pseudo category ids; the NUL keeps them apart from provider ids
        static final String FAVORITES = "\0favorites";
        static final String ADULT = "\0adult";

        public int getCount() { return categoryRows.size(); }
        public Object getItem(int i) { return categoryRows.get(i); }
        public long getItemId(int i) { return i; }
        /**
         * Reuses convert views. Child 0 is the name and child 1 the count, and the code reads them
         * back by those indexes.
         */
        public View getView(int position, View convert, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convert;
            if (row == null) {
                row = Ui.row(activity);
                row.setMinimumHeight(Ui.dp(activity, 36));
                row.setPadding(Ui.dp(activity, 12), 0, Ui.dp(activity, 10), 0);
                TextView name = Ui.line(activity, 14, 0xFFF4F8FF, false);
                row.addView(name, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                TextView count = Ui.line(activity, 14, 0xFF8497B8, false);
                count.setGravity(Gravity.END);
                row.addView(count, new LinearLayout.LayoutParams(Ui.dp(activity, 36), LayoutParams.WRAP_CONTENT));
            }
            String[] item = categoryRows.get(position);
            boolean open = position == category;
            TextView name = (TextView) row.getChildAt(0);
            name.setText(item[0]);
            name.setTypeface(open ? Ui.MEDIUM : Typeface.DEFAULT);
            TextView count = (TextView) row.getChildAt(1);
            count.setText(item[1]);
            count.setTextColor(open ? 0xFFF4F8FF : 0xFF8497B8);
            Ui.setRow(row, 0, open);
            return row;
        }
    }

    /** Shows the name and facts of the title at the given position, or clears them. */
    final void name(int position) {
        if (position < 0 || position >= shown.size()) {
            chosen.setText("");
            facts.setText("");
            return;
        }
        XtreamClient.Item item = shown.get(position);
        chosen.setText(item.name);
        String versionLabel = TitleVersions.label(item, versions);
        String fact = Screens.facts(item, activity.session.shown(item));
        facts.setText(versionLabel.isEmpty() ? fact : fact.isEmpty() ? versionLabel : versionLabel + "   ·   " + fact);
    }

    /**
     * The tile children are, in order, fallback text (0), poster image (1), favorite star (2) and
     * version badge (3). getView reads them by index, so added views must keep this order. The
     * image sits above the text so it covers the text once loaded.
     */
    final class Posters extends BaseAdapter {
        public int getCount() { return shown.size(); }
        public Object getItem(int i) { return shown.get(i); }
        public long getItemId(int i) { return i; }
        public View getView(int position, View convert, ViewGroup parent) {
            FrameLayout tile = (FrameLayout) convert;
            if (tile == null) {
                tile = new FrameLayout(activity);
                tile.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(activity, 150)));
                tile.setBackground(Ui.tile(activity));
                tile.setClipToOutline(true);
                TextView fallback = Ui.text(activity, 12, 0xFFF4F8FF, true);
                fallback.setGravity(Gravity.CENTER);
                fallback.setMaxLines(6);
                fallback.setEllipsize(TextUtils.TruncateAt.END);
                fallback.setPadding(Ui.dp(activity, 8), 0, Ui.dp(activity, 8), 0);
                tile.addView(fallback);
                ImageView poster = new ImageView(activity);
                poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                tile.addView(poster);
                // favorite star, top-end corner
                TextView star = Ui.text(activity, 14, 0xFFFFC53D, true);
                star.setText("★");
                star.setShadowLayer(Ui.dp(activity, 3), 0, Ui.dp(activity, 1), 0xE6000000);
                FrameLayout.LayoutParams starPlace = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
                starPlace.setMargins(0, Ui.dp(activity, 4), Ui.dp(activity, 6), 0);
                tile.addView(star, starPlace);
                // version badge, bottom-start corner: "n of m"
                TextView twin = Ui.line(activity, 12, 0xFFF4F8FF, true);
                twin.setBackground(Ui.shape(activity, 0xE6061230, 0xFF4DB2FF, 1, 8));
                twin.setPadding(Ui.dp(activity, 7), Ui.dp(activity, 2),
                        Ui.dp(activity, 7), Ui.dp(activity, 2));
                FrameLayout.LayoutParams twinPlace = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
                twinPlace.setMargins(Ui.dp(activity, 5), 0, 0, Ui.dp(activity, 5));
                tile.addView(twin, twinPlace);
            }
            XtreamClient.Item item = shown.get(position);
            final TextView fallback = (TextView) tile.getChildAt(0);
            ImageView poster = (ImageView) tile.getChildAt(1);
            fallback.setText(item.name);
            tile.setContentDescription(item.name);
            tile.getChildAt(2).setVisibility(activity.session.isFavorite(item) ? View.VISIBLE : View.GONE);
            // null means the title has no version entry, so the badge is hidden; {2, 3} shows "2
            // of 3".
            int[] copies = (int[]) versions.get(TitleVersions.id(item));
            TextView twin = (TextView) tile.getChildAt(3);
            twin.setVisibility(copies != null ? View.VISIBLE : View.GONE);
            if (copies != null) twin.setText(copies[0] + " of " + copies[1]);
            // the tag holds url and size of the bound image; reload only when it differs
            String url = activity.session.poster(item);
            int width = Ui.dp(activity, 100), height = Ui.dp(activity, 150);
            final boolean loaded = poster.getDrawable() != null
                    && (url + "#" + width + "x" + height).equals(poster.getTag());
            fallback.setVisibility(loaded ? View.INVISIBLE : View.VISIBLE);
            if (!loaded)
                activity.art.show(poster, url, width, height, new Runnable() {
                    public void run() { fallback.setVisibility(View.INVISIBLE); }
                });
            return tile;
        }
    }

    /** Shows the titles matching the query, in all titles of this kind or in the open category. */
    final void openSearch(String query) {
        String goal = query.toLowerCase(Locale.ROOT);
        // A category scope applies only when the search box is set to it and a valid row is open;
        // otherwise every title of this kind is searched.
        boolean within = search.within()
                && category >= 0 && category < categoryIds.size();
        String scopeId = within ? categoryIds.get(category) : null;
        List filtered = new ArrayList();
        // The adult lock row scopes to an empty pool, so a search inside it always finds nothing.
        List<XtreamClient.Item> pool = !within ? activity.session.items(kind)
                : Categories.FAVORITES.equals(scopeId) ? savedItems()
                : Categories.ADULT.equals(scopeId) ? new ArrayList()
                : activity.session.itemsIn(kind, scopeId);
        for (XtreamClient.Item item : pool) {
            if (item.matchesSearch(goal)) filtered.add(item);
        }
        String what = movies() ? "Movies" : "Series";
        String scope = !within ? "all " + what
                : Categories.FAVORITES.equals(scopeId) ? "Favorites"
                : categoryRows.get(category)[0];
        header.setText(("\"" + query + "\" in " + scope + " · " + filtered.size())
                .toUpperCase(Locale.ROOT));
        // The hint about changing the scope is added only when the search was limited to one
        // category.
        show(filtered, "Nothing in " + scope + " matches \"" + query + "\"."
                + (within ? "\nChange Search in to look through all " + what + "." : ""));
    }

    /** Favorites of this kind, in catalogue order. */
    private List<XtreamClient.Item> savedItems() {
        // An empty favorites set returns at once. Otherwise the catalogue is walked in order, so
        // favorite ids with no matching item are left out.
        List<XtreamClient.Item> out = new ArrayList<>();
        Set starred = activity.session.favorites(kind);
        if (starred.isEmpty()) return out;
        for (XtreamClient.Item item : activity.session.items(kind)) {
            if (starred.contains(item.id)) out.add(item);
        }
        return out;
    }

    final void settleNow() {
        Runnable p = pending;
        if (p != null) {
            cancelSettle();
            p.run();
        }
    }

    /** Shows a list in the poster grid, or the empty text when there is nothing to show. */
    private void show(List titles, String emptyText) {
        // The preference value picks the order: 0 keeps the given order, 1 sorts by name
        // ascending, 2 descending; any other value also leaves the order as it is.
        int sort = screens.order();
        if ((sort == 1 || sort == 2) && titles.size() > 1) {           // 0 = order kept; 1/2 = by name, ascending/descending
            // Sorting works on a copy, so the caller's list, often a session list, is not
            // reordered.
            List<XtreamClient.Item> sorted = new ArrayList<>(titles);
            Collections.sort(sorted, new Comparator<XtreamClient.Item>() {
                public int compare(XtreamClient.Item a, XtreamClient.Item b) {
                    int by = a.name.compareToIgnoreCase(b.name);
                    return sort == 2 ? -by : by;
                }
            });
            titles = sorted;
        }
        // marketOrder runs after the name sort, so it has the last word on the final order.
        titles = activity.session.marketOrder(kind, titles);
        shown = titles;
        // version info is computed once per list and shared with the screens
        versions = TitleVersions.of(shown);
        screens.setVersions(versions);

        posters.notifyDataSetChanged();
        empty.setText(emptyText);
        empty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the grid's layout space when it is empty.
        posterGrid.setVisibility(shown.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        posterGrid.setSelection(0);
        // name(-1) clears the title line when nothing is shown.
        name(shown.isEmpty() ? -1 : 0);
    }

    // focus the titles, or the categories when no titles are shown
    void afterPlayer() {
        (shown.isEmpty() ? categoryList : posterGrid).requestFocus();
    }

    /** Favorites toggled elsewhere. */
    void favoritesChanged() {
        // The rows are refilled without opening anything. Favorites reopens only when it is the
        // open row and no search is active, because its contents changed; in every other case only
        // the star badges need redrawing.
        fillCategories(false);
        if (search.query().isEmpty() && category >= 0
                && Categories.FAVORITES.equals(categoryIds.get(category))) openCategory(category);
        else posters.notifyDataSetChanged();   // star badges for the open list
    }

    void focusFirst() {
        categoryList.requestFocus();
    }

    /** Back inside this screen: search → titles, titles or search box → categories, else not handled. */
    boolean onBack() {
        settleNow();
        if (!search.query().isEmpty()) {
            search.clear();
            posterGrid.requestFocus();
            return true;
        }
        View focused = activity.getCurrentFocus();
        // search.has tells whether focus is inside the search box, so Back from there also returns
        // to the categories.
        if (focused == posterGrid || search.has(focused)) {
            categoryList.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * The listener runs on every query change: an empty query returns to the open category, and
     * Math.max maps -1 to the Favorites row.
     */
    private void addSearch() {
        search = new SearchBox(activity, "All " + (movies() ? "Movies" : "Series"), "This category",
                new SearchBox.Listener() {
            public void changed() {
                cancelSettle();
                String query = search.query();
                if (query.isEmpty()) openCategory(Math.max(0, category));
                else openSearch(query);
            }
        });
        // Uses the id generated in build, which is why build creates the search box only after
        // setting the ids.
        search.setBelow(posterGrid.getId());
    }

    /** Opens the category at the given row and fills the right pane to match. */
    final void openCategory(int i) {
        // Out-of-range rows are ignored, so callers may pass -1 or stale indexes without effect.
        if (i < 0 || i >= categoryIds.size()) return;
        if (category != i) {
            category = i;
            categories.notifyDataSetChanged();
        }
        String id = categoryIds.get(i);

        // The adult row never lists titles; it shows lock instructions that match the current lock
        // state.
        if (Categories.ADULT.equals(id)) {
            header.setText("PARENTAL CONTROL");
            show(new ArrayList(),
                    activity.session.adultUnlocked()
                    ? "Adult lists are open on this TV.\nPress OK here to lock them again.\nThey lock by themselves when the app is closed."
                    : "Adult lists are locked with a PIN.\nPress OK here to enter the PIN.");
            return;
        }

        List items = Categories.FAVORITES.equals(id) ? savedItems() : activity.session.itemsIn(kind, id);
        // Favorites uses a fixed heading; other rows use their display name, which relies on
        // categoryRows lining up with categoryIds.
        String heading = Categories.FAVORITES.equals(id) ? "Favorites" : categoryRows.get(i)[0];

        header.setText((heading + " · " + Screens.count(items.size(), "title", "titles")).toUpperCase(Locale.ROOT));
        show(items, Categories.FAVORITES.equals(id)
                ? "No favorites yet.\nOpen a title and choose Add Favorite." : "This category is empty.");
    }
}
