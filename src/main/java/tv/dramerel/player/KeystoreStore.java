/*
 * The device's key/value store: DeviceClient keeps its pairing and tokens here and Session keeps
 * the manual login, in one private preferences file.
 */
package tv.dramerel.player;

import android.content.Context;
import android.content.SharedPreferences;

import tv.cloud9.core.Ports;

final class KeystoreStore implements Ports.Store {
    private final SharedPreferences prefs;

    KeystoreStore(Context context) {
        prefs = context.getSharedPreferences("c9_store", Context.MODE_PRIVATE);
    }

    @Override public String get(String key) {
        return prefs.getString(key, null);
    }

    @Override public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    @Override public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
