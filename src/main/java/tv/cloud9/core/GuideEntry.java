/*
 * Pairs a kept live item with its category and its uppercased title, so matching reuses that text.
 */
package tv.cloud9.core;

// One live channel retained for a sports shelf.
final class GuideEntry {
	final XtreamClient.Item item;
	final GuideCategory cat;
	final String text;

	GuideEntry(XtreamClient.Item item, GuideCategory cat, String text) {
		this.item = item;
		this.cat = cat;
		this.text = text;
	}
}
