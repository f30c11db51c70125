/*
 * Numbers non-live items that share a kind, a category id and a normalized title, and formats a
 * label for each. of() groups the active list by that key and maps each item's kind:id to its
 * position and its group size; label() reads that map.
 */
package tv.cloud9.core;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Numbers the versions of items that share kind, category and title.
public abstract class TitleVersions {
	// Item key made of kind and id.
	public static String id(XtreamClient.Item item) { return item.kind + ":" + item.id; }
	// Kind and category take part so that versions are counted within one group.
	private static String key(XtreamClient.Item item) {
		// NFKC, lowercasing and whitespace collapsing make "Movie  A" and "movie a" share a key.
		String name = Normalizer.normalize(item.sourceName == null ? "" : item.sourceName,
				Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
		return item.kind + "|" + item.categoryId + "|" + name;
	}
	/**
	 * Example: the second of three mkv items rated 7 gives "Version 2 of 3 · MKV · rated 7". A
	 * rating of "0" counts as none.
	 */
	public static String label(XtreamClient.Item item, Map<String, int[]> versions) {
		int[] version = versions.get(id(item));
		if (version == null) return "";
		StringBuilder label = new StringBuilder("Version ").append(version[0])
				.append(" of ").append(version[1]);
		if (!item.extension.isEmpty()) label.append(" \u00b7 ").append(item.extension.toUpperCase(Locale.ROOT));
		if (!item.rating.isEmpty() && !"0".equals(item.rating)) label.append(" \u00b7 rated ").append(item.rating);
		return label.toString();
	}
	public static Map<String, int[]> of(List<XtreamClient.Item> active) {
		Map<String, List<XtreamClient.Item>> groups = new HashMap<>();
		for (XtreamClient.Item item : active) {
			// Live channels are skipped.
			if ("live".equals(item.kind)) continue;
			String key = key(item); List<XtreamClient.Item> group = groups.get(key);
			if (group == null) groups.put(key, group = new ArrayList<>()); group.add(item);
		}
		Map<String, int[]> out = new HashMap<>();
		for (List<XtreamClient.Item> group : groups.values()) {
			// Single-item groups get no entry, so label() returns empty for them; numbering
			// follows the order of active.
			for (int i = 0; group.size() > 1 && i < group.size(); i++)
				out.put(id(group.get(i)),
						new int[]{i + 1, group.size()});
		}
		return out;
	}
}
