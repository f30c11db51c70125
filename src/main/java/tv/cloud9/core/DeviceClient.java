/*
 * Talks to the device service for one TV: pairs it with a code, checks in for its provider
 * settings, backs up favourites and looks up title details. Every request is signed with the
 * device's own Ed25519 key, kept in the store; every answer is a payload signed by the service,
 * and an answer whose signature does not verify with the service key is never used.
 */
package tv.cloud9.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DeviceClient {
  public enum State {
    UNPAIRED, READY, OFFLINE, OFFLINE_CACHED, EXPIRED, ENTITLEMENT_INACTIVE, INTEGRITY_ERROR,
    REVOKED, REQUEST_REJECTED, UNASSIGNED
  }

  /** Provider settings the service assigns to this device. */
  public static final class Playlist {
    public final String name;
    public final String serverUrl;
    public final String username;
    public final String password;

    public Playlist(String name, String serverUrl, String username, String password) {
      this.name = name;
      this.serverUrl = serverUrl;
      this.username = username;
      this.password = password;
    }
  }

  /** One title the app asks details for. */
  public static final class TitleQuery {
    final String kind;
    final String title;
    final long year;
    final long tmdb;

    public TitleQuery(String kind, String title, long year, long tmdb) {
      this.kind = kind;
      this.title = title;
      this.year = year;
      this.tmdb = tmdb;
    }
  }

  /** Details the service found for one title; later means it is still looking. */
  public static final class Extra {
    public final boolean found;
    public final boolean later;
    public final String country;
    public final String poster;
    public final String overview;
    public final String genre;
    public final String year;
    public final String rating;
    public final long minutes;
    public final String backdrop;

    Extra(Map row) {
      found = Boolean.TRUE.equals(row.get("found"));
      later = Boolean.TRUE.equals(row.get("later"));
      country = text(row.get("country"));
      poster = text(row.get("poster"));
      overview = text(row.get("overview"));
      genre = text(row.get("genre"));
      year = text(row.get("year"));
      rating = text(row.get("rating"));
      minutes = row.get("minutes") instanceof Number ? ((Number) row.get("minutes")).longValue() : 0;
      backdrop = text(row.get("backdrop"));
    }
  }

  /** Answer to titleDetails: one Extra per query, in the order asked. */
  public static final class Lookup {
    public final String source;
    public final List titles;

    Lookup(String source, List titles) {
      this.source = source;
      this.titles = titles;
    }
  }

  /** The service refused a request or sent an answer that failed verification. */
  public static final class ProtocolException extends Exception {
    public ProtocolException(String message) {
      super(message);
    }
  }

  private final Ports.Store store;
  private final Ports.Transport transport;
  private final Ports.Clock clock;
  private final Ed25519 signer;
  private final byte[] serviceKey;
  private State state;

  public DeviceClient(Ports.Store store, Ports.Transport transport, Ports.Clock clock,
      Ed25519 signer, String serviceKey) {
    this.store = store;
    this.transport = transport;
    this.clock = clock;
    this.signer = signer;
    this.serviceKey = Bytes.unbase64(serviceKey);
    String saved = store.get("c9_state");
    State restored = State.UNPAIRED;
    if (saved != null) {
      try {
        restored = State.valueOf(saved);
      } catch (IllegalArgumentException unknown) {
        restored = State.UNPAIRED;
      }
    }
    state = isPaired() ? restored : State.UNPAIRED;
  }

  public synchronized State state() { return state; }

  public boolean isPaired() { return store.get("c9_device_token") != null; }

  /** Pairs with the code the service showed; READY when it is accepted. */
  public synchronized State pair(String code) {
    Map request = new LinkedHashMap();
    request.put("code", code);
    try {
      Map answer = call("/v1/pair", request);
      Object token = answer.get("token");
      if (!(token instanceof String) || ((String) token).isEmpty()) return set(State.UNPAIRED);
      store.put("c9_device_token", (String) token);
      return settle(answer);
    } catch (IOException offline) {
      return set(State.OFFLINE);
    } catch (ProtocolException refused) {
      return set(refusal(refused.getMessage(), State.UNPAIRED));
    }
  }

  /** Checks in and takes the settings the service assigns now. */
  public synchronized State refresh() {
    if (!isPaired()) return set(State.UNPAIRED);
    try {
      return settle(call("/v1/check-in", new LinkedHashMap()));
    } catch (IOException offline) {
      Map settings = settings();
      if (settings == null) return set(State.OFFLINE);
      long until = settings.get("valid_until") instanceof Number
          ? ((Number) settings.get("valid_until")).longValue() : 0;
      return set(until > clock.now() ? State.OFFLINE_CACHED : State.EXPIRED);
    } catch (ProtocolException refused) {
      return set(refusal(refused.getMessage(), State.OFFLINE));
    }
  }

  /** Tells the service which settings this device now uses. */
  public void acknowledge() {
    Map request = new LinkedHashMap();
    request.put("settings", settingsFingerprint());
    quietly("/v1/ack", request);
  }

  public void reportPlayback() {
    quietly("/v1/playback", new LinkedHashMap());
  }

  /** Forgets the pairing here; the service is told when it can be reached. */
  public synchronized void unpair() {
    if (isPaired()) quietly("/v1/unpair", new LinkedHashMap());
    store.remove("c9_device_token");
    store.remove("c9_settings");
    set(State.UNPAIRED);
  }

  /** The settings to use, or null when there are none that may be used now. */
  public synchronized Playlist playlist() {
    Map settings = settings();
    if (settings == null || (state != State.READY && state != State.OFFLINE_CACHED)) return null;
    return new Playlist(text(settings.get("name")), text(settings.get("server")),
        text(settings.get("username")), text(settings.get("password")));
  }

  /** Changes whenever the assigned settings change; null without settings. */
  public synchronized String settingsFingerprint() {
    String saved = store.get("c9_settings");
    return saved == null ? null : Bytes.sha256Hex(Bytes.utf8(saved)).substring(0, 16);
  }

  /**
   * Backs up or restores favourites: the request's op is "get" or "put". A manual login passes
   * its username and password, since the service then knows no settings for this device. Null
   * when the service refuses.
   */
  public Map favorites(Map request, String username, String password) throws IOException {
    Map body = new LinkedHashMap(request);
    if (username != null) {
      body.put("username", username);
      body.put("password", password);
    }
    try {
      return call("/v1/favorites", body);
    } catch (ProtocolException refused) {
      return null;
    }
  }

  /** Looks up details for the titles; null when the service has lookups switched off. */
  public Lookup titleDetails(List queries) throws IOException, ProtocolException {
    List rows = new ArrayList();
    for (Object value : queries) {
      TitleQuery query = (TitleQuery) value;
      Map row = new LinkedHashMap();
      row.put("kind", query.kind);
      row.put("title", query.title);
      row.put("year", query.year);
      row.put("tmdb", query.tmdb);
      rows.add(row);
    }
    Map request = new LinkedHashMap();
    request.put("titles", rows);
    Map answer = call("/v1/titles", request);
    if (Boolean.FALSE.equals(answer.get("lookup"))) return null;
    Object found = answer.get("titles");
    if (!(found instanceof List) || ((List) found).size() != queries.size()) {
      throw new ProtocolException("unexpected_reply");
    }
    List titles = new ArrayList();
    for (Object row : (List) found) {
      titles.add(new Extra(row instanceof Map ? (Map) row : new HashMap()));
    }
    return new Lookup(text(answer.get("source")), titles);
  }

  private State settle(Map answer) {
    String status = text(answer.get("status"));
    if (status.equals("revoked")) {
      store.remove("c9_device_token");
      store.remove("c9_settings");
      return set(State.REVOKED);
    }
    if (status.equals("inactive")) return set(State.ENTITLEMENT_INACTIVE);
    if (!(answer.get("settings") instanceof Map)) return set(State.UNASSIGNED);
    store.put("c9_settings", Json.write(answer.get("settings")));
    return set(State.READY);
  }

  private static State refusal(String code, State otherwise) {
    if ("integrity".equals(code)) return State.INTEGRITY_ERROR;
    if ("rejected".equals(code)) return State.REQUEST_REJECTED;
    return otherwise;
  }

  private State set(State next) {
    state = next;
    store.put("c9_state", next.name());
    return next;
  }

  private Map settings() {
    String saved = store.get("c9_settings");
    if (saved == null) return null;
    try {
      Object value = Json.parse(saved);
      return value instanceof Map ? (Map) value : null;
    } catch (IllegalArgumentException broken) {
      return null;
    }
  }

  private void quietly(String path, Map request) {
    try {
      call(path, request);
    } catch (IOException | ProtocolException ignored) {
      // Best effort: the next check-in carries the same news.
    }
  }

  private byte[][] deviceKey() {
    String seed = store.get("c9_device_seed");
    String key = store.get("c9_device_key");
    if (seed == null || key == null) {
      byte[][] made = signer.generate();
      store.put("c9_device_seed", Bytes.base64(made[0]));
      store.put("c9_device_key", Bytes.base64(made[1]));
      return made;
    }
    return new byte[][] {Bytes.unbase64(seed), Bytes.unbase64(key)};
  }

  /**
   * Sends a signed request and returns the verified payload. A 400 is "rejected", 401 and 403
   * "revoked" (also when the payload says so), another status an IOException, and a payload whose
   * signature fails "integrity".
   */
  private Map call(String path, Map request) throws IOException, ProtocolException {
    byte[][] key = deviceKey();
    Map body = new LinkedHashMap(request);
    body.put("device", Bytes.base64(key[1]));
    body.put("token", store.get("c9_device_token"));
    body.put("time", clock.now());
    byte[] bytes = Bytes.utf8(Json.write(body));
    Map headers = new HashMap();
    headers.put("Content-Type", "application/json");
    headers.put("X-Signature", Bytes.base64(signer.sign(key[0], bytes)));
    Ports.Response response = transport.send("POST", path, headers, bytes);
    if (response.status == 400) throw new ProtocolException("rejected");
    if (response.status == 401 || response.status == 403) {
      Map revoked = new HashMap();
      revoked.put("status", "revoked");
      return revoked;
    }
    if (response.status != 200) throw new IOException("service status " + response.status);
    Object envelope;
    try {
      envelope = Json.parse(response.body);
    } catch (IllegalArgumentException notJson) {
      throw new ProtocolException("integrity");
    }
    if (!(envelope instanceof Map)) throw new ProtocolException("integrity");
    String payload = text(((Map) envelope).get("payload"));
    byte[] signature;
    try {
      signature = Bytes.unbase64(text(((Map) envelope).get("signature")));
    } catch (IllegalArgumentException notBase64) {
      throw new ProtocolException("integrity");
    }
    if (!signer.verify(serviceKey, Bytes.utf8(payload), signature)) {
      throw new ProtocolException("integrity");
    }
    Object answer;
    try {
      answer = Json.parse(payload);
    } catch (IllegalArgumentException notJson) {
      throw new ProtocolException("integrity");
    }
    if (!(answer instanceof Map)) throw new ProtocolException("integrity");
    return (Map) answer;
  }

  private static String text(Object value) {
    return value == null ? "" : String.valueOf(value);
  }
}
