/*
 * Titles confirmed as US productions, shipped with the app as assets/origins/<kind>.txt, one
 * title name per line.
 */
package tv.dramerel.player;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import tv.cloud9.core.XtreamClient;

final class ProductionOrigins {
    private final AssetManager assets;

    ProductionOrigins(AssetManager assets) {
        this.assets = assets;
    }

    /** Ids of the shown items whose names are listed for this kind. */
    Set<String> confirmed(String kind, List<XtreamClient.Item> shown) {
        Set<String> names = new HashSet<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                assets.open("origins/" + kind + ".txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) names.add(line.trim().toLowerCase(Locale.ROOT));
            }
        } catch (IOException missing) {
            // No list for this kind: nothing is confirmed.
        }
        Set<String> ids = new HashSet<>();
        for (XtreamClient.Item item : shown) {
            if (names.contains(item.name.trim().toLowerCase(Locale.ROOT))) ids.add(item.id);
        }
        return ids;
    }
}
