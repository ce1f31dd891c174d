package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

public abstract class Action {


    // HTML tags used for encapsulating ids and contents for updating table
    public static final String SCRIPT_HEAD = "<SCRIPT language=\"JavaScript\">";
    public static final String SCRIPT_TAIL = "</SCRIPT>\n";

    protected TableProperties m_properties;
    protected String m_bgColorClass;
    protected String m_field;
    /**
     * Only refreshing actions get a TD id and are re-sent by ActionCell.printAJAX().
     */
    protected boolean m_isRefreshing = false;

    public Action(TableProperties properties, String field) {
        m_properties = properties;
        m_field = field;
        m_bgColorClass = "BgShadow";
    }

    /**
     * sets m_bgColorClass, the color-class to be used for the area of the
     * action images
     * @param bgColorClass name of the color class
     */
    public void setBgColorClass(String bgColorClass) {
        m_bgColorClass = bgColorClass;
    }

    /**
     * cellID may be null, for example when the content is not tied to a table cell.
     */
    public abstract String getContent(IMSession IMSession, Result rs, String cellID) throws IOException;

    public String getContent(IMSession session, Result rs) throws IOException {
        return getContent(session, rs, null);
    }

    /** The "idPrefix" extra property, "" when none is set. */
    String getTDIDPrefix() {
        String TDIDPrefix = m_properties.getExtraProperty("idPrefix");
        return TDIDPrefix == null ? "" : TDIDPrefix;
    }

    /**
     * Uses getContent() to print a TD element which contains the content derived from getContent().
     * @see getContent(IMSession, Result, String id)
     * @param session the current IMSession
     * @param rs the current ResultSet from the database
     * @param parentRS ResultSet of parent, may be null
     * @param colStyle the style to be applied around the cell elements
     * @param col the col of the cell to be produced -- this is a 0-dim array index
     * @param row the row of the cell to be produced -- this is a 0-dim array index
     */
    public void printTD(IMSession session, Result rs, Result parentRS, String colStyle, int col, int row) throws IOException {
        // The cellID is also used as the TD element id for dynamic AJAX refreshing from the client.
        // The TDIDPrefix is optional and usually left empty, but may be used to differentiate
        // cells of different tables.
        // The prefix goes into both the TD id and the cellID given to getContent, so the two stay
        // identical.
        String TDIDPrefix = getTDIDPrefix();
        session.out.println("<TD" + colStyle + " nowrap" + (m_isRefreshing ? Cell.getTDIDTag(TDIDPrefix, col, row) : "") + ">");
        session.out.println(getContent(session, rs, TDIDPrefix + Cell.colRow2ID(col, row)));
        session.out.print("</TD>");
    }

}
