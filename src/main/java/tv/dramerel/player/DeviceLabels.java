/*
 * Builds a one-line device identification for support use. It formats a six-byte hardware address
 * as colon-separated hex, picks the address of a wired or Wi-Fi interface, and strips a device id
 * down to upper-case letters and digits.
 */
package tv.dramerel.player;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

abstract class DeviceLabels {
    // All-zero and the placeholder address count as unknown.
    static String format(byte[] bytes) {
        // Anything other than exactly six bytes gives an empty string.
        if (bytes == null || bytes.length != 6) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        boolean empty = true;
        for (byte b : bytes) {
            if (out.length() > 0) {
                out.append(':');
            }
            // Masking gives a value from 0 to 255, so each byte prints as two hex digits. For
            // example, byte -1 becomes 255, which prints as "FF".
            out.append(String.format(Locale.US, "%02X", b & 0xff));
            // Stays true only if every byte is zero.
            empty &= b == 0;
        }
        String value = out.toString();
        return empty || "02:00:00:00:00:00".equals(value) ? "" : value;
    }

    // Prefers the wired interface over Wi-Fi.
    static String macAddress() {
        // Other interface names are skipped. An eth0 address returns at once, while a wlan0
        // address is kept as the fallback. Any exception while listing ends the search with
        // whatever fallback was found so far.
        String fallback = "";
        try {
            for (NetworkInterface interFace :
                    Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = interFace.getName();
                if (!"eth0".equals(name) && !"wlan0".equals(name)) {
                    continue;
                }
                String value = format(interFace.getHardwareAddress());
                if (value.isEmpty()) {
                    continue;
                }
                if ("eth0".equals(name)) {
                    return value;
                }
                fallback = value;
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    static String shortDeviceId(String value) {
        if (value == null) {
            return "";
        }
        // For example, "dev_ab-12" becomes "ab-12" and then "AB12".
        String clean = value.startsWith("dev_") ? value.substring(4) : value;
        return clean.replaceAll("[^A-Za-z0-9]", "")
                .toUpperCase(Locale.US);
    }

    static String supportLine(String deviceId, String mac, String version) {
        StringBuilder label = new StringBuilder();
        String id = shortDeviceId(deviceId);
        // The id part is left out when nothing remains after cleaning, while the MAC and version
        // parts are always present.
        if (!id.isEmpty()) {
            label.append("Device ID: ").append(id).append("     ");
        }
        label.append("MAC address: ")
                .append(mac.isEmpty() ? "in this TV's network settings" : mac)
                .append("     Version ").append(version);
        return label.toString();
    }
}
