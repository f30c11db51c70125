/*
 * Ranks categories and items by market (0 US brand, 1 US, 2 UK, 3 other English, 4 foreign) and
 * turns categories into numeric shelf positions, where a lower number sorts first. The constructor
 * does all the work up front. It ranks categories from their names, ranks each item from its
 * language, tags and country, and fills in category ranks the names left unknown from the ranks of
 * their items. It then notes which categories hold live or movie items and computes every shelf.
 * categories(), items() and rank() only read the maps the constructor built; lineup() and the
 * static helpers work from names alone.
 */
package tv.cloud9.core;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Orders categories and items so US and other English-language markets come first. */
public final class MarketOrder {
    /**
     * Two-letter ISO codes only, as Locale.getISOCountries returns, so a three-letter tag never
     * matches here.
     */
    private static final Set<String> COUNTRIES =
            new HashSet<>(Arrays.asList(Locale.getISOCountries()));
    /**
     * Leading tag in one of three forms, "[UK] X", "UK: X" or "UK| X", or "UK - X", captured in
     * group 1, 2 or 3 respectively; letters may be either case.
     */
    private static final Pattern PREFIX = Pattern.compile(
            "^\\s*(?:\\[([A-Za-z]{2,3})\\]|([A-Za-z]{2,3})\\s*[:|]|([A-Za-z]{2,3})\\s+-\\s)");
    /**
     * Any whole-word hit forces categoryRank to 4 before tags are read, so "US| TELEMUNDO" ranks
     * 4.
     */
    private static final Pattern LOCALIZED = words("ESPAÑA|ESPANA|SPANISH|LATINO|LATINA|FRENCH|FRANÇAIS|FRANCAIS"
            + "|GERMAN|ITALIAN|PORTUGUESE|TAGALOG|PHILIPPINES|HINDI|ARABIC|MENA|ASIA|TURKISH|TELEMUNDO|UNIVISION"
            + "|PT/BR|ES|FR|DE|IT|TR|MEXICO|FRANCE|GERMANY|ITALIA|KOREA|TURKEY");
    private static final Pattern US_BRAND = words("NETFLIX|DISNEY|MARVEL|PIXAR|HULU|PARAMOUNT|AMAZON|PRIME"
            + "|APPLE|HBO|PEACOCK|NBC|ABC|CBS|FOX|ESPN|WARNER|UNIVERSAL|SONY PICTURES|COLUMBIA PICTURES"
            + "|DREAMWORKS|LIONSGATE|MGM|SHOWTIME|TUBI|ROKU|AT&T|SPECTRUM|CNN|CW|BALLY SPORTS|DISCOVERY"
            + "|NICKELODEON|HALLMARK|PLUTO TV");
    private static final Pattern US_MARKET = words(
            "USA|US|U\\.S\\.A?|UNITED STATES|HOLLYWOOD|MIAMI|NFL|MLB|NBA|NCAA|NFHS");
    private static final Pattern UK_MARKET = words(
            "UK|GB|U\\.K|UNITED KINGDOM|BRITISH|BRITAIN|BBC|ITV|CHANNEL 4|BRITBOX|SKY");
    private static final Pattern EN_MARKET =
            words("ENGLISH|CANADA|CANADIAN|AUSTRALIA|AUSTRALIAN|NEW ZEALAND|IRELAND|IRISH");
    /**
     * Anchored at the name start; the lookahead allows a digit or space after the brand, so "FOX5"
     * and "NBC HD" match but "NBCSN" does not.
     */
    private static final Pattern US_CHANNEL = Pattern.compile(
            "^(NBC|CBS|ABC|FOX|ESPN|CNN|HBO|CNBC|MSNBC|PBS|TNT|TBS|AMC|CARTOON NETWORK)(?=$|[^A-Z])",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern UK_CHANNEL = Pattern.compile(
            "^(BBC|ITV|CHANNEL 4|CHANNEL 5|SKY SPORTS|SKY NEWS)(?=$|[^A-Z])", Pattern.CASE_INSENSITIVE);
    /**
     * Unlike PREFIX this needs upper case and allows digits; shelf() feeds it an upper-cased name
     * and reads group 1 as the region.
     */
    private static final Pattern REGION_TAG = Pattern.compile("^\\s*([A-Z0-9]{2,3})\\s*[|:]");
    private static final Pattern PPV_SHELF = words("PPV|PAY PER VIEW|PAY-PER-VIEW");
    private static final Pattern EVENT_SHELF = words("EVENT|EVENTS");
    private static final Pattern SPORT_SHELF = words("SPORT|SPORTS|REPLAY|NFL|NBA|MLB|NHL|NCAAF|NCAAB"
            + "|WNBA|MLS|UFC|BOXING|WWE|GOLF|TENNIS|RACING|F1|FORMULA 1|ESPN|DAZN|BEIN|TSN|SPORTSNET"
            + "|CRICKET|RUGBY|DEPORTES|BALONCESTO|LALIGA|LA LIGA|FOOTBALL|SOCCER");
    private static final Pattern MOVIE_SHELF = words(
            "MOVIE|MOVIES|CINEMA|CINEMANIA|CINE|24/7|ESTRENOS|SERIES|STORE");
    private static final Pattern ADULT_SHELF = words(
            "ADULT|ADULTS|XXX|18\\+|\\+18|FOR ADULTS|PORN|RATED R");
    private static final Set<String> SPANISH_REGIONS =
            new HashSet<>(Arrays.asList("MX", "LA", "LAT", "CO", "VE", "PE", "CL", "EC",
                    "DO", "PR", "CU", "GT", "HN", "SV", "NI", "CR", "PA", "BO", "PY", "UY"));
    private static final Pattern SPANISH_SHELF = words("TELEMUNDO|UNIVISION|LATINO|LATINA"
            + "|LATIN|SPANISH|ESPAÑOL|ESPANOL|MEXICO|PELÍCULAS|PELICULAS");
    private static final Pattern LOCAL_SHELF =
            words("NBC|FOX|CBS|ABC|CW|MIAMI|LOCAL|LOCALS");
    /**
     * "US| TV" or "USA: TV" counts, but not "US| TVE", since the lookahead refuses a following
     * letter or digit.
     */
    private static final Pattern US_TV_LIST = Pattern.compile("^\\s*USA?\\s*[|:]\\s*TV(?![A-Z0-9])");
    private static final Pattern US_SPORT_MAIN =
            Pattern.compile("^\\s*USA?\\s*[|:]\\s*SPORTS?(?![A-Z0-9])");
    /**
     * Row index is the channel's place in lineup(); entries in a row are alternative prefixes.
     * Rows are tried in order with startsWith, so "FXX" lands on the FX row and any name matching
     * no row gets 41, the array length.
     */
    private static final String[][] CHANNEL_FIRST = {
        {"HBO"}, {"CINEMAX"}, {"SHOWTIME", "SHO "}, {"STARZ"}, {"MGM+", "EPIX"},
        {"ESPN"}, {"FOX SPORTS", "FS1", "FS2"}, {"NFL NETWORK", "NFL REDZONE", "REDZONE"},
        {"NBA TV"}, {"MLB NETWORK"}, {"NHL NETWORK"}, {"FOX NEWS"}, {"CNN"}, {"MSNBC"},
        {"CNBC"}, {"NEWSMAX"}, {"FOX BUSINESS"}, {"TNT"}, {"TBS"}, {"USA NETWORK", "USA HD"},
        {"FX"}, {"AMC"}, {"A&E"}, {"BRAVO"}, {"COMEDY CENTRAL"}, {"PARAMOUNT NETWORK"},
        {"DISCOVERY"}, {"HISTORY"}, {"HGTV"}, {"FOOD NETWORK"}, {"TLC"},
        {"LIFETIME"}, {"HALLMARK"}, {"SYFY"}, {"NAT GEO", "NATIONAL GEO"}, {"BET"},
        {"MTV"}, {"E!"}, {"DISNEY CHANNEL", "DISNEY"}, {"NICKELODEON", "NICK"},
        {"CARTOON NETWORK"}
    };
    /**
     * A hit gives filmShelf 50 instead of the plain 100, placing fresh-release shelves ahead of
     * generic ones.
     */
    private static final Pattern FRESH_FILMS = words(
            "NEW RELEASE|NEW RELEASES|TOP MOVIES|LATEST|RECENTLY ADDED|IN CINEMA|CINEMA|BLURAY|8K|4K MOVIES");
    /**
     * Matches a trailing "(US)" or "(MX)"; upper case only, since recentMarketTag passes the raw
     * name.
     */
    private static final Pattern END_COUNTRY = Pattern.compile("\\(([A-Z]{2,3})\\)\\s*$");
    /**
     * Language-region edition tags such as "EN-US:" or "FR_CA |"; only EN-US is let through by
     * recentMarketTag.
     */
    private static final Pattern REGIONAL_EDITION = Pattern.compile(
            "^\\s*([A-Z]{2,3})[-_]([A-Z]{2,3})\\s*(?:[:|]|\\s+-\\s)");
    /**
     * Category id to market rank; -1 (unknown) entries exist only during construction and are
     * replaced by inferred ranks.
     */
    private final Map<String, Integer> categories = new HashMap<>();
    /**
     * Category id to shelf number. categories() unboxes these, so every category it sorts must
     * have been in the constructor's list.
     */
    final Map<String, Integer> shelves = new HashMap<>();
    private final Set<String> liveCategories = new HashSet<>();
    private final Set<String> filmCategories = new HashSet<>();
    /**
     * Keyed by identity, so rank() finds only the same Item objects given to the constructor; an
     * equal copy falls back to 4.
     */
    private final Map<XtreamClient.Item, Integer> titles = new IdentityHashMap<>();

    public MarketOrder(List<XtreamClient.Category> sourceCategories,
            List<XtreamClient.Item> streams) {
        // Name-only ranks first; items need them to compute their own ranks.
        for (XtreamClient.Category category : sourceCategories) {
            categories.put(category.id, categoryRank(category.sourceName));
        }
        Map<String, Integer> inferred = new HashMap<>();
        for (XtreamClient.Item item : streams) {
            // Items whose category is unlisted or unknown see -1 here. Item ranks are not
            // recomputed after inference below.
            int category = categories.getOrDefault(item.categoryId, -1);
            int rank = titleRank(item, category);
            titles.put(item, rank);
            if (category == -1) {
                // Agreement vote: the first item sets the rank and any later disagreement makes it
                // 4 for good, e.g. item ranks 1,1 give 1 but 1,3 give 4.
                int best = inferred.getOrDefault(item.categoryId, rank);
                inferred.put(item.categoryId, best == rank ? rank : 4);
            }
        }
        // Only categories still at -1 are filled; one with no items at all defaults to foreign
        // (4).
        for (Map.Entry<String, Integer> category : categories.entrySet()) {
            if (category.getValue() == -1) {
                category.setValue(inferred.getOrDefault(category.getKey(), 4));
            }
        }
        // A category can be in both sets if it mixes kinds; shelf() treats it as live.
        for (XtreamClient.Item item : streams) {
            if ("live".equals(item.kind)) {
                liveCategories.add(item.categoryId);
            }
            if ("movie".equals(item.kind)) {
                filmCategories.add(item.categoryId);
            }
        }
        // Runs after inference, so shelf() never receives -1 from here.
        for (XtreamClient.Category category : sourceCategories) {
            shelves.put(category.id, shelf(category.sourceName, categories.get(category.id),
                    liveCategories.contains(category.id), filmCategories.contains(category.id)));
        }
    }

    /**
     * List.sort is stable, so categories sharing a shelf number keep their input order.
     */
    public List<XtreamClient.Category> categories(List<XtreamClient.Category> wanted) {
        List<XtreamClient.Category> ordered = new ArrayList<>(wanted);
        ordered.sort(new Comparator<XtreamClient.Category>() {
            @Override public int compare(XtreamClient.Category a, XtreamClient.Category b) {
                return Integer.compare(shelves.get(a.id), shelves.get(b.id));
            }
        });
        return ordered;
    }

    public int rank(XtreamClient.Item item) {
        return titles.getOrDefault(item, 4);
    }

    /**
     * Bucket sort over ranks 0 to 4; titleRank only yields values in that range and rank()
     * defaults to 4, so every item finds a bucket and input order is kept within each rank.
     */
    public List<XtreamClient.Item> items(List<XtreamClient.Item> wanted) {
        List<List<XtreamClient.Item>> buckets = new ArrayList<>();
        for (int rank = 0; rank <= 4; rank++) {
            buckets.add(new ArrayList<XtreamClient.Item>());
        }
        for (XtreamClient.Item item : wanted) {
            buckets.get(rank(item)).add(item);
        }
        List<XtreamClient.Item> ordered = new ArrayList<>(wanted.size());
        for (List<XtreamClient.Item> bucket : buckets) {
            ordered.addAll(bucket);
        }
        return ordered;
    }

    /** Keeps operator divisions intact while arranging services inside each one. */
    public static List<XtreamClient.Item> lineup(List<XtreamClient.Item> row) {
        List<XtreamClient.Item> ordered = new ArrayList<>(row.size());
        List<XtreamClient.Item> division = new ArrayList<>();
        for (XtreamClient.Item item : row) {
            if (item.sourceName.contains("##")) {
                ordered.addAll(arranged(division));
                division.clear();
                ordered.add(item);
            } else {
                division.add(item);
            }
        }
        ordered.addAll(arranged(division));
        return ordered;
    }

    private static List<XtreamClient.Item> arranged(List<XtreamClient.Item> row) {
        // Stable sort, so channels on the same CHANNEL_FIRST row, including all unlisted ones at
        // 41, keep their relative order.
        List<XtreamClient.Item> ordered = new ArrayList<>(row);
        ordered.sort(new Comparator<XtreamClient.Item>() {
            @Override public int compare(XtreamClient.Item a, XtreamClient.Item b) {
                return Integer.compare(channelPlace(a.sourceName), channelPlace(b.sourceName));
            }
        });
        return ordered;
    }

    static int channelPlace(String name) {
        // NFKC folds compatibility forms such as full-width letters before upper-casing, so the
        // ASCII prefixes in CHANNEL_FIRST can match.
        String title = Normalizer.normalize(name, Normalizer.Form.NFKC).toUpperCase(Locale.ROOT);
        title = PREFIX.matcher(title).replaceFirst("").trim();
        int separator = title.indexOf(':');
        // Drops a short label before a colon within the first 12 characters, e.g. "US| SPORTS:
        // ESPN 2" becomes "SPORTS: ESPN 2", then "ESPN 2", which takes place 5. A colon at index 0
        // is kept.
        if (separator > 0 && separator < 12) {
            title = title.substring(separator + 1).trim();
        }
        for (int i = 0; i < CHANNEL_FIRST.length; i++) {
            for (String prefix : CHANNEL_FIRST[i]) {
                if (title.startsWith(prefix)) {
                    return i;
                }
            }
        }
        return CHANNEL_FIRST.length;
    }

    // 0 = US brand, 1 = US, 2 = UK, 3 = other English, 4 = foreign, -1 = unknown.
    private static int categoryRank(String category) {
        String name = Normalizer.normalize(category, Normalizer.Form.NFKC)
                .toUpperCase(Locale.ROOT);
        if (LOCALIZED.matcher(name).find()) {
            return 4;
        }
        int tag = tagged(name);
        boolean brand = US_BRAND.matcher(name).find();
        if (tag >= 0) {
            return tag == 1 && brand ? 0 : tag;
        }
        if (UK_MARKET.matcher(name).find()) {
            return 2;
        }
        if (US_MARKET.matcher(name).find()) {
            return brand ? 0 : 1;
        }
        if (EN_MARKET.matcher(name).find()) {
            return 3;
        }
        return brand ? 0 : -1;
    }

    /**
     * Returns a market rank from the leading tag, or -1 when there is none or it is not trusted.
     * Bracketed labels are accepted in any case. An unbracketed label must already be upper case,
     * so "Us: x" is ignored. A label mapping to 4 counts only if it is an ISO country or "LAT":
     * "[FR]" gives 4, while "[FRA]" gives -1.
     */
    private static int tagged(String name) {
        Matcher tag = PREFIX.matcher(name);
        if (!tag.find()) {
            return -1;
        }
        String label = tag.group(1) != null ? tag.group(1)
                : tag.group(tag.group(2) == null ? 3 : 2);
        if (tag.group(1) == null && !label.equals(label.toUpperCase(Locale.ROOT))) {
            return -1;
        }
        label = label.toUpperCase(Locale.ROOT);
        int rank = market(label);
        return rank == 4 && !COUNTRIES.contains(label) && !label.equals("LAT") ? -1 : rank;
    }

    private static int market(String code) {
        // Exact matches only; the full country names can come only from item.country or a language
        // suffix, since PREFIX captures two or three letters.
        switch (code.toUpperCase(Locale.ROOT).trim()) {
            case "US": case "USA": case "UNITED STATES": case "UNITED STATES OF AMERICA": return 1;
            case "UK": case "GB": case "UNITED KINGDOM": case "GBR": return 2;
            case "CA": case "CAN": case "CANADA": return 3;
            case "EN": case "ENG": case "ENGLISH": return 3;
            case "AU": case "AUS": case "AUSTRALIA": return 3;
            case "IE": case "IRL": case "IRELAND": return 3;
            case "NZ": case "NZL": case "NEW ZEALAND": return 3;
            default: return 4;
        }
    }

    /**
     * An explicit non-English language wins outright (4); an empty language is not treated as
     * English.
     */
    private static int titleRank(XtreamClient.Item item, int category) {
        String language = item.language.trim().toLowerCase(Locale.ROOT);
        boolean english = language.equals("en") || language.equals("eng")
                || language.equals("english") || language.startsWith("en-")
                || language.startsWith("en_");
        if (!language.isEmpty() && !english) {
            return 4;
        }
        int tag = tagged(item.sourceName);
        // Scope comes from the name tag, else the item's country field, else the language region
        // below.
        int scope = tag >= 0 ? tag
                : item.country.isEmpty() ? -1 : market(item.country);
        // Region of an English locale, e.g. "en-GB" gives 2, while "en-IN" maps to 4 and is raised
        // to 3 because the text is still English.
        if (scope == -1 && (language.startsWith("en-") || language.startsWith("en_"))) {
            scope = market(language.substring(3));
            scope = scope == 4 ? 3 : scope;
        }
        // A live US or unscoped item in a US, brand or unknown category whose tag-stripped name
        // starts with a major US network goes first, e.g. "CNN International" gives 0. UK networks
        // give 2 only when nothing else scoped the item.
        if ("live".equals(item.kind) && (scope == 1 || scope == -1)
                && (category == -1 || category == 1 || category == 0)) {
            String name = PREFIX.matcher(item.sourceName).replaceFirst("").trim();
            if (US_CHANNEL.matcher(name).find()) {
                return 0;
            }
            if (scope == -1 && UK_CHANNEL.matcher(name).find()) {
                return 2;
            }
        }
        if (scope == 1 && category == 0) {
            return 0;
        }
        // Other-English items adopt the rank of a US, brand or UK category, e.g. scope 3 in
        // category 1 gives 1.
        if (scope == 3 && category >= 0 && category <= 2) {
            return category;
        }
        if (scope >= 0) {
            // A foreign tag or country on explicitly English text is softened to 3.
            return scope == 4 && english ? 3 : scope;
        }
        // With no scope, the category decides unless it is unknown or foreign; then only explicit
        // English gives 3.
        return category == -1 || category == 4 ? (english ? 3 : 4) : category;
    }

    /**
     * Returns "US", "other" or "" (undecided). The name is not upper-cased, so the edition and
     * end-country checks see only upper-case tags, and tagged() rejects lower-case unbracketed
     * ones.
     */
    static String recentMarketTag(String sourceName, String language) {
        String normalizedLanguage = language.trim().toLowerCase(Locale.ROOT);
        if (!normalizedLanguage.isEmpty()
                && !normalizedLanguage.equals("en")
                && !normalizedLanguage.equals("eng")
                && !normalizedLanguage.equals("english")
                && !normalizedLanguage.startsWith("en-")
                && !normalizedLanguage.startsWith("en_")) {
            return "other";
        }
        Matcher edition = REGIONAL_EDITION.matcher(sourceName);
        if (edition.find()
                && (!edition.group(1).equals("EN") || !edition.group(2).equals("US"))) {
            return "other";
        }
        // UK and foreign tags give "other"; US and other-English tags (1, 3) fall through to the
        // end-country check.
        int rank = tagged(sourceName);
        if (rank == 4 || rank == 2) {
            return "other";
        }
        Matcher country = END_COUNTRY.matcher(sourceName);
        if (country.find()) {
            String code = country.group(1);
            if (market(code) == 1) {
                return "US";
            }
            // The UK-code check also covers trailing codes such as "(UK)" that market() places in
            // the UK.
            if (COUNTRIES.contains(code) || market(code) == 2) {
                return "other";
            }
        }
        return "";
    }

    /**
     * Lower numbers sort first. Roughly: 100s US/UK events, 50 to 880 film brands, 1000s US
     * general, 3000s movies and kids, 4400s US sport, 5000s Spanish, 6000s UK, 7000s CA/IE/AU/NZ,
     * 8000 other English, 9000 foreign, 9900 adult.
     */
    static int shelf(String category, int market, boolean liveCategory, boolean movieCategory) {
        String name = Normalizer.normalize(category, Normalizer.Form.NFKC).toUpperCase(Locale.ROOT);
        if (ADULT_SHELF.matcher(name).find()) {
            return 9900;
        }
        Matcher regionTag = REGION_TAG.matcher(name);
        String region = regionTag.find() ? regionTag.group(1) : "";
        boolean spanish = SPANISH_REGIONS.contains(region)
                || SPANISH_SHELF.matcher(name).find();
        // Categories without live items (movies, series) are placed by market. Spanish ones go to
        // 3500; otherwise market*1000 applies, so a UK series category gives 2000 and a US-brand
        // one gives 0.
        if (!liveCategory) {
            if (spanish || "ES".equals(region) || name.startsWith("ES -")) {
                return 3500;
            }
            market = market == -1 ? 4 : market;
            // Untagged foreign movie categories still get a brand shelf when a keyword hits, e.g.
            // "NETFLIX MOVIES" gives 300; without one they fall to 4000.
            if (movieCategory && market == 4 && region.isEmpty()
                    && !LOCALIZED.matcher(name).find() && filmShelf(name) != 100) {
                return filmShelf(name);
            }
            // US and other-English movie categories use film shelves, except CA/IE/AU/NZ-tagged
            // ones, which share 1500.
            if (movieCategory && market != 2 && market != 4) {
                return "CA".equals(region) || "IE".equals(region) || "AU".equals(region)
                        || "NZ".equals(region) ? 1500 : filmShelf(name);
            }
            return market * 1000;
        }
        // PPV counts as pay only when not a 24/7 or replay channel; sport includes pay, and
        // entertainment only applies when not sport.
        boolean pay = PPV_SHELF.matcher(name).find()
                && !name.contains("24/7") && !name.contains("REPLAY");
        boolean sport = pay || SPORT_SHELF.matcher(name).find();
        boolean entertainment = !sport && MOVIE_SHELF.matcher(name).find();
        if ("US".equals(region) || "USA".equals(region)) {
            if (spanish) {
                return 5000;
            }
            if (pay) {
                int event = usEvent(name);
                return event > 0 ? event : usSportList(name);
            }
            // Only the main list qualifies: "US| SPORTS" gives 1750, while "US| NBA" goes to
            // usSportList and gives 4400.
            if (sport && US_SPORT_MAIN.matcher(name).find()) {
                return 1750;
            }
            return sport ? usSportList(name) : entertainment ? usMovie(name) : usGeneral(name);
        }
        if ("UK".equals(region) || "GB".equals(region)) {
            if (pay) {
                int event = ukEvent(name);
                return event > 0 ? event : 4600;
            }
            if (EVENT_SHELF.matcher(name).find() && sport) {
                return 4600;
            }
            return sport ? 6000 : entertainment ? 6200 : 6100;
        }
        if (spanish) {
            return 5100;
        }
        if ("ES".equals(region)) {
            return pay ? 5200 : sport ? 5300 : 5400;
        }
        if ("CA".equals(region) || "IE".equals(region) || "AU".equals(region) || "NZ".equals(region)) {
            if (LOCALIZED.matcher(name).find() || name.endsWith(" FR")) {
                return 9000;
            }
            // e.g. "CA| SPORTS" gives 7000 + 100 = 7100; French or localized names drop to 9000.
            int base = "CA".equals(region) ? 7000
                    : "IE".equals(region) ? 7300 : 7600;
            return base + (pay ? 0 : sport ? 100 : 200);
        }
        // Untagged categories fall back to their market rank from the constructor.
        if (market == 0 || market == 1) {
            return sport ? usSportList(name) : entertainment ? usMovie(name) : usGeneral(name);
        }
        if (market == 2) {
            return sport ? 6000 : 6100;
        }
        if (market == 3) {
            return 8000;
        }
        return 9000;
    }

    /**
     * Returns 100 to 109 for known US pay events, or -1 to let shelf() use usSportList. Generic
     * "PPV EVENT" is checked first with its backup one higher. Other backups, WNBA and VIP feeds
     * return -1. "NBA PASS" and "NBA TEAM" are tested before bare NBA so they get their own slots.
     */
    private static int usEvent(String name) {
        boolean backup = name.contains("(BK)");
        if (name.contains("PPV EVENT")) {
            return backup ? 101 : 100;
        }
        if (backup || name.contains("WNBA") || name.contains("VIP")) {
            return -1;
        }
        if (name.contains("UFC")) {
            return 102;
        }
        if (name.contains("DAZN")) {
            return 103;
        }
        if (name.contains("PARAMOUNT")) {
            return 104;
        }
        if (words("NFL").matcher(name).find()) {
            return 105;
        }
        if (name.contains("NBA PASS")) {
            return 106;
        }
        if (name.contains("NBA TEAM")) {
            return 108;
        }
        if (words("NBA").matcher(name).find()) {
            return 107;
        }
        if (name.contains("NETFLIX")) {
            return 109;
        }
        return -1;
    }

    /**
     * First hit wins; whole-word NBA does not match "WNBA" or "NBA" inside other words, and MLB
     * likewise misses "MILB". A "(BK)" backup sits one after its main list, e.g. "NBA (BK)" gives
     * 4401.
     */
    private static int usSportList(String name) {
        int place = name.contains("WNBA") ? 4406 : words("NBA").matcher(name).find() ? 4400
                : words("NFL").matcher(name).find() ? 4410 : name.contains("NFHS") ? 4414
                : words("MLB").matcher(name).find() ? 4420 : name.contains("MILB") ? 4424
                : name.contains("NHL") ? 4430 : name.contains("NCAAF") ? 4440
                : name.contains("NCAAB") ? 4442 : name.contains("ESPN") ? 4450
                : name.contains("MATCHROOM") || name.contains("BOXING") ? 4454
                : name.contains("PEACOCK") ? 4460
                : words("MAX").matcher(name).find() ? 4464 : 4500;
        return place + (name.contains("(BK)") ? 1 : 0);
    }

    /**
     * UK counterpart of usEvent: 1000 to 1005, or -1 to send shelf() to 4600; a DAZN VIP feed
     * sorts just before plain DAZN.
     */
    private static int ukEvent(String name) {
        boolean backup = name.contains("(BK)");
        if (name.contains("PPV EVENT")) {
            return backup ? 1001 : 1000;
        }
        if (backup) {
            return -1;
        }
        if (name.contains("UFC")) {
            return 1002;
        }
        if (name.contains("NETFLIX")) {
            return 1003;
        }
        if (name.contains("DAZN")) {
            return name.contains("VIP") ? 1004 : 1005;
        }
        return -1;
    }

    /**
     * Tests run in priority order, so "NEWS" outranks locals; kids lists share 3100 with kids
     * movies from usMovie.
     */
    private static int usGeneral(String name) {
        if (name.contains("ENTERTAINMENT")) {
            return 1500;
        }
        if (name.contains("AT&T")) {
            return 1510;
        }
        if (words("PRIME").matcher(name).find()) {
            return 1520;
        }
        if (words("NEWS").matcher(name).find()) {
            return 1700;
        }
        if (words("KIDS|CARTOON|FAMILY").matcher(name).find()) {
            return 3100;
        }
        if (LOCAL_SHELF.matcher(name).find() || US_TV_LIST.matcher(name).find()) {
            return 1800;
        }
        return 1600;
    }

    private static int usMovie(String name) {
        if (words("KIDS|CARTOON|FAMILY").matcher(name).find() && !name.contains("24/7")) {
            return 3100;
        }
        // e.g. "US| MOVIES" gives 3000, but "US| 24/7 MOVIES" gives 3200.
        return words("MOVIES").matcher(name).find() && !name.contains("24/7")
                ? 3000 : 3200;
    }

    /**
     * First keyword wins, so "DISNEY MARVEL" gives 700; NF matches only as a whole word and MAX
     * shares HBO's 800.
     */
    private static int filmShelf(String name) {
        if (words("MARVEL").matcher(name).find()) {
            return 700;
        }
        if (words("NETFLIX|NF").matcher(name).find()) {
            return 300;
        }
        if (words("PARAMOUNT").matcher(name).find()) {
            return 400;
        }
        if (words("DISNEY|PIXAR").matcher(name).find()) {
            return 500;
        }
        if (words("AMAZON|PRIME").matcher(name).find()) {
            return 600;
        }
        if (words("HBO|MAX").matcher(name).find()) {
            return 800;
        }
        if (words("APPLE").matcher(name).find()) {
            return 810;
        }
        if (words("PEACOCK").matcher(name).find()) {
            return 820;
        }
        if (words("HULU").matcher(name).find()) {
            return 830;
        }
        if (words("UNIVERSAL").matcher(name).find()) {
            return 840;
        }
        if (words("DREAMWORKS").matcher(name).find()) {
            return 850;
        }
        if (words("SHOWTIME").matcher(name).find()) {
            return 860;
        }
        if (words("BOND|007").matcher(name).find()) {
            return 870;
        }
        if (words("DISCOVERY").matcher(name).find()) {
            return 880;
        }
        return FRESH_FILMS.matcher(name).find() ? 50 : 100;
    }

    private static Pattern words(String values) {
        // Boundaries count only A-Z and 0-9, so callers must upper-case first; values are raw
        // regex, so escapes like "U\\.S" stay live.
        return Pattern.compile("(?<![A-Z0-9])(?:" + values + ")(?![A-Z0-9])");
    }
}
