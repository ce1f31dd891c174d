/*
 * encode replaces each '%', space, control character and DEL with '%' and two uppercase hex
 * digits, and decode turns every such triple back into its character.
 */
package mellevex.util;

/**
 * Makes a field fit into a space-separated log line and back: '%', white space and other
 * control characters become %XX.
 */
public class LogEncoder
{
    public static String encode(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '%' || c <= ' ' || c == 0x7f)
            {
                // The escaped characters are all at most 0x7f, so two digits suffice: a tab (9)
                // becomes "%09" and '%' becomes "%25".
                sb.append('%').append(String.format("%02X", (int) c));
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String decode(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // A '%' without two hex digits after it, as in "%zz" or a trailing "%2", is copied
            // unchanged.
            if (c == '%' && i + 2 < s.length() + 0 && isHex(s, i + 1) && isHex(s, i + 2))
            {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                // Skips the two digits just decoded.
                i += 2;
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isHex(String s, int i)
    {
        return i < s.length() && Character.digit(s.charAt(i), 16) >= 0;
    }
}
