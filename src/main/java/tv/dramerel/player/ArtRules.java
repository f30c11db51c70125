/*
 * Checks and rewrites art addresses, names disk cache files, and tracks failing hosts, all without
 * network access. address is the single gate: redirect resolves a Location header and sends the
 * result back through it, so every hop meets the same policy. HostGate keeps per-host strike
 * counts and rest deadlines in two maps guarded by its own lock.
 */
package tv.dramerel.player;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/** Pure rules for the art downloader. */
abstract class ArtRules {

    /**
     * Parses a provider URL and decides whether it may be fetched. User info is never allowed;
     * plain http on the default port is retried as https. The caller passes the policy it wants
     * enforced.
     */
    static URI address(String raw, Policy policy) {
        try {
            // A null URL becomes empty, which has no host and is rejected below.
            URI uri = new URI(raw == null ? "" : raw.trim());
            // Addresses carrying user info such as user:pass@ are refused before the policy is
            // asked.
            if (uri.getHost() == null || uri.getRawUserInfo() != null) return null;
            if (uri.getScheme() == null) return null;
            if (policy.allowed(uri)) return uri;
            if ("http".equalsIgnoreCase(uri.getScheme())
                    && (uri.getPort() == -1 || uri.getPort() == 80)) {
                URI secure = new URI("https://" + uri.getHost()
                        + (uri.getRawPath() == null ? "" : uri.getRawPath())
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
                return policy.allowed(secure) ? secure : null;
            }
            return null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** File name for a picture on disk — the URL's own name can be long and arrive encoded. */
    static String cacheName(String url) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(Charset.forName("UTF-8")));
            StringBuilder out = new StringBuilder();
            // The first 16 of the 32 SHA-256 bytes give 32 hex digits, so each name is 36
            // characters with .img.
            for (int i = 0; i < 16; i++) out.append(String.format("%02x", hash[i] & 0xff));
            return out.append(".img").toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows one Location header, resolving relative targets, and checks the policy again. */
    static URI redirect(URI current, String location, Policy policy) {
        if (location == null || location.trim().isEmpty()) return null;
        URI target;
        try {
            target = current.resolve(new URI(location.trim()));
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
        // Sending the target through address means a redirect to plain http is upgraded or refused
        // like a first address.
        return address(target.toString(), policy);
    }

    /**
     * Benches a host that keeps failing. It gets a few strikes, then rests for a minute — during
     * which it is skipped without a connection — and gets one probe when the rest is up.
     */
    static final class HostGate {
        private static final int STRIKES = 3;
        private static final long REST_MS = 60_000L;
        /**
         * One-element arrays let failed bump a count in place without putting a new boxed value.
         */
        private final Map<String, int[]> strikes = new HashMap<String, int[]>();
        private final Map<String, Long> restUntil = new HashMap<String, Long>();

        void answered(String host) {
            synchronized (this) {
                strikes.remove(host);
                restUntil.remove(host);
            }
        }

        void clear() {
            synchronized (this) {
                strikes.clear();
                restUntil.clear();
            }
        }

        void failed(String host, long now) {
            synchronized (this) {
                int[] count = strikes.get(host);
                if (count == null) {
                    count = new int[1];
                    strikes.put(host, count);
                }
                // The third failure without an answer between them benches the host for 60
                // seconds; each further failure restarts the rest.
                if (++count[0] >= STRIKES) {
                    restUntil.put(host, now + REST_MS);
                }
            }
        }

        /**
         * While a host is resting the answer is "no". Once its rest is up it gets one probe: a
         * single answer welcomes it back, and one more failure benches it again.
         */
        boolean open(String host, long now) {
            synchronized (this) {
                Long until = restUntil.get(host);
                if (until == null) return true;
                if (now < until) return false;
                restUntil.remove(host);
                // Leaving the count at two means one failed probe reaches three and benches the
                // host again, while any answer clears both entries.
                strikes.put(host, new int[]{STRIKES - 1});
                return true;
            }
        }
    }

    /** Decides which art addresses may be fetched. */
    interface Policy {
        boolean allowed(URI uri);
    }
}
