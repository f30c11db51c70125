/*
 * The ports the core reaches the outside world through: an HTTP transport, a clock in seconds and
 * a small key/value store. The app hands in its own implementations.
 */
package tv.cloud9.core;

import java.io.IOException;
import java.util.Map;

public final class Ports {
  private Ports() { }

  /** Sends one request to a fixed origin; path is appended to it as given. */
  public interface Transport {
    Response send(String method, String path, Map headers, byte[] body) throws IOException;
  }

  /** Whole seconds since the epoch. */
  public interface Clock {
    long now();
  }

  /** Private string storage that survives restarts; get gives null for a missing key. */
  public interface Store {
    String get(String key);
    void put(String key, String value);
    void remove(String key);
  }

  /** Status code and UTF-8 body of one answer. */
  public static final class Response {
    public final int status;
    public final String body;

    public Response(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }
}
