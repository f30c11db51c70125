/*
 * Sends HTTP requests to one service origin that the constructor validates and reduces to scheme,
 * host and port. Plain http is allowed only for loopback when enabled, or for a named host. send
 * appends each request path to that base, writes an optional body, and returns status and UTF-8
 * body capped at maxResponse bytes.
 */
package tv.cloud9.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public final class HttpTransport implements Ports.Transport {
  private final String base;
  /**
   * Upper bound in bytes on a response body, enforced while reading.
   */
  private final int maxResponse;

  public HttpTransport(String service, boolean allowClearLoopback, int maxResponse) {
    this(service, allowClearLoopback, maxResponse, null);
  }

  public HttpTransport(String service, boolean allowClearLoopback, int maxResponse, String plainHttpHost) {
    this.maxResponse = maxResponse;
    URI target;
    try {
      target = new URI(service);
    } catch (URISyntaxException ex) {
      throw new IllegalArgumentException("the service URL is not valid");
    }
    String scheme = target.getScheme() == null ? "" : target.getScheme().toLowerCase(Locale.ROOT);
    String host = target.getHost();
    String path = target.getRawPath() == null ? "" : target.getRawPath();
    // The service must be a bare origin: a host, no user info, query or fragment, path empty or
    // "/", and any port in 1–65535. An authority with ':' but no parsed port is refused.
    if (host == null || target.getRawUserInfo() != null
        || target.getRawQuery() != null || target.getRawFragment() != null
        || (!path.isEmpty() && !path.equals("/"))
        || (target.getPort() != -1 && (target.getPort() == 0 || target.getPort() > 65535))
        || (target.getPort() == -1 && target.getRawAuthority().contains(":"))) {
      throw new IllegalArgumentException("the service URL is not valid");
    }
    boolean loopback = host.equals("127.0.0.1") || host.equals("localhost");
    if (!scheme.equals("https")
        && (!scheme.equals("http") || ((!allowClearLoopback || !loopback)
            && (plainHttpHost == null || !plainHttpHost.equals(host)
                || target.getPort() != -1)))) {
      throw new IllegalArgumentException("the service URL must be https");
    }
    // Rebuilt from parts, so a trailing "/" is dropped and request paths are appended as given.
    base = scheme + "://" + host + (target.getPort() == -1 ? "" : ":" + target.getPort());
  }

  public String base() { return base; }

  private String read(InputStream in) throws IOException {
    // getErrorStream may return null when there is no body, which becomes an empty string.
    if (in == null) return "";
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) > 0) {
        // Checked before writing, so the buffer never passes maxResponse: with a limit of 10000, a
        // third 4096-byte chunk fails, since 8192 + 4096 > 10000.
        if (read > maxResponse - out.size()) throw new IOException("response too large");
        out.write(buffer, 0, read);
      }
      return out.toString("UTF-8");
    } finally { in.close(); }
  }

  public Ports.Response send(String method, String path, Map headers, byte[] body) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    try {
      connection.setRequestMethod(method);
      // A 3xx is returned as its own response rather than followed away from the checked base.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      connection.setUseCaches(false);
      for (Iterator i = headers.entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry) i.next(); connection.setRequestProperty((String) e.getKey(), (String) e.getValue());
      }
      if (body != null) {
        connection.setDoOutput(true);
        // Declares the exact length up front so the body is streamed with Content-Length.
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        try { out.write(body); } finally { out.close(); }
      }
      int code = connection.getResponseCode();
      // For status 400 and above, getInputStream throws, so the error body is read instead and
      // returned with its code.
      InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
      return new Ports.Response(code, read(stream));
    } finally { connection.disconnect(); }
  }
}
