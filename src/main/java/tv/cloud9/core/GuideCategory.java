/*
 * Holds one provider category with its uppercase text, region, and sports and PPV flags, all
 * derived once in the constructor, plus the entries build attaches. backup and place stay mutable
 * for backup linking.
 */
package tv.cloud9.core;

import java.util.ArrayList;
import java.util.List;

// Normalized data carried through the sports-guide classifier.
final class GuideCategory {
	final boolean sports;
	final boolean ppv;
	final String name;
	final String region;
	// The uppercase comparison key is computed once; the raw title remains for display.
	final String text;
	final List<GuideEntry> entries = new ArrayList<>();
	boolean backup;
	int place;

	GuideCategory(String name, int place) {
		this.name = name;
		this.text = SportsGuide.plain(name);
		this.region = SportsGuide.region(name);
		this.sports = SportsCatalog.isSports(text);
		this.ppv = SportsGuide.shelf(text, region);
		this.place = place;
	}
}
