/*
 * Classifies a name as adult by NFKC-normalising and upper-casing it, then searching for listed
 * terms that stand as whole words. adultList uses the wide term list for feed and group lists.
 * adultTitle uses a narrower list, and first lets through titles shaped like an XXX film name
 * unless they also carry a stronger term.
 */
package tv.cloud9.core;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/** Matches adult wording in feed names and group titles. */
public abstract class AdultFilter {
  private static final Pattern LIST = words("ADULT|ADULTS|FOR ADULTS|RATED R|XXX|XXL ADULT|18\\+|\\+18|PORN|PORNO|EROTIC|EROTICA|ER[OÓ]TICO|ER[OÓ]TICA|ADULTOS|PARA ADULTOS|ADULTE|ADULTES|PLAYBOY|HUSTLER|BRAZZERS|PENTHOUSE|VIVID|PRIVATE TV|REDLIGHT|RED LIGHT|DORCEL|ONLYFANS");

  private static final Pattern TITLE = words("XXX|18\\+|\\+18|PORN|PORNO|PLAYBOY TV|HUSTLER TV|BRAZZERS|PENTHOUSE TV|VIVID TV|DORCEL|REDLIGHT|RED LIGHT HD|PRIVATE TV|ONLYFANS");

  private static final Pattern XXX_FILMS = Pattern.compile("^(?:[A-Z]{2,4}\\s*(?:-|\\||\\:)\\s*)?XXX(?:\\s*(?:\\:|\\()|\\s*$|\\s+\\d{4}|\\s*(?:-|\\:)\\s*(?:RETURN|STATE))");

  public static boolean adultList(String value) { return LIST.matcher(norm(value)).find(); }

  public static boolean adultTitle(String value) {
    String name = norm(value);
    // A title such as "EN | XXX: TITLE" matches XXX_FILMS and is not flagged, unless it also
    // contains PORN, BRAZZERS, PLAYBOY or 18+.
    if (XXX_FILMS.matcher(name).find() && !name.matches(".*(?:PORN|BRAZZERS|PLAYBOY|18\\+).*")) return false;
    return TITLE.matcher(name).find();
  }

  private static String norm(String value) {
    return value == null ? "" : Normalizer.normalize(value, Normalizer.Form.NFKC).toUpperCase(Locale.ROOT);
  }

  private static Pattern words(String value) {
    // The lookarounds reject a term glued to another ASCII letter or digit, so "XXX" is found in
    // "XXX HD" but not in "XXXL".
    return Pattern.compile("(?<![A-Z0-9])(?:" + value + ")(?![A-Z0-9])");
  }
}
