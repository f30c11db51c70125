/*
 * Splits feed names into region prefix, plain name and quality tags, and builds a comparison key
 * from region and normalised name. grouped merges live items that share key and category into one
 * Group and keeps list order. feedLabels and after then work on one Group's feeds to label them
 * and to give fallback order.
 */
package tv.cloud9.core;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Keeps duplicate same-category feeds together and separates region and quality labels. */
public abstract class ChannelFeeds {
  /**
   * Case-sensitive leading code of two or three capitals followed by ':' or '|', as "UK: " in "UK:
   * City News".
   */
  private static final Pattern REGION = Pattern.compile("^\\s*([A-Z]{2,3})\\s*[:|]\\s*");
  /**
   * Whole-token tags, matched case-insensitively. The lookahead also excludes a following '+', so
   * "HD+" is not taken as HD.
   */
  private static final Pattern QUALITY = Pattern.compile("(?i)(?<![\\p{L}\\p{N}])(UHD|FHD|HD|SD|4K|8K|HEVC|H\\.?265|H\\.?264|RAW|[0-9]{2}FPS|1080P|720P|LQ|HQ|BK)(?![\\p{L}\\p{N}+])");
  /**
   * Runs of anything but letters, digits, '+' and '&' collapse to one space in keys.
   */
  private static final Pattern GAPS = Pattern.compile("[^\\p{L}\\p{N}+&]+");
  private static final Pattern LETTER = Pattern.compile("\\p{L}");

  public static final class Label {
    public final String region;
    public final String name;
    public final String quality;
    public final String key;
    Label(String region, String name, String quality, String key) { this.region = region; this.name = name; this.quality = quality; this.key = key; }
  }

  /**
   * feeds always starts with first, and name is the display name chosen when the group was
   * created.
   */
  public static final class Group {
    public final List<XtreamClient.Item> feeds = new ArrayList<>();
    public final XtreamClient.Item first;
    public final String name;
    Group(XtreamClient.Item first, String name) { this.first = first; this.name = name; feeds.add(first); }
  }

  public static Label label(String rawValue) {
    String value = Normalizer.normalize(rawValue == null ? "" : rawValue, Normalizer.Form.NFKC);
    String region = "";
    Matcher regionMatch = REGION.matcher(value);
    if (regionMatch.find()) {
      region = regionMatch.group(1);
      value = value.substring(regionMatch.end());
    }
    List<String> qualities = new ArrayList<>();
    Matcher qualityMatch = QUALITY.matcher(value);
    StringBuffer stripped = new StringBuffer();
    while (qualityMatch.find()) {
      String tag = qualityMatch.group(1);
      // Frame-rate tags are lower-cased and others upper-cased, so "50FPS" becomes "50fps". "hd"
      // and "HD" are then one tag and are kept once.
      tag = tag.toUpperCase(Locale.ROOT).endsWith("FPS") ? tag.toLowerCase(Locale.ROOT) : tag.toUpperCase(Locale.ROOT);
      if (!qualities.contains(tag)) qualities.add(tag);
      // Tags are replaced by a space so neighbouring words stay apart until whitespace is
      // collapsed.
      qualityMatch.appendReplacement(stripped, " ");
    }
    qualityMatch.appendTail(stripped);
    value = stripped.toString().replaceAll("\\s+", " ").trim();
    StringBuilder quality = new StringBuilder();
    for (String tag : qualities) { quality.append(quality.length() == 0 ? "" : " · ").append(tag); }
    String key = GAPS.matcher(value.toUpperCase(Locale.ROOT)).replaceAll(" ").trim();
    // "UK: City News FHD 50FPS" gives region "UK", name "City News", quality "FHD · 50fps" and key
    // "UK|CITY NEWS".
    return new Label(region, value, quality.toString(), region + "|" + key);
  }

  public static List<Group> grouped(List<XtreamClient.Item> cleaned) {
    List<Group> out = new ArrayList<>();
    Map<String, Group> canonical = new HashMap<>();
    for (XtreamClient.Item item : cleaned) {
      Label label = label(item.sourceName);
      String stem = label.key.substring(label.key.indexOf('|') + 1);
      // Only live items whose stem has at least three characters including a letter, and whose
      // source name lacks "##", may merge. "UK: 24" has stem "24" and always gets its own group.
      boolean safe = "live".equals(item.kind)
          && !item.sourceName.contains("##")
          && stem.length() >= 3
          && LETTER.matcher(stem).find();
      // Merging needs the same region, stem and category, so "UK: City News HD" and "UK: City News
      // SD" in one category share one group.
      String groupKey = label.key + "|" + item.categoryId;
      Group group = safe ? canonical.get(groupKey) : null;
      if (group != null) group.feeds.add(item);
      else {
        // Strips empty parentheses and trailing separators left by tag removal: "News (HD)"
        // becomes "News ( )" and then "News".
        String displayName = label.name.replaceAll("\\(\\s*\\)", "").replaceAll("[\\s\\-|:/.]+$", "").trim();
        // The cleaned name is used only while the item's name still equals its source name; any
        // other name is kept as is.
        if (item.name.equals(item.sourceName) && safe && !displayName.isEmpty()) {
          displayName = (label.region.isEmpty() ? "" : label.region + ": ") + displayName;
        } else displayName = item.name;
        group = new Group(item, displayName);
        out.add(group);
        // Unmergeable groups are never registered, so later identical items cannot join them.
        if (safe) canonical.put(groupKey, group);
      }
    }
    return out;
  }

  public static String describe(XtreamClient.Item item) {
    return label(item.sourceName).quality;
  }

  public static List feedLabels(Group group) {
    List out = new ArrayList();
    Map<String, Integer> seen = new HashMap<>();
    for (XtreamClient.Item feed : group.feeds) {
      String quality = describe(feed);
      // Untagged feeds are labelled "Listing" and repeats are numbered, so HD, HD and an untagged
      // feed give "HD", "HD (2)" and "Listing".
      if (quality.isEmpty()) quality = "Listing";
      Integer count = seen.get(quality);
      seen.put(quality, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
      out.add(count == null ? quality : quality + " (" + (count.intValue() + 1) + ")");
    }
    return out;
  }

  /**
   * Returns the other feeds in rotation after the selected id, skipping repeated ids. It returns
   * empty when the id is absent: feeds a, b, c with b selected give c, a.
   */
  public static List after(Group group, String selected) {
    List unique = new ArrayList();
    Set ids = new HashSet();
    int position = -1;
    for (XtreamClient.Item feed : group.feeds) {
      if (!ids.add(feed.id)) continue;
      if (feed.id.equals(selected)) position = unique.size();
      unique.add(feed);
    }
    List out = new ArrayList();
    if (position < 0) return out;
    for (int i = 1; i < unique.size(); i++) out.add(unique.get((position + i) % unique.size()));
    return out;
  }
}
