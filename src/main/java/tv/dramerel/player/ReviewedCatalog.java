/*
 * Reviewed catalog rows shipped with the app, one file per provider host and kind:
 * assets/reviewed/<host>/<kind>.json, read into a CatalogOrder.
 */
package tv.dramerel.player;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import tv.cloud9.core.CatalogOrder;
import tv.cloud9.core.DeviceClient;

final class ReviewedCatalog {
    private final AssetManager assets;

    ReviewedCatalog(AssetManager assets) {
        this.assets = assets;
    }

    /** Null when there is no playlist or no reviewed file for its host and this kind. */
    CatalogOrder load(DeviceClient.Playlist playlist, String kind) {
        if (playlist == null) return null;
        String host = URI.create(playlist.serverUrl).getHost();
        if (host == null) return null;
        try (InputStream in = assets.open("reviewed/" + host + "/" + kind + ".json")) {
            return new CatalogOrder(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException missing) {
            return null;
        }
    }
}
