/*
 * Stand-ins for the servers the app calls, on this machine (stubs/hosts points every host name at
 * 127.0.0.1): HTTPS on 443 with stubs/server.p12 and plain HTTP on 80, routed by the Host header.
 * - The device service (api.player.example) answers unsigned: this stand-in holds no service key,
 *   so the app refuses every answer as failing verification.
 * - The TV provider (the provider hosts) serves the player API, guides, HLS playlists and
 *   placeholder media from stubs/provider.json; the media is no real video.
 * - The update source answers /app/latest.json from stubs/update.json, a release newer than the
 *   app, with the SHA-256 of the file it names, and serves that file from stubs/.
 * - The artwork hosts draw a solid placeholder PNG for every address.
 */
package tv.dramerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import tv.cloud9.core.Json;

public final class Stubs {
    private static boolean started;
    private static Map provider;

    /** Starts both servers once per JVM. */
    public static synchronized void start() {
        if (started) return;
        try {
            provider = (Map) Json.parse(new String(Files.readAllBytes(Paths.get("stubs/provider.json")),
                    StandardCharsets.UTF_8));
            InetAddress here = InetAddress.getByName("127.0.0.1");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/server.p12")) {
                keys.load(in, "stubs".toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
            factory.init(keys, "stubs".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            HttpsServer secure = HttpsServer.create(new InetSocketAddress(here, 443), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(tls));
            HttpServer clear = HttpServer.create(new InetSocketAddress(here, 80), 0);
            for (HttpServer server : new HttpServer[] { secure, clear }) {
                server.createContext("/", new Router());
                server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
                server.start();
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stubs could not start: " + e, e);
        }
    }

    static final class Router implements HttpHandler {
        public void handle(HttpExchange x) throws IOException {
            try {
                String host = x.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "");
                String path = x.getRequestURI().getRawPath();
                if (host.equals("api.player.example")) device(x);
                else if (host.startsWith("art.")) art(x, path);
                else if (host.startsWith("api.")) update(x, path);
                else if (path.equals("/player_api.php")) api(x, query(x.getRequestURI().getRawQuery()));
                else media(x, path);
            } catch (RuntimeException e) {
                send(x, 500, "text/plain", String.valueOf(e));
            }
        }
    }

    static void send(HttpExchange x, int status, String type, String body) throws IOException {
        send(x, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getRequestBody().readAllBytes();
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) out.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The device service: a payload with no valid signature, whatever was asked. */
    static void device(HttpExchange x) throws IOException {
        Map envelope = new LinkedHashMap();
        envelope.put("payload", "{\"status\":\"ready\"}");
        envelope.put("signature", "");
        send(x, 200, "application/json", Json.write(envelope));
    }

    /** The update source: the release of stubs/update.json with its file's hash, and the file. */
    static void update(HttpExchange x, String path) throws IOException {
        Map release = (Map) Json.parse(new String(Files.readAllBytes(Paths.get("stubs/update.json")),
                StandardCharsets.UTF_8));
        boolean file = path.equals("/app/" + release.get("apk"));
        if (!file && !path.equals("/app/latest.json")) {
            send(x, 404, "text/plain", "");
            return;
        }
        byte[] apk = Files.readAllBytes(Paths.get("stubs", (String) release.get("apk")));
        if (file) {
            send(x, 200, "application/vnd.android.package-archive", apk);
            return;
        }
        try {
            release.put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        send(x, 200, "application/json", Json.write(release));
    }

    /** A solid image in a colour taken from the address, so different art looks different. */
    static void art(HttpExchange x, String path) throws IOException {
        BufferedImage image = new BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB);
        int colour = 0x203060 | (path.hashCode() & 0x7F7F7F);
        for (int y = 0; y < 48; y++) for (int x0 = 0; x0 < 32; x0++) image.setRGB(x0, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(x, 200, "image/png", png.toByteArray());
    }

    static Map account(String user) {
        return (Map) ((Map) provider.get("users")).get(user);
    }

    static boolean known(String user, String password) {
        Map account = account(user);
        return account != null && account.get("password").equals(password);
    }

    /** The player API: the account, categories, lists, details and short guides. */
    static void api(HttpExchange x, Map<String, String> params) throws IOException {
        String user = params.getOrDefault("username", ""), action = params.get("action");
        boolean signedIn = known(user, params.getOrDefault("password", ""));
        long now = System.currentTimeMillis() / 1000;
        Object reply;
        if (action == null || !signedIn) {
            Map info = new LinkedHashMap(), server = new LinkedHashMap(), shape = new LinkedHashMap();
            info.put("auth", signedIn ? 1 : 0);
            if (signedIn) {
                Map account = account(user);
                info.put("status", "Active");
                info.put("exp_date", String.valueOf(now + ((Number) account.get("days_left")).longValue() * 86400));
                info.put("max_connections", String.valueOf(account.get("max_connections")));
            }
            server.put("timezone", provider.get("timezone"));
            shape.put("user_info", info);
            shape.put("server_info", server);
            reply = shape;
        } else if (action.endsWith("_categories")) {
            List rows = new ArrayList();
            Map names = (Map) ((Map) provider.get("categories")).get(kind(action));
            for (Object id : names.keySet()) {
                Map row = new LinkedHashMap();
                row.put("category_id", id);
                row.put("category_name", names.get(id));
                row.put("parent_id", 0);
                rows.add(row);
            }
            reply = rows;
        } else if (action.equals("get_live_streams") || action.equals("get_vod_streams") || action.equals("get_series")) {
            String kind = kind(action), category = params.get("category_id");
            List rows = new ArrayList();
            int num = 0;
            for (Object each : (List) provider.get(kind)) {
                Map entry = (Map) each;
                num++;
                if (category == null || category.equals(entry.get("cat"))) rows.add(row(kind, entry, num, now));
            }
            reply = rows;
        } else if (action.equals("get_vod_info") || action.equals("get_series_info")) {
            String kind = action.equals("get_vod_info") ? "movie" : "series";
            Map entry = find(kind, params.get(kind.equals("movie") ? "vod_id" : "series_id"));
            if (entry == null) {
                send(x, 404, "application/json", "{}");
                return;
            }
            Map shape = new LinkedHashMap();
            Map info = row(kind, entry, 0, now);
            info.put("duration_secs", ((Number) entry.get("minutes")).longValue() * 60);
            info.put("backdrop_path", List.of(provider.get("art") + "/backdrop/" + entry.get("id") + ".png"));
            shape.put("info", info);
            if (kind.equals("series")) shape.put("episodes", episodes(entry));
            reply = shape;
        } else if (action.equals("get_short_epg")) {
            Map entry = find("live", params.get("stream_id"));
            Map shape = new LinkedHashMap();
            shape.put("epg_listings", entry == null ? new ArrayList() : guide(entry, now));
            reply = shape;
        } else {
            reply = new ArrayList();
        }
        send(x, 200, "application/json", Json.write(reply));
    }

    static String kind(String action) {
        return action.contains("live") ? "live" : action.contains("vod") ? "movie" : "series";
    }

    static Map find(String kind, String id) {
        for (Object each : (List) provider.get(kind))
            if (String.valueOf(((Map) each).get("id")).equals(id)) return (Map) each;
        return null;
    }

    /** One catalogue row in the provider's shape. */
    static Map row(String kind, Map entry, int num, long now) {
        Map row = new LinkedHashMap();
        String art = provider.get("art") + "/" + kind + "/" + entry.get("id") + ".png";
        row.put("num", num);
        row.put("name", entry.get("name"));
        row.put(kind.equals("series") ? "series_id" : "stream_id", entry.get("id"));
        row.put(kind.equals("series") ? "cover" : "stream_icon", art);
        row.put("category_id", entry.get("cat"));
        if (kind.equals("live")) {
            int archive = ((Number) entry.get("archive")).intValue();
            row.put("tv_archive", archive > 0 ? 1 : 0);
            row.put("tv_archive_duration", String.valueOf(archive));
            return row;
        }
        long added = now - ((Number) entry.get("added_days_ago")).longValue() * 86400;
        row.put(kind.equals("series") ? "last_modified" : "added", String.valueOf(added));
        row.put("rating", String.valueOf(entry.get("rating")));
        row.put("plot", entry.get("plot"));
        row.put("genre", entry.get("genre"));
        row.put("releaseDate", entry.get("released"));
        row.put("tmdb", String.valueOf(entry.get("tmdb")));
        row.put("country", entry.get("country"));
        row.put("original_language", entry.get("language"));
        if (kind.equals("movie")) row.put("container_extension", "mp4");
        return row;
    }

    /** Seasons numbered from 1; episode ids are the series id, season and episode. */
    static Map episodes(Map entry) {
        Map seasons = new LinkedHashMap();
        List names = (List) entry.get("seasons");
        for (int s = 0; s < names.size(); s++) {
            List rows = new ArrayList();
            List titles = (List) names.get(s);
            for (int e = 0; e < titles.size(); e++) {
                Map row = new LinkedHashMap(), info = new LinkedHashMap();
                row.put("id", entry.get("id") + "" + (s + 1) + (e + 1));
                row.put("season", s + 1);
                row.put("episode_num", e + 1);
                row.put("title", titles.get(e));
                row.put("container_extension", "mp4");
                info.put("duration_secs", ((Number) entry.get("minutes")).longValue() * 60);
                row.put("info", info);
                rows.add(row);
            }
            seasons.put(String.valueOf(s + 1), rows);
        }
        return seasons;
    }

    /** The channel's shows in turn, one slot each, from six slots ago to four ahead. */
    static List guide(Map entry, long now) {
        long slot = ((Number) entry.get("slot")).longValue() * 60;
        List shows = (List) entry.get("shows");
        List rows = new ArrayList();
        long first = now / slot - 6;
        Base64.Encoder b64 = Base64.getEncoder();
        for (long n = first; n < first + 10; n++) {
            Map row = new LinkedHashMap();
            row.put("title", b64.encodeToString(String.valueOf(shows.get((int) (n % shows.size()))).getBytes(StandardCharsets.UTF_8)));
            row.put("description", b64.encodeToString(("On " + entry.get("name")).getBytes(StandardCharsets.UTF_8)));
            row.put("start_timestamp", String.valueOf(n * slot));
            row.put("stop_timestamp", String.valueOf((n + 1) * slot));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Media for a known login: a live or catch-up playlist of three four-second segments, each a
     * transport stream of silent MPEG audio that the stub makes, and the same for films and
     * episodes.
     */
    static void media(HttpExchange x, String path) throws IOException {
        String[] parts = path.split("/");
        boolean segment = path.startsWith("/segment/");
        if (!segment && (parts.length < 5 || !known(parts[2], parts[3]))) {
            send(x, 401, "text/plain", "");
            return;
        }
        // Any path ending in .mp4 gets the same transport stream as segment 0, sent as video/mp2t,
        // where a real provider answers a film with the MP4 file it names. The stream id in the
        // path is never read, so every channel, film and episode plays the same media.
        if (segment || path.endsWith(".mp4")) {
            send(x, 200, "video/mp2t", segment(segment ? Integer.parseInt(parts[2].replace(".ts", "")) : 0));
            return;
        }
        // Every fetch gets the same three segments at media sequence 0, while a real live HLS
        // playlist moves its media sequence on as new segments appear. Only a /timeshift/ path
        // gets EXT-X-ENDLIST. Its start time and duration are not read, so every catch-up time
        // plays the same twelve seconds.
        StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < 3; i++) list.append("#EXTINF:4.0,\n/segment/").append(i).append(".ts\n");
        if (path.startsWith("/timeshift/")) list.append("#EXT-X-ENDLIST\n");
        send(x, 200, "application/vnd.apple.mpegurl", list.toString());
    }

    /** Four seconds of silent MPEG-1 layer II audio (48 kHz, 64 kbit/s, mono) on PID 0x101. */
    static byte[] segment(int index) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] counters = new int[3];
        packets(out, 0, counters, 0, new byte[] { 0, (byte) 0xB0, 0, 0, 1, (byte) 0xC1, 0, 0, 0, 1,
                (byte) 0xF0, 0 }, -1);
        packets(out, 0x1000, counters, 1, new byte[] { 2, (byte) 0xB0, 0, 0, 1, (byte) 0xC1, 0, 0,
                (byte) 0xE1, 1, (byte) 0xF0, 0, 3, (byte) 0xE1, 1, (byte) 0xF0, 0 }, -1);
        for (int frame = 0; frame < 167; frame++) {
            long pts = 90000L * 4 * index + frame * 2160L + 90000;
            byte[] pes = new byte[14 + 192];
            byte[] head = { 0, 0, 1, (byte) 0xC0, (byte) ((pes.length - 6) >> 8), (byte) (pes.length - 6),
                    (byte) 0x80, (byte) 0x80, 5, (byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22),
                    (byte) (((pts >> 14) & 0xFE) | 1), (byte) (pts >> 7), (byte) (((pts << 1) & 0xFE) | 1) };
            System.arraycopy(head, 0, pes, 0, 14);
            pes[14] = (byte) 0xFF;
            pes[15] = (byte) 0xFD;
            pes[16] = 0x44;
            pes[17] = (byte) 0xC0;
            packets(out, 0x101, counters, 2, pes, pts);
        }
        return out.toByteArray();
    }

    /**
     * Cuts one section or PES into 188-byte packets; a section (PAT or PMT) gets its pointer field
     * and MPEG CRC, a PES its clock (PCR) in the first packet, and the last packet is filled out.
     */
    static void packets(ByteArrayOutputStream out, int pid, int[] counters, int counter, byte[] body, long pcr) {
        byte[] data = body;
        if (pcr < 0) {
            body[2] = (byte) (body.length + 4 - 3);
            data = new byte[body.length + 5];
            System.arraycopy(body, 0, data, 1, body.length);
            int crc = -1;
            for (byte b : body) {
                crc ^= (b & 0xFF) << 24;
                for (int k = 0; k < 8; k++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
            for (int k = 0; k < 4; k++) data[body.length + 1 + k] = (byte) (crc >> (24 - 8 * k));
        }
        for (int at = 0; at < data.length; ) {
            boolean clock = pcr >= 0 && at == 0;
            int take = Math.min(clock ? 176 : 184, data.length - at), field = 184 - take;
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            packet[1] = (byte) ((at == 0 ? 0x40 : 0) | (pid >> 8));
            packet[2] = (byte) pid;
            packet[3] = (byte) ((field > 0 ? 0x30 : 0x10) | (counters[counter]++ & 0x0F));
            if (field > 0) packet[4] = (byte) (field - 1);
            int next = 6;
            if (clock) {
                packet[5] = 0x10;
                byte[] stamp = { (byte) (pcr >> 25), (byte) (pcr >> 17), (byte) (pcr >> 9), (byte) (pcr >> 1),
                        (byte) (((pcr & 1) << 7) | 0x7E), 0 };
                System.arraycopy(stamp, 0, packet, 6, 6);
                next = 12;
            }
            for (int k = next; k < 4 + field; k++) packet[k] = (byte) 0xFF;
            System.arraycopy(data, at, packet, 4 + field, take);
            out.write(packet, 0, 188);
            at += take;
        }
    }
}
