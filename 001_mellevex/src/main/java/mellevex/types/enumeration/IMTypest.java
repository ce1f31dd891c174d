/*
 * Holds the display labels for numeric state strings, renders them as a radio table or a select
 * box, and turns posted input back into a state string. STAT_SHORT supplies every label shown
 * here, and VALUE_ORDER fixes the listing order of its eleven states. The radio form covers only
 * the states from "0" upward, the same ones IMAGE_VALUE_ORDER lists. A posted value passes from
 * convertNewValue through convertInput unchanged.
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypest extends IMTypeEnum {

    private static Properties STAT_LONG;
    static {
        STAT_LONG = new Properties();
        STAT_LONG.setProperty("100", "Read and signed off (R)");
        STAT_LONG.setProperty("80", "Transcribed (D)");
        STAT_LONG.setProperty("60", "Dictated, not transcribed (d)");
        STAT_LONG.setProperty("50", "Read, not dictated (r)");
        STAT_LONG.setProperty("20", "Viewed (V)");
        STAT_LONG.setProperty("0", "Not Viewed (NV)");
    }
    private static Properties STAT_SHORT;
    static {
        STAT_SHORT = new Properties();
        STAT_SHORT.setProperty("100", "Final");
        STAT_SHORT.setProperty("80", "Preliminary");
        STAT_SHORT.setProperty("60", "Dictated");
        STAT_SHORT.setProperty("50", "Read");
        STAT_SHORT.setProperty("20", "Viewed");
        STAT_SHORT.setProperty("0", "Unviewed");
        STAT_SHORT.setProperty("-5", "Completed");
        STAT_SHORT.setProperty("-20", "In Process");
        STAT_SHORT.setProperty("-30", "Checked In");
        STAT_SHORT.setProperty("-40", "Scheduled");
        STAT_SHORT.setProperty("-80", "Ordered");

    }
    
    /**
     * Eleven states, without the -35 (Cancelled) and 5 (Checked Out) that IMTypeos also knows; the
     * entries from index FIRST_WITH_IMAGES on must match IMAGE_VALUE_ORDER.
     */
    private static String[] VALUE_ORDER =
        { "-80", "-40", "-30", "-20",
          "-5", "0", "20", "50",
          "60", "80", "100" };

    public static final char INPUT_FORWARD = 'f';
    public static final char INPUT_ALL = 'a';

    private static String[] IMAGE_VALUE_ORDER =
        { "0", "20", "50", "60", "80",
          "100" };
    private static int FIRST_WITH_IMAGES = 5; // position of "0" (Unviewed) in VALUE_ORDER

    public String[] enumImageValues() {
        return IMAGE_VALUE_ORDER;
    }

    /**
     * Null, empty or unknown values show as "Unviewed"; the value is trimmed first, so " 50" shows
     * "Read".
     */
    public String displayText(String value) {
        if (null == value || value.length() == 0) {
            return "Unviewed";
        }
        return STAT_SHORT.getProperty(value.trim(), "Unviewed");
    }

    /**
     * With INPUT_ALL every state from "0" on is selectable and the default is checked; in any
     * other mode, states before the default are greyed out, the default is checked and the rest
     * stay selectable, e.g. default "50" greys Unviewed and Viewed, checks Read, and enables
     * Dictated, Preliminary and Final. A default outside these six greys every row, and defaultVal
     * must not be null.
     */
    public String input(String fname, char inputForward, String defaultVal) {

        String stateVal, stateDesc;
        boolean preflag = false;
        String openTag = "          <INPUT TYPE=RADIO NAME=\"" + Helper.htmlEncode(fname)
            + "\" VALUE=\"";

        StringBuffer sb = new StringBuffer("    <TABLE border=0>\n      ");
        for (int i = FIRST_WITH_IMAGES; i < VALUE_ORDER.length; i++) {
            sb.append("<TR><TD>\n");
            stateVal = VALUE_ORDER[i];
            stateDesc = Helper.htmlEncode(STAT_SHORT.getProperty(stateVal));
            char direction = inputForward;
            if (direction == INPUT_ALL) {
                sb.append(openTag).append(stateVal);
                sb.append(defaultVal.equals(stateVal) ? "\" CHECKED>" : "\">");
                sb.append("\n        </TD><TD>\n          ").append(stateDesc);
            } else if (preflag) {
                sb.append(openTag).append(stateVal).append("\">\n");
                sb.append("       </TD><TD>\n          ").append(stateDesc);
            } else if (defaultVal.equals(stateVal)) {
                sb.append(openTag).append(stateVal).append("\" CHECKED>\n");
                sb.append("       </TD><TD>\n          ").append(stateDesc);
                preflag = true;
            } else {
                sb.append("\n");
                sb.append("       </TD><TD>\n          ");
                sb.append("<span class=FontDisabled>").append(stateDesc).append("</span>");
            }
            sb.append("\n      </TD></TR>");
        }
        sb.append("\n    </TABLE>");
        return sb.toString();
    }

    /**
     * Lists all eleven states in a select named fname plus "_st", marking the one equal to
     * defaultVal, which must not be null.
     */
    public String input(String fname, String defaultVal, boolean preSelected, IMSession sess,
                        Properties prop) throws java.io.IOException {
        String html = "<SELECT name=\"" + fname + "_st\">";

        String stateVal;
        for (int i = 0; i < VALUE_ORDER.length; i++) {
            stateVal = VALUE_ORDER[i];
            String stateDesc = STAT_SHORT.getProperty(stateVal);
            html = html + "  <OPTION value=\"" + stateVal + "\""
                + (defaultVal.equals(stateVal) ? " SELECTED" : "") + ">"
                + Helper.htmlEncode(stateDesc, true) + "\n";
        }
        return html + "</SELECT>";
    }

    /**
     * Concatenates every property value in the Properties' own enumeration order, which is
     * unspecified; with a single entry, as built by convertNewValue, the result is exactly that
     * value.
     */
    public String convertInput(Properties inputProperties) {
        StringBuffer sb = new StringBuffer();
        Enumeration en = inputProperties.propertyNames();
        while (en.hasMoreElements()) {
            sb.append(inputProperties.getProperty((String) en.nextElement()));
        }
        return sb.toString();
    }

    public String convertNewValue(HttpServletRequest request, String fname) {
	Properties p = new Properties();
	p.setProperty("st", getParameterValue(request,fname,"st"));
	return convertInput(p);
    }

    /**
     * Returns "" when key or val is null; otherwise returns one newline-terminated line, e.g. key
     * "st" and val "80" give -t "(st)" -r IS -v "80".
     */
    protected String createModFileTag(String key, String realKey, String val) {
        if (key == null || val == null) {
            return "";
        }
        return "-t \"(" + key + ")\" -r IS -v \"" + val + "\"\n";
    }

    public String[] enumValues() {
        return VALUE_ORDER;
    }

}
