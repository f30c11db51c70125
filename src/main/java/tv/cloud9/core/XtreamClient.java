/*
 * Talks to an Xtream-style player API through an injected transport and turns its loosely typed
 * JSON into immutable account, category, catalog, detail and guide values. Every API query and
 * every media path carries the encoded username and password held by the instance. Replies pass
 * through request and parseReply, which map HTTP status, failed authentication and wrong JSON
 * shapes onto ProviderException codes. Small static helpers such as text, number, address and
 * rating normalise each field so that missing or malformed data becomes "" or 0 instead of an
 * exception. Catalog replies are streamed row by row, and guide replies are filtered and sorted by
 * start time.
 */
package tv.cloud9.core;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

// Calls against one Xtream account's player API and parsing of the JSON
// the provider hands back.
public final class XtreamClient {
    /**
     * Every API call and nothing else goes through this transport; the media and timeshift paths
     * are only built as strings here.
     */
    private final Ports.Transport transport;
    /**
     * Both credentials are URL-encoded into every query and every media path built below.
     */
    private final String username;
    private final String password;

    public XtreamClient(Ports.Transport transport, String username, String password) {
        this.transport = transport;
        this.username = username;
        this.password = password;
    }

    // Only http(s) links without credentials and of a sane length are used.
    private static String address(Object value) {
        // A list is searched recursively, and its first element that yields a usable link wins, so
        // nested lists work too.
        if (value instanceof List) {
            for (Object element : (List<?>) value) {
                String candidate = address(element);
                if (!candidate.isEmpty()) return candidate;
            }
            return "";
        }
        String link = text(value).trim();
        // The scheme check ignores case, but the link is returned with its original case after
        // trimming.
        String lower = link.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return "";
        if (link.contains("@") || link.length() > 600) return "";
        return link;
    }

    // The program on the air at a given moment, or null when the guide has
    // nothing for that moment.
    public static Program airing(List<Program> guide, long at) {
        // The guide is scanned in list order, so when programs overlap the earliest one in the
        // list wins; airingAt treats the stop second as no longer airing.
        for (Program program : guide) {
            if (program.airingAt(at)) return program;
        }
        return null;
    }

    // Days of timeshift history offered for an item, or 0 when none is exposed.
    private static int archiveDays(String kind, Map<?, ?> row) {
        // Both fields go through number, so "1" and 1 count alike; films and series never get
        // archive days.
        if (!kind.equals("live") || number(row.get("tv_archive")) != 1) return 0;
        long duration = number(row.get("tv_archive_duration"));
        // Only 1 to 60 days are kept: tv_archive_duration "7" gives 7, while 90, 0 or a non-number
        // gives 0.
        return (int) (duration > 0 && duration <= 60 ? duration : 0);
    }

    // One round trip, asserting it came back as the expected JSON shape.
    private Object call(String action, String extraKey, String extraValue, boolean objectExpected)
            throws IOException, ProviderException {
        // The extra key and value become one query pair, and a null key adds nothing, which is how
        // account() asks without any action.
        return parseReply(request(action, extraKey, extraValue), action, objectExpected);
    }

    // One provider row as a channel, film or series, or null when it has no
    // usable identifier.
    static Item catalogItem(String kind, Map<?, ?> row, int position) {
        // Series rows carry series_id, cover and last_modified, whereas channel and film rows
        // carry stream_id, stream_icon and added.
        boolean series = kind.equals("series");
        String id = text(row.get(series ? "series_id" : "stream_id"));
        if (id.isEmpty()) return null;
        try {
            // A numeric "num" field replaces the feed position passed in; for example, "num" "12"
            // turns position 5 into 12, and a missing or non-numeric value keeps 5.
            position = Integer.parseInt(text(row.get("num")));
        } catch (NumberFormatException ignored) {}
        String cover = address(row.get(series ? "cover" : "stream_icon"));
        int days = archiveDays(kind, row);
        String sourceName = text(row.get("name"));
        // Only series rows get an Info built from the same row, with the cover as fallback poster
        // and no episodes; the tmdb key is preferred over tmdb_id and negatives clamp to 0.
        return new Item(kind, id, sourceName, text(row.get("category_id")), position,
                text(row.get("container_extension")), cover, rating(row.get("rating")),
                number(row.get(series ? "last_modified" : "added")),
                series ? info(row, cover, Collections.<Item>emptyList()) : null,
                Math.max(0, number(row.get(row.get("tmdb") == null ? "tmdb_id" : "tmdb"))), days,
                sourceName, countries(row), marketField(row, "original_language", "language"));
    }

    // Accepts the country metadata shapes providers actually send.
    static String countries(Map<?, ?> row) {
        // Keys are tried in this order and the first one that yields non-empty text wins.
        for (String key : new String[]{"production_countries", "origin_country", "country"}) {
            String value = countryText(row.get(key));
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Strings pass through trimmed, maps give their iso_3166_1 code or else their name, and lists
     * are flattened and joined with commas, so [{"iso_3166_1":"US"},"FR"] becomes "US,FR".
     */
    private static String countryText(Object value) {
        if (value instanceof String) return ((String) value).trim();
        if (value instanceof Map<?, ?>) return first((Map<?, ?>) value, "iso_3166_1", "name");
        if (value instanceof List<?>) {
            StringBuilder builder = new StringBuilder();
            for (Object element : (List<?>) value) {
                String part = countryText(element);
                if (part.isEmpty()) continue;
                if (builder.length() > 0) builder.append(",");
                builder.append(part);
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * URLEncoder writes spaces as "+", which is form encoding; swapping in %20 keeps path segments
     * and query values uniform.
     */
    private static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Episodes arrive either as a map keyed by season or as a list of seasons; each season must
     * itself be a list of row maps, and anything else is skipped.
     */
    private static List<Item> episodes(Item series, Object rawEpisodes) {
        List<Object> seasons = new ArrayList<>();
        if (rawEpisodes instanceof Map<?, ?>) seasons.addAll(((Map<?, ?>) rawEpisodes).values());
        else if (rawEpisodes instanceof List<?>) seasons.addAll((List<?>) rawEpisodes);
        List<Item> built = new ArrayList<>();
        for (Object season : seasons) {
            if (!(season instanceof List<?>)) continue;
            for (Object raw : (List<?>) season) {
                if (!(raw instanceof Map<?, ?>)) continue;
                Map<?, ?> row = (Map<?, ?>) raw;
                String id = text(row.get("id"));
                // Rows without an id are dropped, because no media path can be built for them.
                if (id.isEmpty()) continue;
                long seasonNumber = number(row.get("season"));
                long episodeNumber = number(row.get("episode_num"));
                String title = text(row.get("title")).trim();
                // The code uses the raw numbers, so season 1, episode 3 reads "S1 E3", and a
                // missing field shows as 0.
                String code = "S" + seasonNumber + " E" + episodeNumber;
                Map<?, ?> details = map(row.get("info"));
                // An empty title falls back to the series name plus the code, such as "Show S1
                // E3"; otherwise the result is "S1 E3 · Pilot". The episode number becomes the
                // item number.
                built.add(new Item("episode", id,
                        title.isEmpty() ? series.name + " " + code : code + " \u00b7 " + title,
                        series.categoryId, (int) episodeNumber, text(row.get("container_extension")),
                        address(details.get("movie_image")), rating(details.get("rating")), 0,
                        new Info(text(details.get("plot")).trim(), "", "", "",
                                number(details.get("duration_secs")), "", "", Collections.<Item>emptyList()),
                        0));
            }
        }
        return Collections.unmodifiableList(built);
    }

    /**
     * Keys are tried in order; a key whose value is missing or empty is passed over.
     */
    private static String first(Map<?, ?> row, String... keys) {
        for (String key : keys) {
            String value = text(row.get(key));
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    // The first program airing after the given moment, or null when the guide
    // knows nothing beyond it.
    public static Program following(List<Program> guide, long instant) {
        // This returns the first program in list order that starts later, so the result is the
        // next program only when the guide is sorted, as parseGuide leaves it.
        for (Program program : guide) {
            if (program.start > instant) return program;
        }
        return null;
    }

    // Decodes provider text into one display-safe line.
    private static String guideText(Object value, int limit) {
        String raw = text(value).trim();
        // Titles may arrive base64-encoded; a length that is a multiple of 4 is only a hint, so
        // the decoded text is used only if it is strict UTF-8 without control characters other
        // than newline, CR or tab.
        if (!raw.isEmpty() && raw.length() % 4 == 0) {
            try {
                String decoded = Bytes.UTF8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(Bytes.unbase64(raw)))
                        .toString();
                boolean safe = true;
                for (int i = 0; i < decoded.length() && safe; i++) {
                    char character = decoded.charAt(i);
                    if (character < 0x20 && character != '\n' && character != '\r' && character != '\t') {
                        safe = false;
                    }
                }
                // Anything else keeps the raw text, including plain text that just happens to
                // decode.
                if (safe) raw = decoded;
            } catch (IllegalArgumentException | CharacterCodingException ignored) {}
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char character = raw.charAt(i);
            // Remaining control characters and U+FFFD replacement marks become spaces, and the
            // whitespace collapse below then folds them away.
            if (Character.isISOControl(character) || character == '\uFFFD') character = ' ';
            builder.append(character);
        }
        String line = builder.toString().replaceAll("\\s+", " ").trim();
        // Overlong lines are cut to limit − 1 characters plus an ellipsis: with limit 120, a
        // 130-character line becomes 119 characters, trimmed, plus "…", so at most 120.
        return line.length() > limit ? line.substring(0, limit - 1).trim() + "\u2026" : line;
    }

    /**
     * The same builder serves film, series and catalog rows, so every lookup falls back across the
     * alternative field names that providers use.
     */
    private static Info info(Map<?, ?> row, String fallbackArt, List<Item> episodes) {
        String plot = text(row.get("plot"));
        if (plot.isEmpty()) plot = text(row.get("description"));
        String released = first(row, "releasedate", "releaseDate", "release_date");
        // The year is taken only when the first four characters are digits: "2019-05-01" gives
        // "2019", while "May 2019" gives "".
        String year = (released.length() >= 4 && released.substring(0, 4).matches("\\d{4}"))
                ? released.substring(0, 4) : "";
        long seconds = number(row.get("duration_secs"));
        // When no duration in seconds is given, the run time is read as minutes: 45 becomes 2700
        // seconds.
        if (seconds == 0) seconds = number(row.get("episode_run_time")) * 60;
        String poster = address(row.get("movie_image"));
        // The poster falls back from movie_image to cover and then to the caller's artwork.
        if (poster.isEmpty()) poster = address(row.get("cover"));
        return new Info(plot.trim(), text(row.get("genre")).trim(), year, rating(row.get("rating")),
                seconds, address(row.get("backdrop_path")),
                poster.isEmpty() ? fallbackArt : poster, episodes, countries(row));
    }

    /**
     * A non-map yields an empty map, so callers can chain get() without null checks.
     */
    private static Map<?, ?> map(Object value) {
        return (value instanceof Map<?, ?>) ? (Map<?, ?>) value : Collections.emptyMap();
    }

    // The first field's string, or the second's when the first is missing or
    // empty; a list yields its first element.
    private static String marketField(Map<?, ?> row, String key, String fallbackKey) {
        Object value = row.get(key);
        // Only null or the empty string counts as missing; any other value of the first field is
        // kept, even when it is not a string.
        if (value == null || "".equals(value)) value = row.get(fallbackKey);
        if (value instanceof List<?>) {
            List<?> values = (List<?>) value;
            // ["en","fr"] yields "en"; an empty list, a number or any other non-string yields "".
            value = values.isEmpty() ? null : values.get(0);
        }
        return (value instanceof String) ? ((String) value).trim() : "";
    }

    private static long number(Object value) {
        // Doubles are truncated, but a numeric string with a fraction such as "12.5" fails
        // Long.parseLong and yields 0.
        if (value instanceof Long) return (Long) value;
        if (value instanceof Double) return ((Double) value).longValue();
        try {
            return Long.parseLong(text(value).trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    // The guide listings of one channel, only programmes not yet over.
    public static List<Program> parseGuide(String body, long now, String home) throws ProviderException {
        // parseReply with objectExpected guarantees a map here, so the cast holds; a reply whose
        // user_info shows failed auth raises login_rejected first.
        Map<?, ?> shape = (Map<?, ?>) parseReply(body, "get_short_epg", true);
        Object entries = shape.get("epg_listings");
        if (!(entries instanceof List<?>)) return Collections.emptyList();
        List<Program> programs = new ArrayList<>();
        for (Map<?, ?> row : rows(entries)) {
            // Wall-clock fields in the home timezone come first; if either cannot be read, both
            // times come from the epoch timestamps, so start and end never mix sources.
            long starts = wallClock(row.get("start"), home);
            long ends = wallClock(row.get("end"), home);
            if (starts <= 0 || ends <= 0) {
                starts = number(row.get("start_timestamp"));
                ends = number(row.get("stop_timestamp"));
            }
            String title = guideText(row.get("title"), 120);
            // Entries are dropped when their times are missing or inverted, when they run longer
            // than 172800 seconds (48 hours), when their title is empty, or when they end at or
            // before now.
            if (starts <= 0 || ends <= starts || ends - starts > 172_800 || title.isEmpty()
                    || ends <= now) continue;
            programs.add(new Program(title, guideText(row.get("description"), 600), starts, ends));
        }
        // Sorting by start lets airing and following walk the guide in order; entries with equal
        // starts keep their relative order, since Collections.sort is stable.
        Collections.sort(programs, new Comparator<Program>() {
            @Override
            public int compare(Program a, Program b) {
                return a.start < b.start ? -1 : a.start > b.start ? 1 : 0;
            }
        });
        return Collections.unmodifiableList(programs);
    }

    private static Object parseReply(String body, String action, boolean objectExpected)
            throws ProviderException {
        Object shape;
        try {
            // A parse failure reported as IllegalArgumentException becomes unexpected_reply; other
            // exceptions pass through.
            shape = Json.parse(body);
        } catch (IllegalArgumentException notJson) {
            throw new ProviderException("unexpected_reply");
        }
        // The auth check runs only when an action is named, so the bare account query can report
        // auth "0" instead of throwing.
        if (action != null && shape instanceof Map<?, ?>) {
            Object account = ((Map<?, ?>) shape).get("user_info");
            if (account instanceof Map<?, ?>
                    && !"1".equals(text(((Map<?, ?>) account).get("auth")))) {
                throw new ProviderException("login_rejected");
            }
        }
        // The shape check comes after the auth check, so an error object on a list call reports
        // login_rejected when its auth is not "1".
        boolean rightShape = objectExpected ? (shape instanceof Map<?, ?>) : (shape instanceof List<?>);
        if (!rightShape) throw new ProviderException("unexpected_reply");
        return shape;
    }

    private static String rating(Object value) {
        try {
            double rating = Double.parseDouble(text(value).trim());
            // Ratings outside (0, 10] become "", which keeps 0 as "unknown".
            if (rating <= 0 || rating > 10) return "";
            // One decimal is kept by rounding: "7.46" gives 7.5, and "8" gives "8.0".
            return String.valueOf(Math.round(rating * 10) / 10.0);
        } catch (NumberFormatException ignored) {
            return "";
        }
    }

    // One request against the provider player API.
    private String request(String action, String... params)
            throws IOException, ProviderException {
        // The action is appended without encoding, while extra values are encoded; parameters come
        // as key/value pairs, and an odd trailing entry is ignored.
        StringBuilder path = new StringBuilder("/player_api.php?username=").append(enc(username))
                .append("&password=").append(enc(password));
        if (action != null) path.append("&action=").append(action);
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i] == null) continue;
            path.append('&').append(params[i]).append('=').append(enc(params[i + 1]));
        }
        Ports.Response response = transport.send("GET", path.toString(), Collections.emptyMap(), null);
        // 401 and 403 map to login_rejected, and every other non-200 status maps to
        // provider_error, so the body is only read on 200.
        if (response.status == 401 || response.status == 403) throw new ProviderException("login_rejected");
        if (response.status != 200) throw new ProviderException("provider_error");
        return response.body;
    }

    /**
     * The caller must pass a List; elements that are not maps are silently skipped.
     */
    private static List<Map<?, ?>> rows(Object value) {
        List<Map<?, ?>> rows = new ArrayList<>();
        for (Object element : (List<?>) value) {
            if (element instanceof Map<?, ?>) rows.add((Map<?, ?>) element);
        }
        return rows;
    }

    private static String text(Object value) {
        return (value == null) ? "" : String.valueOf(value);
    }

    // True when every recognized metadata country is United States.
    public static boolean usProduction(String countries) {
        boolean recognized = false;
        // Parts may be separated by , ; | or /, and dots are removed so "U.S.A." matches "USA"; an
        // input with no parts returns false, and "US, Canada" returns false.
        for (String part : countries.split("[,;|/]")) {
            String country = part.trim().replace(".", "");
            if (country.isEmpty()) continue;
            if (!"US".equalsIgnoreCase(country) && !"USA".equalsIgnoreCase(country)
                    && !"United States".equalsIgnoreCase(country)
                    && !"United States of America".equalsIgnoreCase(country)) return false;
            recognized = true;
        }
        return recognized;
    }

    // Converts a provider wall-clock time in the supplied timezone to epoch
    // seconds, or 0 when it cannot be read.
    static long wallClock(Object value, String tzid) {
        String text = text(value).trim();
        // Exactly 19 characters are required, the length of "yyyy-MM-dd HH:mm:ss".
        if (tzid == null || tzid.isEmpty() || text.length() != 19) return 0;
        TimeZone zone = TimeZone.getTimeZone(tzid);
        // TimeZone.getTimeZone falls back to GMT for ids it does not know, so comparing ids
        // rejects unknown zones instead of silently reading the time as GMT.
        if (!zone.getID().equals(tzid)) return 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Non-lenient parsing rejects out-of-range parts such as month 13 instead of rolling them
        // over.
        format.setLenient(false);
        format.setTimeZone(zone);
        try {
            return format.parse(text).getTime() / 1000;
        } catch (ParseException unreadable) {
            return 0;
        }
    }

    public Account account() throws IOException, ProviderException {
        // No action is sent, so the auth check in parseReply is skipped and a rejected login shows
        // as authorized false.
        Map<?, ?> shape = (Map<?, ?>) call(null, null, null, true);
        Object section = shape.get("user_info");
        if (!(section instanceof Map<?, ?>)) throw new ProviderException("unexpected_reply");
        Map<?, ?> user = (Map<?, ?>) section;
        boolean authorized = "1".equals(text(user.get("auth")));
        long connections = number(user.get("max_connections"));
        Map<?, ?> server = map(shape.get("server_info"));
        String timezone = text(server.get("timezone")).trim();
        if (timezone.length() > 64) timezone = "";
        return new Account(authorized, text(user.get("status")), number(user.get("exp_date")),
                (connections > 0 && connections < 1000) ? (int) connections : 0, timezone);
    }

    // The category list for one media type.
    public List<Category> categories(String kind) throws IOException, ProviderException {
        // Any kind other than live or movie is treated as series.
        String action = kind.equals("live") ? "get_live_categories"
                : kind.equals("movie") ? "get_vod_categories" : "get_series_categories";
        List<Category> built = new ArrayList<>();
        // parseReply with objectExpected false guarantees a list, which is what rows needs.
        for (Map<?, ?> row : rows(call(action, null, null, false))) {
            built.add(new Category(text(row.get("category_id")), text(row.get("category_name"))));
        }
        return built;
    }

    // The detail record of a film or series, or null for anything else.
    public Info details(Item item) throws IOException, ProviderException {
        if (item.kind.equals("movie")) {
            Map<?, ?> shape = (Map<?, ?>) call("get_vod_info", "vod_id", item.id, true);
            // The item's catalog artwork is the fallback poster when the detail reply has none;
            // films get no episodes.
            return info(map(shape.get("info")), item.art, Collections.<Item>emptyList());
        }
        if (item.kind.equals("series")) {
            Map<?, ?> shape = (Map<?, ?>) call("get_series_info", "series_id", item.id, true);
            // Series episodes are built from the same reply and inherit the series name and
            // category.
            return info(map(shape.get("info")), item.art, episodes(item, shape.get("episodes")));
        }
        return null;
    }

    public List<Program> guide(Item item, int limit, long now, String home)
            throws IOException, ProviderException {
        // Only live channels have a guide; other kinds get an empty list without a request.
        if (!item.kind.equals("live")) return Collections.emptyList();
        // The limit is clamped to 1..10, so 0 asks for 1 and 25 asks for 10.
        String body = request("get_short_epg", "stream_id", item.id, "limit",
                String.valueOf(Math.max(1, Math.min(limit, 10))));
        return parseGuide(body, now, home);
    }

    // Every item of one kind, optionally within one category.  A reply that
    // starts with an object is an error reply and goes through the ordinary
    // JSON path to raise the matching provider error; otherwise the array is
    // walked element by element.
    public List<Item> items(final String kind, String category)
            throws IOException, ProviderException {
        // The action follows the same live, movie or else series mapping as categories.
        String action = kind.equals("live") ? "get_live_streams"
                : kind.equals("movie") ? "get_vod_streams" : "get_series";
        // With no category the key is null, and request drops the pair.
        String body = request(action, category == null ? null : "category_id", category);
        final List<Item> items = new ArrayList<>();
        int firstSignificant = 0;
        while (firstSignificant < body.length()
                && Character.isWhitespace(body.charAt(firstSignificant))) {
            firstSignificant++;
        }
        // For an object, parseReply with objectExpected false always throws: login_rejected when
        // user_info shows failed auth, otherwise unexpected_reply.
        if (firstSignificant < body.length() && body.charAt(firstSignificant) == '{') {
            parseReply(body, action, false);
        }
        try {
            Json.visitArray(body, new Json.RowVisitor() {
                // The counter advances only for map rows, including rows later dropped for having
                // no id, so positions follow the feed.
                private int position;

                @Override
                public void accept(Object row) {
                    if (!(row instanceof Map<?, ?>)) return;
                    Item built = catalogItem(kind, (Map<?, ?>) row, ++position);
                    if (built != null) items.add(built);
                }
            });
        } catch (IllegalArgumentException invalidJson) {
            // Malformed JSON found during the walk becomes the same unexpected_reply code that
            // parseReply uses.
            throw new ProviderException("unexpected_reply");
        }
        return Collections.unmodifiableList(items);
    }

    // The path a player opens for an item.
    public String mediaPath(Item item) {
        // Live channels always use the .m3u8 form and ignore any container extension.
        if (item.kind.equals("live"))
            return "/live/" + enc(username) + "/" + enc(password) + "/" + enc(item.id) + ".m3u8";
        // Series and any other kind yield null; only their episodes have a playable path.
        if (!item.kind.equals("movie") && !item.kind.equals("episode")) return null;
        // A missing extension defaults to mp4, and episodes go under /series/.
        String extension = item.extension.isEmpty() ? "mp4" : item.extension;
        return (item.kind.equals("movie") ? "/movie/" : "/series/")
                + enc(username) + "/" + enc(password) + "/" + enc(item.id) + "." + enc(extension);
    }

    // The path a player opens to play a live channel's past programme, or null
    // when the provider exposes no archive reaching that start.  The start is
    // written as wall-clock time in the provider's timezone when one is known.
    public String timeshiftPath(Item item, long start, int duration, String home, long now) {
        // The start must lie before now and within the archive window; with 3 archive days, now −
        // 259200 ≤ start < now.
        if (!item.kind.equals("live") || item.archiveDays <= 0 || duration <= 0
                || start >= now || start < now - item.archiveDays * 86_400L) return null;
        // The start is written to the minute, so seconds are dropped, in the home zone or else the
        // JVM default zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        format.setTimeZone(home == null || home.isEmpty()
                ? TimeZone.getDefault() : TimeZone.getTimeZone(home));
        return "/timeshift/" + enc(username) + "/" + enc(password) + "/" + duration + "/"
                + format.format(new Date(start * 1000)) + "/" + enc(item.id) + ".m3u8";
    }

    // The account state the provider reports.
    public static final class Account {
        public final boolean authorized;
        public final String status;        // "" when unknown
        public final long expiresAt;       // 0 when unknown
        public final int maxConnections;   // 0 when unknown
        public final String timezone;      // "" when absent or implausibly long

        Account(boolean authorized, String status, long expiresAt, int maxConnections, String timezone) {
            this.authorized = authorized;
            this.status = status;
            this.expiresAt = expiresAt;
            this.maxConnections = maxConnections;
            this.timezone = timezone;
        }
    }

    /**
     * The two-argument form uses the name as the source name, as categories() builds them.
     */
    public static final class Category {
        public final String sourceName;
        public final String id;
        public final String name;

        /**
         * This delegates so sourceName and name start equal.
         */
        Category(String id, String name) { this(id, name, name); }

        Category(String id, String name, String sourceName) {
            this.sourceName = sourceName; this.id = id; this.name = name;
        }
    }

    // What is known about a film, series or episode.
    public static final class Info {
        /**
         * An empty record with no episodes, for callers that need an Info when nothing is known.
         */
        public static final Info NONE =
                new Info("", "", "", "", 0, "", "", Collections.<Item>emptyList());

        public final String plot;
        public final String genre;
        public final String year;       // "" when unknown
        public final String rating;     // 0-10, one decimal, "" when unknown
        public final long seconds;      // runtime, 0 when unknown
        public final String backdrop;   // remote backdrop URL, "" when none
        public final String poster;     // remote poster URL, "" when none
        public final String country;
        public final List<Item> episodes;

        Info(String plot, String genre, String year, String rating, long seconds,
                String backdrop, String poster, List<Item> episodes) {
            // This delegates with an empty country; episode and bare records use it.
            this(plot, genre, year, rating, seconds, backdrop, poster, episodes, "");
        }

        Info(String plot, String genre, String year, String rating, long seconds,
                String backdrop, String poster, List<Item> episodes, String country) {
            this.plot = plot; this.genre = genre; this.year = year; this.rating = rating;
            this.seconds = seconds; this.backdrop = backdrop; this.poster = poster;
            this.country = country;
            this.episodes = episodes;
        }

        // The same record with the given values filling any empty field.
        public Info filledWith(String plot, String genre, String year, String rating,
                long seconds, String backdrop, String poster) {
            return new Info(this.plot.isEmpty() ? plot : this.plot,
                    this.genre.isEmpty() ? genre : this.genre,
                    this.year.isEmpty() ? year : this.year,
                    this.rating.isEmpty() ? rating : this.rating,
                    this.seconds == 0 ? seconds : this.seconds,
                    this.backdrop.isEmpty() ? backdrop : this.backdrop,
                    this.poster.isEmpty() ? poster : this.poster,
                    episodes, country);
        }
    }

    /**
     * A catalog entry or episode; shorter constructors fill defaults and pass them down the chain.
     */
    public static final class Item {
        public final String country;
        public final String language;
        public final String recentMarket;
        public final String sourceName;
        public final int archiveDays;   // live only: catch-up days on offer, 0 when none
        public final long tmdbId;       // 0 when the provider offers none
        public final String kind;       // "live", "movie", "series" or "episode"
        public final String id;
        public final String name;
        public final String categoryId; // "" when uncategorised
        public final int number;        // position in the feed or episode number
        public final String extension;  // provider-supplied media extension, "" when absent
        public final String art;        // remote artwork URL, "" when none
        public final String rating;     // 0-10, one decimal, "" when unknown
        public final long added;        // added or last-modified time, 0 when unknown
        public final Info summary;      // detail for series and episodes, null otherwise

        Item(String kind, String id, String name, String categoryId, int number,
                String extension, String art, String rating, long added, Info summary,
                long tmdbId) {
            // This delegates with no archive days.
            this(kind, id, name, categoryId, number, extension, art, rating, added, summary, tmdbId, 0);
        }

        Item(String kind, String id, String name, String categoryId, int number,
                String extension, String art, String rating, long added, Info summary,
                long tmdbId, int archiveDays) {
            // This delegates with the name as source label and empty country and language.
            this(kind, id, name, categoryId, number, extension, art, rating, added, summary,
                    tmdbId, archiveDays, name, "", "");
        }

        Item(String kind, String id, String name, String categoryId, int number,
                String extension, String art, String rating, long added, Info summary,
                long tmdbId, int archiveDays, String sourceName, String country, String language) {
            this.country = country;
            this.language = language;
            // Live channels never get a market tag; other kinds derive it from the provider label
            // and language.
            this.recentMarket = "live".equals(kind) ? "" : MarketOrder.recentMarketTag(sourceName, language);
            this.sourceName = sourceName;
            this.archiveDays = archiveDays;
            this.tmdbId = tmdbId;
            this.kind = kind;
            this.id = id;
            this.name = name;
            this.categoryId = categoryId;
            this.number = number;
            this.extension = extension;
            this.art = art;
            this.rating = rating;
            this.added = added;
            this.summary = summary;
        }

        // True when the name or, where it differs, the provider's label
        // contains the already lowercased search.
        public boolean matchesSearch(String needle) {
            // The provider label is searched only when it differs from the name, which avoids a
            // second identical check.
            return name.toLowerCase(Locale.ROOT).contains(needle)
                    || (!name.equals(sourceName) && sourceName.toLowerCase(Locale.ROOT).contains(needle));
        }

        /**
         * The provider label is kept, so a renamed item still matches searches on its original
         * name.
         */
        Item withDisplayName(String displayName) {
            return new Item(kind, id, displayName, categoryId, number, extension, art,
                    rating, added, summary, tmdbId, archiveDays, sourceName, country, language);
        }
    }

    /**
     * One guide entry with start and stop in epoch seconds, as parseGuide keeps them.
     */
    public static final class Program {
        public final String title;
        public final String description;
        public final long start;   // epoch seconds
        public final long stop;

        Program(String title, String description, long start, long stop) {
            this.title = title; this.description = description; this.start = start; this.stop = stop;
        }

        /**
         * The window is half-open, so a program stops airing at its stop second and the next one
         * can start there.
         */
        public boolean airingAt(long at) { return start <= at && at < stop; }
    }

    /**
     * The codes in use are unexpected_reply, login_rejected and provider_error; the code is also
     * the message.
     */
    public static final class ProviderException extends Exception {
        public final String code;

        ProviderException(String code) {
            super(code);
            this.code = code;
        }
    }
}
