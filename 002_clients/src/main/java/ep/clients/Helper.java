/*
 * Static helpers for an applet: one turns a throwable's stack trace into text, one calls a
 * JavaScript function on the hosting page, and one reads page colors. getPageColors calls
 * callJSFunc, splits the returned string on "|", and turns each piece into an AWT Color with
 * parseColorCode, storing it under the matching entry of colorKeys.
 */
package ep.clients;

import java.applet.Applet;
import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class Helper {
  /**
   * Order of the "|"-separated color fields: the first piece is stored as "bgcolor", the second as
   * "fgcolor".
   */
  static String[] colorKeys = { "bgcolor", "fgcolor" };

  public static String throwable2String(Throwable t) {
    StringWriter e = new StringWriter();
    t.printStackTrace(new PrintWriter(e));
    return e.toString();
  }

  /**
   * Expects decimal "r,g,b", e.g. "255,255,255" gives white; a missing token, a non-number or a
   * component outside 0-255 makes the Color constructor or parser throw, and null is returned.
   */
  static Color parseColorCode(String s) {
    try {
      StringTokenizer st = new StringTokenizer(s, ",");
      int r = Integer.parseInt(st.nextToken());
      int g = Integer.parseInt(st.nextToken());
      int b = Integer.parseInt(st.nextToken());
      return new Color(r, g, b);
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * A JSException from the lookup or the call returns null, so callers cannot tell a failed call
   * from a null result.
   */
  public static Object callJSFunc(Applet applet, String fname, Object[] params) {
    try {
      JSObject win = JSObject.getWindow(applet);
      return win.call(fname, params);
    } catch (JSException e) {
      return null;
    }
  }

  /**
   * Null funName means "getAppletColors"; e.g. "0,0,0|255,255,255" gives bgcolor black and fgcolor
   * white, a bad piece still uses up its key, too few pieces end the loop with the colors parsed
   * so far, and a non-String result gives an empty map.
   */
  public static Map<String, Color> getPageColors(Applet applet, String funName) {
    Map<String, Color> ret = new HashMap<String, Color>();

    String js_fun_name = funName;
    if (js_fun_name == null)
      js_fun_name = "getAppletColors";
    Object res = callJSFunc(applet, js_fun_name, null);

    if (res == null)
      return ret;
    if (!(res instanceof String))
      return ret;
    String str = (String) res;

    StringTokenizer st = new StringTokenizer(str, "|");

    Color bg = null, fg = null;
    try {
      for (int i = 0; i < Helper.colorKeys.length; i++) {
        Color c = parseColorCode(st.nextToken());
        if (c != null) {
          ret.put(Helper.colorKeys[i], c);
        }
      }
    } catch (Throwable e) {}

    return ret;

  }

}
