/*
 * Rules of tv.cloud9.core that the screens rest on: provider rows, catalog rows, feed grouping,
 * title versions and the byte encodings of the device service.
 */
package tv.cloud9.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CoreRulesTest {
    /**
     * Builds one provider row as a map and runs it through XtreamClient.catalogItem, so each test
     * sees items as the client makes them; series rows carry their id as series_id, every other
     * kind as stream_id.
     */
    static XtreamClient.Item row(String kind, String id, String name, String category, Object... more) {
        Map<String, Object> row = new HashMap<>();
        row.put(kind.equals("series") ? "series_id" : "stream_id", id);
        row.put("name", name);
        row.put("category_id", category);
        // Extra arguments are key and value pairs; an odd last key is skipped, as the loop stops
        // once no value follows it.
        for (int i = 0; i + 1 < more.length; i += 2) row.put((String) more[i], more[i + 1]);
        return XtreamClient.catalogItem(kind, row, 1);
    }

    @Test
    public void providerRowsKeepOnlyUsableArchiveAndRatings() {
        // A live row with archive flag and duration given as strings keeps 7 days; the same fields
        // as numbers with a 90-day duration give 0, and so does a movie row.
        assertEquals(7, row("live", "1", "A", "1", "tv_archive", "1", "tv_archive_duration", "7").archiveDays);
        assertEquals(0, row("live", "1", "A", "1", "tv_archive", 1, "tv_archive_duration", 90).archiveDays);
        assertEquals(0, row("movie", "1", "A", "1", "tv_archive", 1, "tv_archive_duration", 7).archiveDays);
        // Ratings are rounded to one decimal, 7.46 to 7.5, and "0" becomes empty; a row with an
        // empty id gives no item at all.
        assertEquals("7.5", row("movie", "1", "A", "1", "rating", "7.46").rating);
        assertEquals("", row("movie", "1", "A", "1", "rating", "0").rating);
        assertNull(row("movie", "", "A", "1"));
    }

    @Test
    public void catalogRowsRenameHideAndRank() {
        // The entries rename category 1 to Films, mark category 2 Hide, give movie 10 rank 5 and
        // the word Backup, rank movie 11 at 1 and set movie 12's last flag to false.
        CatalogOrder order = new CatalogOrder("[[\"category\", \"1\", \"Films\", 2, \"\", \"\", true],"
                + " [\"category\", \"2\", \"Gone\", 1, \"\", \"Hide\", true],"
                + " [\"movie\", \"10\", \"Ten\", 5, \"Backup\", \"\", true], [\"movie\", \"11\", \"Eleven\", 1, \"\", \"\", true],"
                + " [\"movie\", \"12\", \"Twelve\", 0, \"\", \"\", false], [\"movie\", \"13\", \"In gone\", 0, \"\", \"\", true]]");
        List items = order.items(Arrays.asList(row("movie", "10", "a", "1"), row("movie", "11", "b", "3"),
                row("movie", "12", "c", "1"), row("movie", "13", "d", "2"), row("movie", "14", "e", "1")));
        // Only 11 and 10 remain, ranked 1 before 5; 12 (flag false), 13 (in category 2, marked
        // Hide) and 14 (no entry) are left out.
        assertEquals(Arrays.asList("11", "10"), ids(items));
        // The new name gets the extra word in parentheses, so movie 10 reads "Ten (Backup)".
        assertEquals("Ten (Backup)", ((XtreamClient.Item) items.get(1)).name);
        // Category 1 comes first under its new name Films, category 3 keeps its own name Three,
        // and category 2 is gone, leaving two.
        List cats = order.categories(Arrays.asList(new XtreamClient.Category("2", "Two"),
                new XtreamClient.Category("3", "Three"), new XtreamClient.Category("1", "One")), items);
        assertEquals("Films", ((XtreamClient.Category) cats.get(0)).name);
        assertEquals("Three", ((XtreamClient.Category) cats.get(1)).name);
        assertEquals(2, cats.size());
    }

    @Test
    public void feedsOfOneChannelShareAGroupInTheirCategory() {
        List<ChannelFeeds.Group> groups = ChannelFeeds.grouped(Arrays.asList(
                row("live", "1", "UK: City News HD", "5"), row("live", "2", "UK: City News SD", "5"),
                row("live", "3", "UK: City News HD", "6"), row("live", "4", "UK: 24 HD", "5"),
                row("live", "5", "UK: 24 SD", "5"), row("live", "6", "UK: City News", "5")));
        assertEquals(4, groups.size());
        assertEquals("UK: City News", groups.get(0).name);
        assertEquals(Arrays.asList("HD", "SD", "Listing"), ChannelFeeds.feedLabels(groups.get(0)));
        // after lists the group's other feeds for the feed with id 2, giving 6 then 1 and leaving
        // out 2 itself.
        assertEquals(Arrays.asList("6", "1"), ids(ChannelFeeds.after(groups.get(0), "2")));
        // The words FHD and 50FPS in a name become the quality text "FHD · 50fps".
        assertEquals("FHD · 50fps", ChannelFeeds.label("UK: City News FHD 50FPS").quality);
    }

    /**
     * Takes the id of each item in order, so a result can be compared with a plain list of
     * strings.
     */
    static List<String> ids(List items) {
        String[] out = new String[items.size()];
        for (int i = 0; i < out.length; i++) out[i] = ((XtreamClient.Item) items.get(i)).id;
        return Arrays.asList(out);
    }

    @Test
    public void versionsAreCountedWithinKindCategoryAndTitle() {
        // Case and a doubled space differ, yet movies 1 and 2 in category 3 count as two versions
        // of one title; movie 3 sits in category 4 and rows 4 and 5 are live.
        XtreamClient.Item first = row("movie", "1", "Movie  A", "3", "container_extension", "mkv", "rating", "7");
        XtreamClient.Item second = row("movie", "2", "movie a", "3");
        Map versions = TitleVersions.of(Arrays.asList(first, second, row("movie", "3", "Movie A", "4"),
                row("live", "4", "Movie A", "3"), row("live", "5", "Movie A", "3")));
        // The label joins the place among the versions, the extension in capitals and the rating
        // "7" with one decimal.
        assertEquals("Version 1 of 2 · MKV · rated 7.0", TitleVersions.label(first, versions));
        assertEquals(2, versions.size());
    }

    @Test
    public void encodingsRoundTripAndRefuseGarbage() {
        // These bytes cover zero, -1 with every bit set, 16 and the largest positive byte; each
        // must come back unchanged from base64 and from hex.
        byte[] bytes = { 0, -1, 16, 127 };
        assertArrayEquals(bytes, Bytes.unbase64(Bytes.base64(bytes)));
        assertArrayEquals(bytes, Bytes.unhex(Bytes.hex(bytes)));
        // The fixed SHA-256 digest of "abc", written in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Bytes.sha256Hex(Bytes.utf8("abc")));
        try {
            // Text with a space and "!" must throw IllegalArgumentException; returning normally
            // reaches the AssertionError and fails the test.
            Bytes.unbase64("not base64!");
            throw new AssertionError("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
