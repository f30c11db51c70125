/*
 * Picks from already loaded live channels one item per well-known US network or sports entry,
 * without network access. pick turns each listed name into a reduced key, plus keys with national
 * suffixes, then scans the items once. For each entry it keeps the first exact match and the first
 * suffixed match, but only when the item's or its category's region reads as American and neither
 * name looks like a backup, pay-per-view or similar feed. The result follows list order, prefers
 * exact matches, skips ids already taken and stops at count.
 */
package tv.dramerel.player;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import tv.cloud9.core.ChannelFeeds;
import tv.cloud9.core.XtreamClient;

/** Elige canales nacionales y deportivos de EE. UU. entre categorías y canales en vivo ya cargados (sin red). */
public abstract class HomePicks {

    /** Nombres base, sin sufijo de región. "NBC" también vale para "NBC NEW YORK". */
    static final String[][] NETWORKS = {
            {"ABC"}, {"CBS"}, {"NBC"}, {"FOX"}, {"CNN"}, {"FOX NEWS", "FOX NEWS CHANNEL"}, {"MSNBC"}, {"TNT"},
            {"TBS"}, {"USA NETWORK", "USA"}, {"HBO"}, {"AMC"}, {"FX"}, {"DISCOVERY CHANNEL", "DISCOVERY"},
            {"HISTORY", "HISTORY CHANNEL"}, {"A&E"}, {"HGTV"}, {"FOOD NETWORK"}, {"TLC"}, {"BRAVO"},
            {"COMEDY CENTRAL"}, {"PARAMOUNT NETWORK"}, {"HALLMARK CHANNEL", "HALLMARK"}, {"LIFETIME"},
            {"NATIONAL GEOGRAPHIC", "NAT GEO"}, {"DISNEY CHANNEL"}, {"NICKELODEON"}, {"CARTOON NETWORK"},
            {"CNBC"}, {"PBS"}
    };

    /** Igual que {@link #NETWORKS}, para canales deportivos. */
    static final String[][] SPORTS = {
            {"ESPN"}, {"ESPN2", "ESPN 2"}, {"FS1", "FOX SPORTS 1"}, {"NFL NETWORK"}, {"NFL REDZONE", "NFL RED ZONE"},
            {"NBA TV"}, {"MLB NETWORK"}, {"NHL NETWORK"}, {"CBS SPORTS NETWORK"}, {"FS2", "FOX SPORTS 2"},
            {"ESPNU"}, {"ESPNEWS"}, {"SEC NETWORK"}, {"ACC NETWORK"}, {"BIG TEN NETWORK", "BTN"},
            {"GOLF CHANNEL", "GOLF"}, {"TENNIS CHANNEL"}, {"BEIN SPORTS"}, {"TNT"}, {"TBS"},
            {"USA NETWORK", "USA"}
    };

    /** Sufijos de región nacional aceptados tras el nombre base. */
    private static final String[] NATIONAL = {" EAST", " NEW YORK", " NY", " USA", " US"};

    /**
     * Case-insensitive. ADULT has no closing word boundary, so words that merely start with it,
     * such as ADULTS, also match.
     */
    private static final Pattern NOT_MAIN = Pattern.compile(
            "\\(BK\\)|\\bBK\\b|\\bBACKUP\\b|\\bPPV\\b|PAY.?PER.?VIEW|\\bVIP\\b|\\bADULT",
            Pattern.CASE_INSENSITIVE);
    /**
     * Applied to upper-cased text. Example: "Fox News (HD)" becomes "FOX NEWS " here, then GAPS
     * leaves "FOXNEWS".
     */
    private static final Pattern NOISE = Pattern.compile("\\bTEST\\b|\\([^)]*\\)|\\[[^\\]]*\\]");
    /**
     * Only letters, digits, plus and ampersand survive, so "A&E" stays "A&E" and "ESPN 2" reduces
     * to "ESPN2", the same key as "ESPN2".
     */
    private static final Pattern GAPS = Pattern.compile("[^\\p{L}\\p{N}+&]+");
    private static final Pattern AMERICA = Pattern.compile("\\bUSA?\\b|\\bUNITED STATES\\b|\\bAMERICAN?\\b");

    /**
     * The most specific region decides: the item's, then the category's, and the category name is
     * only read when both are empty. Any other non-empty region rejects the item even if the
     * category name says USA. All three arguments must be non-null.
     */
    public static boolean american(String itemRegion, String categoryRegion, String categoryName) {
        if (!itemRegion.isEmpty()) return "US".equals(itemRegion) || "USA".equals(itemRegion);
        if (!categoryRegion.isEmpty()) return "US".equals(categoryRegion) || "USA".equals(categoryRegion);
        return AMERICA.matcher(categoryName.toUpperCase(Locale.ROOT)).find();
    }

    public static List<XtreamClient.Item> channels(List<XtreamClient.Category> categories,
                                                   List<XtreamClient.Item> items, int count,
                                                   List<XtreamClient.Item> taken) {
        return pick(NETWORKS, categories, items, count, taken);
    }

    private static List<XtreamClient.Item> pick(String[][] lists, List<XtreamClient.Category> categories,
                                                List<XtreamClient.Item> items, int count,
                                                List<XtreamClient.Item> taken) {
        Map<String, XtreamClient.Category> byId = new HashMap<>();
        for (XtreamClient.Category category : categories) byId.put(category.id, category);

        Map<String, String[]> regions = new HashMap<>();
        Map<String, Integer> exact = new HashMap<>();
        Map<String, Integer> national = new HashMap<>();
        // Example keys for "NBC": exact "NBC", national "NBCEAST", "NBCNEWYORK", "NBCNY",
        // "NBCUSA", "NBCUS". If two entries yield the same key, the later entry's index overwrites
        // the earlier.
        for (int i = 0; i < lists.length; i++) {
            for (String name : lists[i]) {
                exact.put(reduced(name), i);
                for (String suffix : NATIONAL) national.put(reduced(name + suffix), i);
            }
        }

        // Separate arrays let an exact match found later in items beat a suffixed match found
        // earlier.
        XtreamClient.Item[] matchExact = new XtreamClient.Item[lists.length];
        XtreamClient.Item[] matchNational = new XtreamClient.Item[lists.length];
        for (XtreamClient.Item item : items) {
            if (!"live".equals(item.kind) || item.sourceName.contains("##")) continue;
            // Matching uses the name part that label returns from the source name. Its region
            // feeds the American check.
            ChannelFeeds.Label label = ChannelFeeds.label(item.sourceName);
            String key = reduced(label.name);
            Integer slot = exact.get(key);
            boolean isExact = slot != null;
            if (slot == null) { slot = national.get(key); isExact = false; }
            if (slot == null) continue;

            XtreamClient.Item[] match = isExact ? matchExact : matchNational;
            // A slot only fills after the region and feed checks pass, so a rejected item never
            // blocks a later qualifying one.
            if (match[slot] != null) continue; // ya había uno antes en la lista

            // Cached per category id, so the category lookup, normalisation and label parsing run
            // once per category rather than once per item.
            String[] holder = regions.get(item.categoryId);
            if (holder == null) {
                XtreamClient.Category category = byId.get(item.categoryId);
                String name = category == null ? "" : plain(category.sourceName);
                holder = new String[]{ ChannelFeeds.label(name).region, name };
                regions.put(item.categoryId, holder);
            }
            if (!american(label.region, holder[0], holder[1])) continue;
            // NFKC folds compatibility forms such as fullwidth letters, so a fullwidth "PPV" is
            // still caught. The category name was already normalised when cached.
            if (NOT_MAIN.matcher(plain(item.sourceName)).find() || NOT_MAIN.matcher(holder[1]).find()) continue;
            match[slot] = item;
        }

        // seen also keeps one item from being added twice if it fills more than one slot.
        Set<String> seen = new HashSet<>();
        for (XtreamClient.Item item : taken) seen.add(item.id);

        List<XtreamClient.Item> out = new ArrayList<>();
        // A count of zero or less returns an empty list.
        for (int i = 0; i < lists.length && out.size() < count; i++) {
            XtreamClient.Item item = matchExact[i];
            if (item == null) item = matchNational[i];
            // Example: with "NBC NEW YORK" ahead of "NBC" in items, the exact "NBC" channel is
            // still the one returned.
            if (item != null && seen.add(item.id)) out.add(item);
        }
        return out;
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKC);
    }

    static String reduced(String text) {
        String cleaned = NOISE.matcher(text.toUpperCase(Locale.ROOT)).replaceAll(" ");
        return GAPS.matcher(cleaned).replaceAll("");
    }

    public static List<XtreamClient.Item> sports(List<XtreamClient.Category> categories,
                                                 List<XtreamClient.Item> items, int count) {
        // Nothing is excluded here, so TNT, TBS and USA Network can also appear among the channels
        // picks unless the caller removes them.
        return pick(SPORTS, categories, items, count, new ArrayList<>());
    }
}
