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
    Entry(List<?> e) {
      String mark = (String) e.get(4);
      name = e.get(2) + ("Backup".equals(mark) ? " (Backup)" : "");
      rank = ((Number) e.get(3)).intValue();
      hidden = "Hide".equals(e.get(5));
      eligible = Boolean.TRUE.equals(e.get(6));
    }
  }

  /**
   * Keyed by row id, so a later row with the same id replaces an earlier one.
   */
  final Map titles = new HashMap();
  final Map groups = new HashMap();

  public CatalogOrder(String body) {
    // Rows whose first element is "category" go to groups, and every other kind goes to titles.
    Json.visitArray(body, new Json.RowVisitor() {
      public void accept(Object value) {
        List e = (List) value;
        if ("category".equals(e.get(0))) groups.put((String) e.get(1), new Entry(e));
        else titles.put((String) e.get(1), new Entry(e));
      }
    });
  }

  /**
   * Missing or ineligible entries rank as Integer.MAX_VALUE and sort after every ranked id, with
   * ties broken by the id string. So "b" ranked 3 precedes "a" ranked 7, while two unranked ids
   * order "a" before "b".
   */
  static int compareRank(Map entries, String left, String right) {
    Entry a = (Entry) entries.get(left);
    Entry b = (Entry) entries.get(right);
    int ai = a != null && a.eligible ? a.rank : Integer.MAX_VALUE;
    int bi = b != null && b.eligible ? b.rank : Integer.MAX_VALUE;
    int order = Integer.compare(ai, bi);
    return order == 0 ? left.compareTo(right) : order;
  }

  /**
   * Keeps only categories that at least one given item belongs to. The hidden flag is not checked
   * here, so a hidden category drops out only if the items passed in were already filtered by
   * items().
   */
  public List categories(List all, List items) {
    Set visible = new HashSet();
    for (Object value : items) visible.add(((XtreamClient.Item) value).categoryId);
    List out = new ArrayList();
    for (Object value : all) {
      XtreamClient.Category e = (XtreamClient.Category) value;
      if (!visible.contains(e.id)) continue;
      Entry order = (Entry) groups.get(e.id);
      // A category with a row is rebuilt with the catalog name, passing the provider name as the
      // third argument.
      out.add(order == null ? e : new XtreamClient.Category(e.id, order.name, e.name));
    }
    out.sort(new Comparator() {
      public int compare(Object a, Object b) {
        return compareRank(groups, ((XtreamClient.Category) a).id, ((XtreamClient.Category) b).id);
      }
    });
    return out;
  }

  public List items(List items) {
    List out = new ArrayList();
    for (Object value : items) {
      XtreamClient.Item item = (XtreamClient.Item) value;
      Entry order = (Entry) titles.get(item.id);
      Entry group = (Entry) groups.get(item.categoryId);
      // An item survives only with an eligible title row and a category that is not hidden. A
      // category without any row counts as visible.
      if (order != null && order.eligible && (group == null || !group.hidden)) out.add(item.withDisplayName(order.name));
    }
    out.sort(new Comparator() {
      public int compare(Object a, Object b) {
        return compareRank(titles, ((XtreamClient.Item) a).id, ((XtreamClient.Item) b).id);
      }
    });
    return out;
  }
}
