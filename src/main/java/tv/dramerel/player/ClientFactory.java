/*
 * Builds the device client with its storage, API transport, clock and signer, and holds the scheme
 * rule Art applies to artwork addresses.
 */
package tv.dramerel.player;

import android.content.Context;

import java.net.URI;

import tv.cloud9.core.DeviceClient;
import tv.cloud9.core.HttpTransport;
import tv.cloud9.core.Ports;

/**
 * Wires the shared client core to this app's container: Keystore-backed storage, the API
 * origin and the transports. The core holds the logic; none of it lives here.
 */
abstract class ClientFactory {

    /**
     * Response size cap of 512 KB for the API transport.
     */
    private static final int MAX_BYTES = 512 * 1024;

    /** Artwork may travel only over HTTPS. */
    static boolean artAllowed(URI uri) {
        return "https".equalsIgnoreCase(uri.getScheme());
    }

    static DeviceClient create(Context context) {
        return new DeviceClient(
                new KeystoreStore(context),
                new HttpTransport("https://api.player.example", false, MAX_BYTES),
                new Ports.Clock() {
                    @Override public long now() {
                        // Whole seconds since the epoch, not milliseconds.
                        return System.currentTimeMillis() / 1000;
                    }
                },
                new BcEd25519(),
                "oZI4gU60AOlo5kx7/+7bbfsfwjb0cD+JYZ6JpsyZddc=");
    }

    /** A transport for a worker origin; the host is passed along when it is one of the listed hosts. */
    static HttpTransport providerTransport(String base) {
        // A base without a parsable host gives null, so pinned stays false.
        String host = URI.create(base).getHost();
        boolean pinned = "edge.first-provider.example".equals(host)
                    || "apps.player.example".equals(host)
                    || "cdn.second-provider.example".equals(host)
                    || "primary.streams.example".equals(host)
                    || "secondary.streams.example".equals(host)
                    || (host != null && host.endsWith(".wd.player.example"));
        // Worker transports allow responses up to 32 MB; the host goes in as the fourth argument
        // only for the listed hosts and that subdomain suffix, otherwise null.
        return new HttpTransport(base, false, 32 * 1024 * 1024, pinned ? host : null);
    }
}
