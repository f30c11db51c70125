/*
 * Parses catalog rows once from a JSON array into two id-keyed maps, one for categories and one
 * for titles. It then uses them to rename, filter and sort provider categories and items. Ranked,
 * eligible ids come first in ascending rank, and all others follow by id.
 */
package tv.cloud9.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Applies names, numeric order, and hidden-category state from catalog rows. */
public final class CatalogOrder {
  /**
   * Reads a row by position: 1 id, 2 name, 3 numeric rank, 4 mark, 5 visibility, 6 eligibility.
   * Only an exact "Hide" hides and only Boolean TRUE makes a row eligible. A "Backup" mark appends
   * " (Backup)" to the name.
   */
  static final class Entry {
    final String name;
    final int rank;
    final boolean hidden;
    final boolean eligible;
    Entry(List<?> row) {
      String mark = (String) row.get(4);
      name = row.get(2) + ("Backup".equals(mark) ? " (Backup)" : "");
      rank = ((Number) row.get(3)).intValue();
      hidden = "Hide".equals(row.get(5));
      eligible = Boolean.TRUE.equals(row.get(6));
    }
  }

  /**
   * Keyed by row id, so a later row with the same id replaces an earlier one.
   */
  final Map<String, Entry> titles = new HashMap<>();
  final Map<String, Entry> groups = new HashMap<>();

  public CatalogOrder(String body) {
    // Rows whose first element is "category" go to groups, and every other kind goes to titles.
    Json.visitArray(body, new Json.RowVisitor() {
      public void accept(Object value) {
        List<?> row = (List<?>) value;
        if ("category".equals(row.get(0))) groups.put((String) row.get(1), new Entry(row));
        else titles.put((String) row.get(1), new Entry(row));
      }
    });
  }

  /**
   * Missing or ineligible entries rank as Integer.MAX_VALUE and sort after every ranked id, with
   * ties broken by the id string. So "b" ranked 3 precedes "a" ranked 7, while two unranked ids
   * order "a" before "b".
   */
  static int compareRank(Map<String, Entry> entries, String left, String right) {
    Entry a = entries.get(left);
    Entry b = entries.get(right);
    int leftRank = a != null && a.eligible ? a.rank : Integer.MAX_VALUE;
    int rightRank = b != null && b.eligible ? b.rank : Integer.MAX_VALUE;
    int order = Integer.compare(leftRank, rightRank);
    return order == 0 ? left.compareTo(right) : order;
  }

  /**
   * Keeps only categories that at least one given item belongs to. The hidden flag is not checked
   * here, so a hidden category drops out only if the items passed in were already filtered by
   * items().
   */
  public List<XtreamClient.Category> categories(List<XtreamClient.Category> all, List<XtreamClient.Item> items) {
    Set<String> visible = new HashSet<>();
    for (XtreamClient.Item item : items) visible.add(item.categoryId);
    List<XtreamClient.Category> out = new ArrayList<>();
    for (XtreamClient.Category category : all) {
      if (!visible.contains(category.id)) continue;
      Entry order = groups.get(category.id);
      // A category with a row is rebuilt with the catalog name, passing the provider name as the
      // third argument.
      out.add(order == null ? category : new XtreamClient.Category(category.id, order.name, category.name));
    }
    out.sort(new Comparator<XtreamClient.Category>() {
      public int compare(XtreamClient.Category a, XtreamClient.Category b) {
        return compareRank(groups, a.id, b.id);
      }
    });
    return out;
  }

  public List<XtreamClient.Item> items(List<XtreamClient.Item> items) {
    List<XtreamClient.Item> out = new ArrayList<>();
    for (XtreamClient.Item item : items) {
      Entry order = titles.get(item.id);
      Entry group = groups.get(item.categoryId);
      // An item survives only with an eligible title row and a category that is not hidden. A
      // category without any row counts as visible.
      if (order != null && order.eligible && (group == null || !group.hidden)) out.add(item.withDisplayName(order.name));
    }
    out.sort(new Comparator<XtreamClient.Item>() {
      public int compare(XtreamClient.Item a, XtreamClient.Item b) {
        return compareRank(titles, a.id, b.id);
      }
    });
    return out;
  }
}
