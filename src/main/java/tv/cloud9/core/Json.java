/*
 * A small JSON reader and writer. Objects become LinkedHashMaps, arrays ArrayLists, whole numbers
 * Long, other numbers Double; malformed text throws IllegalArgumentException.
 */
package tv.cloud9.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parser instance holds the text and a cursor, and parse makes a fresh one for each call;
 * writing needs no state and stays static.
 */
public final class Json {
  /** Receives each element of a top-level array in order. */
  public interface RowVisitor {
    void accept(Object value);
  }

  private final String text;
  /**
   * Index of the next unread character; each reader moves it past exactly what it consumed.
   */
  private int at;

  private Json(String text) {
    this.text = text;
  }

  public static Object parse(String text) {
    // Null text is read as empty, which value() then rejects as malformed at position 0.
    Json json = new Json(text == null ? "" : text);
    Object value = json.value();
    json.space();
    // Anything but whitespace after the first value is malformed; for example, "{} x" fails at 3.
    if (json.at != json.text.length()) throw json.fail();
    return value;
  }

  /** Hands each element of a top-level array to the visitor; anything else is malformed. */
  public static void visitArray(String text, RowVisitor visitor) {
    Object value = parse(text);
    if (!(value instanceof List)) throw new IllegalArgumentException("not a JSON array");
    // The whole text is parsed before the first row is handed on, so malformed text throws before
    // the visitor sees anything.
    for (Object row : (List) value) visitor.accept(row);
  }

  public static String write(Object value) {
    StringBuilder out = new StringBuilder();
    write(value, out);
    return out.toString();
  }

  private static void write(Object value, StringBuilder out) {
    if (value == null || value instanceof Boolean || value instanceof Number) {
      out.append(value);
    } else if (value instanceof Map) {
      out.append('{');
      for (Iterator i = ((Map) value).entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry) i.next();
        // Keys go through String.valueOf, so a non-string key is written as quoted text, and a
        // null key as "null".
        write(String.valueOf(e.getKey()), out);
        out.append(':');
        write(e.getValue(), out);
        if (i.hasNext()) out.append(',');
      }
      out.append('}');
    } else if (value instanceof List) {
      out.append('[');
      for (Iterator i = ((List) value).iterator(); i.hasNext();) {
        write(i.next(), out);
        if (i.hasNext()) out.append(',');
      }
      out.append(']');
    } else {
      String s = value.toString();
      out.append('"');
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        if (c == '"' || c == '\\') out.append('\\').append(c);
        else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
        else out.append(c);
      }
      out.append('"');
    }
  }

  private IllegalArgumentException fail() {
    return new IllegalArgumentException("malformed JSON at " + at);
  }

  private void space() {
    while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
  }

  private Object value() {
    space();
    if (at >= text.length()) throw fail();
    char c = text.charAt(at);
    if (c == '{') {
      Map map = new LinkedHashMap();
      at++;
      space();
      // The empty object is handled before the loop, because the loop requires a key.
      if (take('}')) return map;
      do {
        space();
        if (at >= text.length() || text.charAt(at) != '"') throw fail();
        String key = string();
        space();
        if (!take(':')) throw fail();
        // For a repeated key, the later value wins, and the key keeps the place where it first
        // appeared.
        map.put(key, value());
        space();
      } while (take(','));
      if (!take('}')) throw fail();
      return map;
    }
    if (c == '[') {
      List list = new ArrayList();
      at++;
      space();
      if (take(']')) return list;
      do {
        list.add(value());
        space();
      } while (take(','));
      if (!take(']')) throw fail();
      return list;
    }
    if (c == '"') return string();
    // Literals match by prefix only, so "trueX" leaves the cursor at X for the caller to reject.
    if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
    if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
    if (text.startsWith("null", at)) { at += 4; return null; }
    int start = at;
    while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
    String number = text.substring(start, at);
    try {
      // "12" becomes Long 12, while "12.0" and "1e3" become Double. A whole number too large for a
      // long fails as malformed.
      if (number.matches("-?\\d+")) return Long.valueOf(number);
      return Double.valueOf(number);
    } catch (NumberFormatException ex) {
      throw fail();
    }
  }

  private boolean take(char c) {
    if (at < text.length() && text.charAt(at) == c) {
      at++;
      return true;
    }
    return false;
  }

  /**
   * Called with the cursor on the opening quote; it returns the decoded text and leaves the cursor
   * after the closing quote.
   */
  private String string() {
    StringBuilder out = new StringBuilder();
    at++;
    while (at < text.length()) {
      char c = text.charAt(at++);
      if (c == '"') return out.toString();
      if (c != '\\') {
        out.append(c);
        continue;
      }
      // A backslash as the last character ends the loop and falls through to the failure below.
      if (at >= text.length()) break;
      char escaped = text.charAt(at++);
      switch (escaped) {
        case 'n': out.append('\n'); break;
        case 't': out.append('\t'); break;
        case 'r': out.append('\r'); break;
        case 'b': out.append('\b'); break;
        case 'f': out.append('\f'); break;
        case 'u':
          if (at + 4 > text.length()) throw fail();
          try {
            out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
          } catch (NumberFormatException ex) {
            throw fail();
          }
          at += 4;
          break;
        // Any other escaped character, such as a quote, a backslash or a slash, stands for itself.
        default: out.append(escaped);
      }
    }
    // Reached when the text ends before the closing quote.
    throw fail();
  }
}
