/*
 * The device client's answers to each way the service can refuse, and the update manifest's
 * rules.
 */
package tv.dramerel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import tv.cloud9.core.DeviceClient;
import tv.cloud9.core.Ports;

public class ServiceRulesTest {
    /**
     * Builds a DeviceClient with an in-memory map as its store and a transport that ignores
     * method, path, headers and body. The transport answers every call with the given status and
     * body, or throws IOException when status is 0. The clock is fixed at 1_800_000_000 and
     * BcEd25519 is given a fixed Base64 key.
     */
    static DeviceClient client(final int status, final String body) {
        final Map<String, String> kept = new HashMap<>();
        Ports.Store store = new Ports.Store() {
            public String get(String key) { return kept.get(key); }
            public void put(String key, String value) { kept.put(key, value); }
            public void remove(String key) { kept.remove(key); }
        };
        Ports.Transport transport = (method, path, headers, bytes) -> {
            if (status == 0) throw new IOException("no route");
            return new Ports.Response(status, body);
        };
        return new DeviceClient(store, transport, () -> 1_800_000_000L, new BcEd25519(),
                "oZI4gU60AOlo5kx7/+7bbfsfwjb0cD+JYZ6JpsyZddc=");
    }

    @Test
    public void pairingNamesEachRefusal() {
        // The forged answer is well-formed JSON with a ready status. Its signature of 86 letters
        // plus == makes 88 Base64 characters, the 64-byte length of an Ed25519 signature.
        String forged = "{\"payload\":\"{\\\"token\\\":\\\"t\\\",\\\"status\\\":\\\"ready\\\"}\","
                + "\"signature\":\"" + "A".repeat(86) + "==\"}";
        // A bad signature and a body that is not JSON both give INTEGRITY_ERROR, while 400, 403
        // and a transport IOException each give their own state.
        assertEquals(DeviceClient.State.INTEGRITY_ERROR, client(200, forged).pair("AB12"));
        assertEquals(DeviceClient.State.INTEGRITY_ERROR, client(200, "not json").pair("AB12"));
        assertEquals(DeviceClient.State.REQUEST_REJECTED, client(400, "").pair("AB12"));
        assertEquals(DeviceClient.State.UNPAIRED, client(403, "").pair("AB12"));
        assertEquals(DeviceClient.State.OFFLINE, client(0, "").pair("AB12"));
        // A refused pairing keeps nothing: afterwards the client is not paired and has no
        // playlist.
        DeviceClient refused = client(200, forged);
        refused.pair("AB12");
        assertFalse(refused.isPaired());
        assertNull(refused.playlist());
    }

    @Test
    public void updatesAreOfferedOnlyAboveTheInstalledVersion() {
        String manifest = "{\"versionCode\": 122, \"versionName\": \"1.0.19\", \"apk\": \"player-122.apk\","
                + " \"sha256\": \"" + "AB".repeat(32) + "\", \"downloaderCode\": \"12345\"}";
        // An offer needs a versionCode above the installed one, so 122 against 122 gives null and
        // 122 against 121 gives a release.
        assertNull(Updater.parse(manifest, 122));
        Updater.Release release = Updater.parse(manifest, 121);
        assertEquals("player-122.apk", release.apk);
        // The hash is kept in lower case.
        assertEquals("ab".repeat(32), release.sha256);
        // A file name containing .. loses only its apk, not the whole release.
        assertNull(Updater.parse(manifest.replace("player-122", "..player"), 121).apk);
        assertEquals("Update ready: open Downloader, enter 12345", MainActivity.updateLine(manifest, 121));
        // With the same manifest, downloaderCode 12345 gives the Downloader line, while 12 gives
        // an empty line.
        assertEquals("", MainActivity.updateLine(manifest.replace("12345", "12"), 121));
    }
}
