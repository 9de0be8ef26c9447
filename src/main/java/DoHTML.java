/*
 * Loads a whole page into text, then scans a lower-cased copy for each <param tag and parses its
 * attributes with the shared cursor pos through skipBlanks and readWord. Names are stored
 * lower-cased, so getParam matches any case, while values keep their case and lose their quotes. A
 * tag without both a name and a value is dropped, and a later tag with the same name replaces an
 * earlier one.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Reads a lesson's HTML page and keeps the values of its <param name=... value=...> tags.
 */
public class DoHTML {

  private Hashtable params = new Hashtable();
  private String text;
  private int pos;

  /**
   * Reads the whole page from is. With verbose, each parameter is printed as it is read.
   */
  public DoHTML(InputStream is, boolean verbose) throws IOException {
    StringBuffer buf = new StringBuffer();
    Reader rd = new InputStreamReader(is);
    char[] c = new char[4096];
    int n;
    while ((n = rd.read(c)) > 0) buf.append(c, 0, n);
    text = buf.toString();
    String lower = text.toLowerCase();

    int start = 0;
    while ((start = lower.indexOf("<param", start)) >= 0) {
      pos = start + 6;
      String name = null, value = null;
      // attributes up to the end of the tag
      while (true) {
        skipBlanks();
        // A trailing '/' before '>' is read as an attribute word of its own and ignored.
        if (pos >= text.length() || text.charAt(pos) == '>') break;
        String attr = readWord().toLowerCase();
        skipBlanks();
        String val = null;
        if (pos < text.length() && text.charAt(pos) == '=') {
          pos++;
          skipBlanks();
          val = readWord();
        }
        if (attr.equals("name")) name = val;
        else if (attr.equals("value")) value = val;
      }
      if (name != null && value != null) {
        params.put(name.toLowerCase(), value);
        if (verbose) System.out.println("param " + name + " = " + value);
      }
      // The next search starts after this tag, so its attribute text is never taken for another
      // <param.
      start = pos;
    }
  }

  /**
   * Returns the value of the parameter of that name, or null where the page has none.
   */
  public String getParam(String name) {
    return (String) params.get(name.toLowerCase());
  }

  private void skipBlanks() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
  }

  /** A quoted value up to its closing quote, else up to a blank, '=', '>' or the end. */
  private String readWord() {
    int from = pos;
    char q = pos < text.length() ? text.charAt(pos) : ' ';
    if (q == '"' || q == '\'') {
      int end = text.indexOf(q, pos + 1);
      if (end < 0) end = text.length();
      // When there is no closing quote, end is text.length(), and the cursor stops there instead
      // of one past it.
      pos = Math.min(end + 1, text.length());
      return text.substring(from + 1, end);
    }
    while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
           && "=>".indexOf(text.charAt(pos)) < 0) pos++;
    return text.substring(from, pos);
  }
}
