/*
 * Translates four text status ids (CREATED, RECORDED, TRANSCRIBED, APPROVED) to the numeric states
 * 50, 60, 80 and 100 of IMTypeos and back, using two Properties tables filled in the static block
 * that must stay inverses of each other. No labels are stored here: displayText and input map to
 * the numeric state and ask TYPE_ST, the IMTypest returned by getTypeFor("st"), for its display
 * text.
 */
package mellevex.types.enumeration;

import mellevex.util.Helper;

import java.util.Properties;

public class IMTypesi extends IMTypeEnum {

    private static Properties STATUS_ID_2_MAIN_STATUS;
    private static Properties MAIN_STATUS_2_STATUS_ID;
    private static IMTypest TYPE_ST = (IMTypest) getTypeFor("st");

    static {
        STATUS_ID_2_MAIN_STATUS = new Properties();
        STATUS_ID_2_MAIN_STATUS.setProperty("CREATED", IMTypeos.STATE_READ);
        STATUS_ID_2_MAIN_STATUS.setProperty("RECORDED", IMTypeos.STATE_DICTATED);
        STATUS_ID_2_MAIN_STATUS.setProperty("TRANSCRIBED", IMTypeos.STATE_PRELIMINARY);
        STATUS_ID_2_MAIN_STATUS.setProperty("APPROVED", IMTypeos.STATE_FINAL);

        MAIN_STATUS_2_STATUS_ID = new Properties();
        MAIN_STATUS_2_STATUS_ID.setProperty(IMTypeos.STATE_READ, "CREATED");
        MAIN_STATUS_2_STATUS_ID.setProperty(IMTypeos.STATE_DICTATED, "RECORDED");
        MAIN_STATUS_2_STATUS_ID.setProperty(IMTypeos.STATE_PRELIMINARY, "TRANSCRIBED");
        MAIN_STATUS_2_STATUS_ID.setProperty(IMTypeos.STATE_FINAL, "APPROVED");
    }

    private static String[] VALUE_ORDER = { IMTypeos.STATE_READ, IMTypeos.STATE_DICTATED,
        IMTypeos.STATE_PRELIMINARY, IMTypeos.STATE_FINAL };

    public String displayText(String value) {
        String v = value;
        if (null == v || v.length() == 0) {
            v = "CREATED";
        }
        // An empty value counts as CREATED and so displays as state "50"; an id not in the table
        // is passed on unchanged, so a numeric state such as "80" also works.
        String maptovalue = STATUS_ID_2_MAIN_STATUS.getProperty(v, v);

        return TYPE_ST.display(maptovalue);
    }

    /**
     * Builds a radio table over the four states: the default, given as an id or a numeric state,
     * is checked, rows after it are selectable, and rows before it are greyed out unless enablePre
     * is true. With preSelected the last row is greyed out unless it is the default or enablePre
     * is set; e.g. with preSelected and default "RECORDED", Read is disabled, Dictated checked,
     * Preliminary enabled and Final disabled.
     */
    public String input(String fname, String defaultVal, boolean preSelected, boolean enablePre) {

        boolean preflag = false;
        String openTag = "<INPUT TYPE=RADIO NAME=\"" + fname + "\" VALUE=\"";

        StringBuffer sb = new StringBuffer("<TABLE border=0>");
        String defaultRadioButton = STATUS_ID_2_MAIN_STATUS.getProperty(defaultVal, defaultVal);

        for (int i = 0; i < VALUE_ORDER.length; i++) {
            sb.append("<TR><TD>");
            String stateDesc = Helper.htmlEncode(TYPE_ST.display(VALUE_ORDER[i]));
            if (preSelected && i == VALUE_ORDER.length - 1) {
                preflag = false;
            }
            if (defaultRadioButton.equals(VALUE_ORDER[i])) {
                sb.append(openTag + VALUE_ORDER[i] + "\" CHECKED></TD>\n"
                    + "<TD> " + stateDesc);
                preflag = true;
            } else {
                if (preflag || enablePre) {
                    sb.append(openTag + VALUE_ORDER[i] + "\"> </TD>\n" + "<TD> " + stateDesc);
                } else {
                    sb.append("&nbsp;</TD><TD><span class=FontDisabled>" + stateDesc + "</span>");
                }
            }
            sb.append("</TD></TR>\n");
        }
        sb.append("</TABLE>\n");
        return sb.toString();
    }

    public String getPBStatus(String status) {
        if (status == null) {
            return "0";
        }

        return STATUS_ID_2_MAIN_STATUS.getProperty(status, "0");
    }

    public String getStatusFromPBStatus(String status) {
        if (status == null) {
            return "CREATED";
        }

        return MAIN_STATUS_2_STATUS_ID.getProperty(status, "CREATED");
    }

    public String[] enumValues() {
        return VALUE_ORDER;
    }

}
