/*
 * Builds the ordered sports shelves, which are sections of named groups of live channel items,
 * from a provider's categories and items. build wraps each category in a GuideCategory, links
 * backup lists to the place of their primary, and keeps live items that sit in a sports category
 * or whose own title looks like sports. It then sorts the categories once by region rank, place,
 * backup flag and input order. That single sorted list feeds every section in turn: region lists,
 * one section per league, PPV & Fights, networks, More Sports and International. The All Sports
 * section is made last from the others and put first, and all() can later reuse it.
 */
package tv.cloud9.core;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Sorts one provider category list into the App's sports channel shelves.
public abstract class SportsGuide {
	// Leading region code such as "US |" or "UK:".
	private static final Pattern REGION = Pattern.compile("^\\s*([A-Z0-9]{2,3})\\s*[|:]");
	// Pay-per-view can be a deliberate provider category or a channel entry.
	private static final Pattern PPV_WORDS = Pattern.compile("\\bPPV\\b|\\bPAY[ -]?PER[ -]?VIEW\\b");
	private static final Pattern EVENT_WORDS = Pattern.compile("\\bEVENTS?\\b");
	// Words that mark a category as a PPV or event shelf.
	private static final Pattern SHELF_WORDS =
			Pattern.compile("\\bEVENTS?\\b|\\bBOX ?OFFICE\\b|\\bPAY[ -]?PER[ -]?VIEW\\b");
	// Backup and quality markers, and any non-letter, left after the PPV words are removed.
	private static final Pattern MARKS = Pattern.compile(
			"\\((BK|BACKUP)\\)|\\b(BK|HD|SD|FHD|UHD|RAW|[0-9]+K|[0-9]+FPS)\\b|[^A-Z]");

	// Signs that "football" means American football.
	private static final Pattern AMERICAN =
			Pattern.compile("\\bNFL\\b|\\bNCAA[FB]?\\b|\\bCFL\\b|\\bAMERICAN\\b|\\bCOLLEGE\\b");
	/**
	 * Used only by carries, as the soccer fallback for lists outside the US and Canada.
	 */
	private static final Pattern FOOTBALL = Pattern.compile("\\bFOOTBALL\\b");

	// Section name and pattern for each league.
	private static final String[][] LEAGUES = {
			{"NBA", "\\bNBA\\b"},
			{"NFL", "\\bNFL\\b|\\bRED ?ZONE\\b"},
			{"MLB", "\\bMLB\\b"},
			{"NHL", "\\bNHL\\b"},
			{"NCAA", "\\bNCAA[FBMW]?\\b|\\bCOLLEGE\\b|\\bBIG TEN\\b|\\bBTN\\b|\\bSEC NETWORK\\b"
					+ "|\\bACC (DIGITAL )?NETWORK\\b|\\bPAC[- ]?12\\b"},
			{"Soccer", "\\bSOCCER\\b|\\bMLS\\b|\\bEPL\\b|\\bPREMIER LEAGUE\\b|\\bUEFA\\b|\\bFIFA\\b"
					+ "|\\bLA ?LIGA\\b|\\bLIGA\\b|\\bSERIE A\\b|\\bLIGUE 1\\b|\\bBUNDESLIGA\\b"
					+ "|\\bCHAMPIONS LEAGUE\\b|\\bFUTBOL\\b|\\bCOPA\\b|\\bGOL\\b"},
	};

	// Fight groups for the PPV & Fights section; they also mark a category as a PPV shelf.
	private static final String[][] FIGHTS = {
			{"Boxing", "\\bBOXING\\b|\\bBOXEO\\b|\\bMATCHROOM\\b|\\bTOP RANK\\b|\\bPBC\\b"},
			{"UFC", "\\bUFC\\b"},
			{"DAZN", "\\bDAZN\\b"},
			{"MMA", "\\bMMA\\b|\\bBELLATOR\\b|\\bPFL\\b|\\bCAGE WARRIORS\\b"
					+ "|\\bONE CHAMPIONSHIP\\b|\\bKSW\\b|\\bKICKBOXING\\b"},
			{"Wrestling", "\\bWWE\\b|\\bAEW\\b|\\bWRESTLING\\b|\\bTNA\\b"},
	};

	// Groups for the More Sports section.
	private static final String[][] OTHERS = {
			{"Golf", "\\bGOLF\\b|\\bPGA\\b|\\bTHE MASTERS\\b"},
			{"Tennis", "\\bTENNIS\\b|\\bATP\\b|\\bWTA\\b"},
			{"Motorsport and racing", "\\bF1\\b|\\bFORMULA 1\\b|\\bNASCAR\\b|\\bINDYCAR\\b"
					+ "|\\bMOTOGP\\b|\\bRACING\\b|\\bSUPERCROSS\\b|\\bMXGP\\b|\\bRALLY\\b"},
			{"Rugby", "\\bRUGBY\\b|\\bNRL\\b"},
			{"Cricket", "\\bCRICKET\\b|\\bWILLOW\\b"},
	};

	/**
	 * A section with no distinct channel id is dropped, so every section passed through here holds
	 * at least one channel.
	 */
	private static void add(List<Section> result, Section section) {
		if (section.count() > 0) result.add(section);
	}

	/**
	 * Only the items are copied; each entry's category link and comparison text stay behind.
	 */
	private static void addAll(Group group, List<GuideEntry> entries) {
		for (GuideEntry entry : entries)
			group.channels.add(entry.item);
	}

	// All channels of the sections without duplicates; reuses the All Sports group when present.
	public static List<XtreamClient.Item> all(List<Section> sections) {
		// When build has put All Sports first, its single group already holds the deduplicated
		// union, so that same list object is returned rather than a new one.
		if (!sections.isEmpty() && "All Sports".equals(sections.get(0).name))
			return sections.get(0).groups.get(0).channels;

		List<XtreamClient.Item> result = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (Section section : sections)
			for (Group group : section.groups)
				for (XtreamClient.Item item : group.channels) {
					// Deduplication is by item id and keeps each id at its first position, so
					// section order decides the flattened order.
					if (seen.add(item.id)) result.add(item);
				}
		return result;
	}

	public static List<Section> build(List<XtreamClient.Category> categories, List<XtreamClient.Item> items) {
		// Keyed by provider category id so that each item's categoryId can find its GuideCategory;
		// unknown ids give null.
		Map<String, GuideCategory> catsById = new LinkedHashMap<>();
		// A backup list follows its primary. If no primary is available, it stands alone.
		Map<String, GuideCategory> firstByKey = new HashMap<>();
		List<GuideCategory> cats = new ArrayList<>();
		for (XtreamClient.Category c : categories) {
			// place starts as the category's index in provider order, which later drives the sort.
			GuideCategory gc = new GuideCategory(c.name, cats.size());
			ChannelFeeds.Label label = ChannelFeeds.label(c.sourceName);
			// The padding lets BK match only as a whole word of the quality label, so "HD BK"
			// counts as a backup while "BKX" does not.
			boolean backup = (" " + label.quality + " ").contains(" BK ");
			// Only the first non-backup category with a key becomes the primary; a later
			// non-backup with the same key stays independent, and a backup seen before any primary
			// waits for the second pass.
			GuideCategory first = firstByKey.get(label.key);
			// Taking the primary's place makes the sort put this backup directly after its
			// primary.
			if (backup && first != null) { gc.backup = true; gc.place = first.place; }
			else if (!backup && first == null) firstByKey.put(label.key, gc);
			catsById.put(c.id, gc);
			cats.add(gc);
		}
		// A backup list can appear before its primary; attach it on a second pass.
		for (int i = 0; i < categories.size(); i++) {
			GuideCategory gc = cats.get(i);
			ChannelFeeds.Label label = ChannelFeeds.label(
					categories.get(i).sourceName);
			GuideCategory first = firstByKey.get(label.key);
			// first != gc stops a primary from being attached to itself, and the backup check
			// skips lists already attached. For example, with [Sports BK, Sports] sharing one key,
			// the first gets place 1 here, taken from the second.
			if (!gc.backup && first != null && first != gc
					&& (" " + label.quality + " ").contains(" BK ")) {
				gc.backup = true;
				gc.place = first.place;
			}
		}

		// The uncategorized bucket takes the place after every real category, and its empty name
		// gives it no region, so rank 1.
		GuideCategory uncategorized = new GuideCategory("", cats.size());
		List<GuideEntry> entries = new ArrayList<>();
		for (XtreamClient.Item item : items) {
			// Non-live kinds are dropped before any sports test.
			if (!"live".equals(item.kind)) continue;
			GuideCategory cat = catsById.get(item.categoryId);
			String title = plain(item.sourceName);
			// A channel in a sports category counts even when its own title doesn't look like sports.
			if ((cat != null && cat.sports) || SportsCatalog.isSports(title)) {
				// Reaching here with no category means the item's own title passed the sports
				// test.
				if (cat == null) cat = uncategorized;
				GuideEntry entry = new GuideEntry(item, cat, title);
				cat.entries.add(entry); entries.add(entry);
			}
		}

		// US lists first, then untagged, then other regions; ties by place, backup last, then provider order.
		List<GuideCategory> ordered = new ArrayList<>(cats); ordered.add(uncategorized);
		// Indexes recorded before sorting give the final tiebreak, so categories equal on region,
		// place and backup keep provider order, with the uncategorized bucket last.
		final Map<GuideCategory, Integer> originalIndex = new HashMap<>();
		for (int i = 0; i < ordered.size(); i++) originalIndex.put(ordered.get(i), Integer.valueOf(i));
		Collections.sort(ordered, new Comparator<GuideCategory>() {
			public int compare(GuideCategory x, GuideCategory y) {
				// Ranks span 0 to 2 and places are list indexes, so these differences cannot
				// overflow. For example, a UK list at place 0 still sorts after an untagged list
				// at place 5.
				int result = rank(x.region) - rank(y.region);
				if (result == 0) result = x.place - y.place;
				// A backup that shares its primary's place sorts after it.
				if (result == 0) result = (x.backup ? 1 : 0) - (y.backup ? 1 : 0);
				return result == 0
						? originalIndex.get(x).intValue()
								- originalIndex.get(y).intValue() : result;
			}
		});

		List<Section> sections = new ArrayList<>();
		boolean usList = false;
		for (GuideCategory cat : ordered) {
			// The first section is titled for the US only if some US or USA sports category
			// actually kept entries.
			usList |= rank(cat.region) == 0 && cat.sports && !cat.entries.isEmpty();
		}
		Section lists = new Section(usList ? "US Sports" : "Sports lists");
		Group loose = new Group(
				usList ? "Sports channels in other US lists" : "Sports channels in other lists", "");
		// Outside international lists, sports categories get their own group; other channels share one.
		for (GuideCategory cat : ordered) {
			// International lists (rank 2) are left to the International section.
			if (rank(cat.region) == 2 || cat.entries.isEmpty()) continue;
			// Non-sports categories hold only entries whose own titles looked like sports, and
			// they share one loose group; PPV sports categories are left to PPV & Fights.
			if (!cat.sports) addAll(loose, cat.entries);
			else if (!cat.ppv) addAll(group(lists, cat), cat.entries);
		}
		// The loose group always comes after the per-category groups.
		if (!loose.channels.isEmpty()) lists.groups.add(loose);
		add(sections, lists);

		// One section per league, from matching categories or single matching channels.
		for (int i = 0; i < LEAGUES.length; i++) {
			Pattern p = Pattern.compile(LEAGUES[i][1]);
			boolean soccer = "Soccer".equals(LEAGUES[i][0]);
			Section section = new Section(LEAGUES[i][0]);
			for (GuideCategory cat : ordered) {
				// A matching category name pulls in all its entries; otherwise each entry is
				// tested on its own title.
				boolean catMatch = carries(p, soccer, cat, cat.text);
				Group group = null;
				for (GuideEntry entry : cat.entries) {
					// Titles containing "##" are never matched on their own, only through a
					// matching category.
					if (catMatch || (!entry.item.sourceName.contains("##")
							&& carries(p, soccer, cat, entry.text))) {
						// The group is created lazily, so a category with no matching entry adds
						// no empty group.
						if (group == null) group = group(section, cat);
						group.channels.add(entry.item);
					}
				}
			}
			add(sections, section);
		}

		// Pay-per-view and fight groups retain their source category name and order.
		Section ppv = new Section("PPV & Fights");
		for (GuideCategory cat : ordered) {
			// Since shelf() is false for international regions, only US and untagged PPV
			// categories arrive here.
			if (cat.ppv && cat.sports && !cat.entries.isEmpty())
				addAll(group(ppv, cat), cat.entries);
		}
		// Boxing and UFC are always listed, even when empty.
		for (int i = 0; i < FIGHTS.length; i++) {
			// international=true ignores the category names of rank-2 lists but still tests their
			// entries' titles; DAZN also passes homeOnly, which drops international categories
			// entirely.
			Group group = gathered(FIGHTS[i][0], Pattern.compile(FIGHTS[i][1]),
					ordered, true, "DAZN".equals(FIGHTS[i][0]));
			// This relies on the order of FIGHTS: indexes 0 and 1 are the always-kept rows, so
			// reordering the table changes which groups stay when empty.
			if (i < 2 || !group.channels.isEmpty()) ppv.groups.add(group);
		}

		// Case-insensitive keys merge network names that differ only in case and sort the groups
		// alphabetically; the first spelling seen names the group.
		Map<String, Group> networks = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (GuideCategory cat : ordered) {
			for (GuideEntry entry : cat.entries) {
				// The network is looked up on the entry title plus the category name, so a channel
				// can get its network from its category alone.
				String network = SportsCatalog.network(entry.text + " " + cat.text);
				if ("Other networks".equals(network) || "Pay-per-view".equals(network)
						|| entry.item.sourceName.contains("##")) continue;
				Group group = networks.get(network);
				if (group == null) {
					group = new Group(network, "");
					networks.put(network, group);
				}
				group.channels.add(entry.item);
			}
		}
		Section byNetwork = new Section("Sports Networks");
		// ESPN is taken out first so it leads the section, and the rest follow in alphabetical
		// order.
		if (networks.containsKey("ESPN")) byNetwork.groups.add(networks.remove("ESPN"));
		byNetwork.groups.addAll(networks.values());
		add(sections, byNetwork);

		Section more = new Section("More Sports");
		for (int i = 0; i < OTHERS.length; i++) {
			String[] line = OTHERS[i];
			// With international false, category names count in every region here.
			Group group = gathered(line[0], Pattern.compile(line[1]), ordered, false, false);
			if (!group.channels.isEmpty()) more.groups.add(group);
		}
		add(sections, more);

		Section intl = new Section("International");
		Group looseInternational = new Group("Sports channels in other lists", "");
		for (GuideCategory cat : ordered) {
			if (rank(cat.region) != 2 || cat.entries.isEmpty()) continue;
			// International categories never get the PPV flag, so every sports category of theirs
			// gets its own group.
			if (cat.sports) addAll(group(intl, cat), cat.entries);
			else addAll(looseInternational, cat.entries);
		}
		if (!looseInternational.channels.isEmpty()) intl.groups.add(looseInternational);
		add(sections, intl);

		Section all = new Section("All Sports");
		Group allChannels = new Group("All Sports Channels", "");
		List<Section> flattened = new ArrayList<>(sections);
		// PPV goes at index 1 of the copy, so its channels follow those of the first section; for
		// example, [US Sports, NBA] becomes [US Sports, PPV & Fights, NBA]. With no sections, PPV
		// is the only one.
		flattened.add(Math.min(1, flattened.size()), ppv);
		// The shortcut in all() cannot apply, since no section built so far is named All Sports.
		allChannels.channels.addAll(all(flattened));
		all.groups.add(allChannels);

		// Pay-per-view comes before the source groups, while the flattened sports view leads the shelves.
		if (ppv.count() > 0) sections.add(0, ppv);
		if (!allChannels.channels.isEmpty()) sections.add(0, all);
		return sections;
	}

	// Whether the text matches; for soccer, a plain "FOOTBALL" in a non-US, non-Canadian list counts too.
	private static boolean carries(Pattern p, boolean soccer, GuideCategory cat, String title) {
		// For leagues other than Soccer, only the pattern counts. Example: in a UK list "FOOTBALL
		// LIVE" counts as Soccer, but "COLLEGE FOOTBALL", or any title in a category naming NFL,
		// does not.
		if (p.matcher(title).find()) return true;
		return soccer && rank(cat.region) == 2 && !"CA".equals(cat.region)
				&& FOOTBALL.matcher(title).find()
				&& !AMERICAN.matcher(title).find() && !AMERICAN.matcher(cat.text).find();
	}

	// Collects channels whose category name or own title matches the pattern.
	private static Group gathered(String name, Pattern p, List<GuideCategory> categories,
			boolean international, boolean homeOnly) {
		Group result = new Group(name, "");
		for (GuideCategory cat : categories) {
			// Skip international categories entirely.
			if (homeOnly && (rank(cat.region) == 2 || rank(region(cat.name)) == 2)) continue;
			// The category name counts unless international is set and the list is international;
			// entry titles are tested either way.
			boolean catMatch = !(international && rank(cat.region) >= 2)
					&& p.matcher(cat.text).find();
			for (GuideEntry entry : cat.entries) {
				if (catMatch || (!entry.item.sourceName.contains("##")
						&& p.matcher(entry.text).find())) result.channels.add(entry.item);
			}
		}
		return result;
	}

	// Adds a group for the category to the section.
	private static Group group(Section section, GuideCategory cat) {
		// Each call appends a new group, so callers make one per category per section; the
		// uncategorized bucket shows as "Not in a category".
		Group result = new Group(
				cat.name.isEmpty() ? "Not in a category" : cat.name,
				cat.backup ? "Backup list" : "");
		section.groups.add(result);
		return result;
	}

	// Uppercase comparison text; only non-ASCII input needs NFKC.
	static String plain(String text) {
		// Null becomes empty so that callers can match without a null check.
		if (text == null) return "";
		boolean ascii = true;
		// The scan stops at the first char at or above 0x80, and pure ASCII skips normalization.
		// Locale.ROOT keeps uppercasing independent of the device locale.
		for (int i = 0; ascii && i < text.length(); i++) ascii = text.charAt(i) < 0x80;
		return (ascii ? text : Normalizer.normalize(text, Normalizer.Form.NFKC))
				.toUpperCase(Locale.ROOT);
	}

	static int rank(String region) {
		// The result is 0 for US or USA, 1 for no region tag and 2 for any other code, which
		// callers treat as international.
		return "US".equals(region) || "USA".equals(region) ? 0 : region.isEmpty() ? 1 : 2;
	}

	public static String region(String title) {
		// Matching is on the uppercased title, so "us | ESPN" yields "US"; the code is 2 or 3
		// letters or digits followed by | or :.
		Matcher match = REGION.matcher(plain(title));
		return match.find() ? match.group(1) : "";
	}

	// Whether a category is a PPV or event shelf; never for international lists.
	static boolean shelf(String title, String region) {
		if (rank(region) == 2) return false;
		if (SHELF_WORDS.matcher(title).find()) return true;
		// Fight names mark a shelf too.
		for (int i = 0; i < FIGHTS.length; i++)
			if (Pattern.compile(FIGHTS[i][1]).matcher(title).find()) return true;
		if (!PPV_WORDS.matcher(title).find()) return false;
		// The region prefix is stripped so its letters are not counted as leftover text.
		String withoutRegion = title.replaceFirst("^\\s*[A-Z0-9]{2,3}\\s*[|:]", "");
		// A PPV word alone counts only when nothing but markers remains beside it.
		String tail = PPV_WORDS.matcher(withoutRegion).replaceAll(" ");
		// MARKS also deletes every non-letter. Example: "US| PPV HD" becomes " PPV HD", then "
		// HD", then empty, so it is a shelf; "US| PPV MOVIES" leaves MOVIES and is not.
		return MARKS.matcher(tail).replaceAll("").isEmpty();
	}

	public static final class Group {
		public final String name;
		public final String note; // "Backup list", or empty.
		/**
		 * Items can repeat across groups and sections; duplicates are collapsed only by count()
		 * and all().
		 */
		public final List<XtreamClient.Item> channels = new ArrayList<>();

		Group(String name, String note) {
			this.name = name;
			this.note = note;
		}
	}

	public static final class Section {
		public final String name;
		public final List<Group> groups = new ArrayList<>();

		Section(String name) {
			this.name = name;
		}

		/**
		 * A channel that appears in two groups counts once; build uses this to drop empty
		 * sections.
		 */
		public int count() {
			Set<String> ids = new HashSet<>();
			for (Group group : groups)
				for (XtreamClient.Item item : group.channels)
					ids.add(item.id);
			return ids.size();
		}
	}
}
