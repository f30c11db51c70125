/*
 * Word lists behind the sports guide: whether an uppercase channel or category title looks like
 * sports, and which network a title belongs to.
 */
package tv.cloud9.core;

import java.util.regex.Pattern;

final class SportsCatalog {
	private static final Pattern SPORTS = Pattern.compile(
			"\\bSPORTS?\\b|\\bESPN|\\bNBA\\b|\\bNFL\\b|\\bMLB\\b|\\bNHL\\b|\\bNCAA|\\bMLS\\b|\\bEPL\\b"
			+ "|\\bUFC\\b|\\bWWE\\b|\\bPPV\\b|\\bBOXING\\b|\\bGOLF\\b|\\bTENNIS\\b|\\bRACING\\b|\\bF1\\b"
			+ "|\\bNASCAR\\b|\\bSOCCER\\b|\\bFOOTBALL\\b|\\bRED ?ZONE\\b|\\bBEIN\\b|\\bDAZN\\b|\\bTSN\\b"
			+ "|\\bSPORTSNET\\b|\\bPREMIER LEAGUE\\b|\\bCHAMPIONS LEAGUE\\b|\\bCRICKET\\b|\\bRUGBY\\b");
	private static final Pattern PPV = Pattern.compile("\\bPPV\\b|\\bPAY[ -]?PER[ -]?VIEW\\b");
	// Network name and the words that name it; the first match wins.
	private static final String[][] NETWORKS = {
			{"ESPN", "\\bESPN"},
			{"FOX Sports", "\\bFOX SPORTS?\\b|\\bFS[12]\\b"},
			{"NBC Sports", "\\bNBC SPORTS?\\b|\\bNBCSN\\b"},
			{"CBS Sports", "\\bCBS SPORTS?\\b"},
			{"TNT Sports", "\\bTNT\\b"},
			{"beIN Sports", "\\bBEIN\\b"},
			{"Sky Sports", "\\bSKY SPORTS?\\b"},
			{"DAZN", "\\bDAZN\\b"},
			{"TSN", "\\bTSN\\b"},
			{"Sportsnet", "\\bSPORTSNET\\b"},
			{"NFL Network", "\\bNFL NETWORK\\b|\\bRED ?ZONE\\b"},
			{"NBA TV", "\\bNBA ?TV\\b"},
			{"MLB Network", "\\bMLB NETWORK\\b"},
			{"NHL Network", "\\bNHL NETWORK\\b"},
			{"Golf", "\\bGOLF\\b"},
			{"Tennis", "\\bTENNIS\\b"},
	};
	private static final Pattern[] NETWORK_WORDS = new Pattern[NETWORKS.length];

	static {
		for (int i = 0; i < NETWORKS.length; i++) NETWORK_WORDS[i] = Pattern.compile(NETWORKS[i][1]);
	}

	private SportsCatalog() { }

	/** The text is already uppercase, as SportsGuide.plain gives it. */
	static boolean isSports(String text) {
		return text != null && SPORTS.matcher(text).find();
	}

	/** The network a title names, "Pay-per-view" for PPV, else "Other networks". */
	static String network(String text) {
		if (PPV.matcher(text).find()) return "Pay-per-view";
		for (int i = 0; i < NETWORKS.length; i++) {
			if (NETWORK_WORDS[i].matcher(text).find()) return NETWORKS[i][0];
		}
		return "Other networks";
	}
}
