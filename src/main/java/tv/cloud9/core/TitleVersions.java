/*
 * Numbers non-live items that share a kind, a category id and a normalized title, and formats a
 * label for each. of() groups the active list by that key and maps each item's kind:id to its
 * position and its group size; label() reads that map.
 */
package tv.cloud9.core;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Numbers the versions of items that share kind, category and title.
public abstract class TitleVersions {
	// Item key made of kind and id.
	public static String id(XtreamClient.Item i) { return i.kind + ":" + i.id; }
	// Kind and category take part so that versions are counted within one group.
	private static String key(XtreamClient.Item i) {
		// NFKC, lowercasing and whitespace collapsing make "Movie  A" and "movie a" share a key.
		String name = Normalizer.normalize(i.sourceName == null ? "" : i.sourceName,
				Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
		return i.kind + "|" + i.categoryId + "|" + name;
	}
	/**
	 * Example: the second of three mkv items rated 7 gives "Version 2 of 3 · MKV · rated 7". A
	 * rating of "0" counts as none.
	 */
	public static String label(XtreamClient.Item i, Map versions) {
		int[] version = (int[]) versions.get(id(i));
		if (version == null) return "";
		StringBuilder b = new StringBuilder("Version ").append(version[0])
				.append(" of ").append(version[1]);
		if (!i.extension.isEmpty()) b.append(" \u00b7 ").append(i.extension.toUpperCase(Locale.ROOT));
		if (!i.rating.isEmpty() && !"0".equals(i.rating)) b.append(" \u00b7 rated ").append(i.rating);
		return b.toString();
	}
	public static Map of(List active) {
		Map groups = new HashMap();
		for (Iterator j = active.iterator(); j.hasNext();) {
			XtreamClient.Item i = (XtreamClient.Item) j.next();
			// Live channels are skipped.
			if ("live".equals(i.kind)) continue;
			String k = key(i); List g = (List) groups.get(k);
			if (g == null) groups.put(k, g = new ArrayList()); g.add(i);
		}
		Map out = new HashMap();
		for (Iterator j = groups.values().iterator(); j.hasNext();) {
			List g = (List) j.next();
			// Single-item groups get no entry, so label() returns empty for them; numbering
			// follows the order of active.
			for (int i = 0; g.size() > 1 && i < g.size(); i++)
				out.put(id((XtreamClient.Item) g.get(i)),
						new int[]{i + 1, g.size()});
		}
		return out;
	}
}
