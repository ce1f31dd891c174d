package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;

public abstract class Cell {

        // encapsulates a script or text for updating the client
    protected String generateUpdateRow(String id, String script) {
        final char SCR = 'S';
        final char TEXT = 'T';

        // NOTE: we rely on the fact the script is enclosed by the tags SCRIPT_HEAD and SCRIPT_TAIL
        char mode = TEXT;
        if (script.startsWith(Action.SCRIPT_HEAD) && script.endsWith(Action.SCRIPT_TAIL)) {
            mode = SCR;
            // The head is stripped first, so the tail length is then counted from the end of the
            // shortened string.
            script = script.substring(Action.SCRIPT_HEAD.length());
            script = script.substring(0, script.length() - Action.SCRIPT_TAIL.length());
        }

        // one line per update-uple
        return id + " " + mode + " " + Helper.URLEncode(script);
    }

    String m_field;
    TableDescriptor m_descriptor;

    /**
     * Constructor that simply takes a column field and does not associate the cell with an TableDescriptor
     */
    protected Cell(String field) {
        m_descriptor = null;
        m_field = field;
    }

    /**
     * Constructor that takes that TableDescriptor
     * @param cd the TableDescriptor that this cell belongs to
     * @param field the field that this cell represents in the table of data (is used to determine colspan)
     */
    protected Cell(TableDescriptor cd, String field) {
        m_descriptor = cd;
        m_field = field;
    }

    public void setTableDescriptor(TableDescriptor cd) {
        m_descriptor = cd;
    }

    public int getColspan() {
        return 1;
    }

    public void print(IMSession session, Result rs, int col, int row) throws IOException {
        print(session, rs, null, 0, col, row);
    }

    public abstract void print(IMSession session, Result rs, Result parentRS, int style, int col, int row) throws IOException;

    public abstract void printAJAX(IMSession session, Result rs, Result parentRS, int col, int row) throws IOException;

    protected static String getStylePart(int style) {
        return getStylePart(style, null);
    }

    protected static String getStylePart(int style, String additionalClass) {
        // For example, style 3 with "BgShadow" gives ` class="X3 BgShadow" `.
        return " class=\"X" + style + (additionalClass == null ? "" : " " + additionalClass) + "\" ";
    }


    // STYLE FLAGS
    public static final int STYLE_EXTENDED = 1 << 0;
    public static final int STYLE_ACTION = 1 << 1;
    public static final int STYLE_GROUP_LAST = 1 << 2;

    /**
     *
     * @return the style flag which can be applied to a TableStyle
     */
    protected static int getStyle(boolean rSided, boolean extended, boolean actionCell, boolean groupLast) {
        // Without rSided all flags are dropped and style 0 is used.
        if (rSided == false)
            return 0;

        int style = 0; // takes values in [0, 7]
        if (extended)
            style += STYLE_EXTENDED;
        if (actionCell)
            style += STYLE_ACTION;
        if (groupLast)
            style += STYLE_GROUP_LAST;
        return style;
    }


    /**
     * Bijective base-26 letters: 0→A, 25→Z, 26→AA, 27→AB, 701→ZZ, 702→AAA. Negative input is not
     * handled; callers check for it first.
     */
    private static String int2Letters(int num) {
        if (num < 26) {
            return "" + (char) ('A' + num);
        } else {
            return int2Letters(num / 26 - 1)
                + int2Letters(num % 26);
        }
    }

    /**
     * For example, col 1, row 3 gives "B3". Negative coordinates give null.
     */
    public static String colRow2ID(int col, int row) {
        if (col >= 0 && row >= 0) {
            return int2Letters(col) + row;
        } else {
            return null;
        }
    }


    /**
     * Reads the row from the first digit on, for example "AB12" gives 12. The id must contain a
     * digit, otherwise charAt runs past the end and throws. A prefix containing digits would be
     * read as part of the row.
     */
    public static int id2Row(String id) {
        int row = -1;
        int pos = 0;
        while (id.charAt(pos) < '0' || id.charAt(pos) > '9') {
            pos++;
        }
        try {
            row = Integer.parseInt(id.substring(pos));
        } catch (NumberFormatException nfe) {
            Helper.DEBUG("Cell.id2Row", "failed to get row number from cellID " + id);
        }
        return row;
    }

    /**
     * Negative coordinates give an empty attribute instead of an id.
     */
    public static String getTDIDTag(String TDIDPrefix, int col, int row) {
        if (col >= 0 && row >= 0) {
            return " id=\"" + TDIDPrefix + colRow2ID(col, row) + "\"";
        } else {
            return "";
        }
    }

}
