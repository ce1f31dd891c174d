package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * presents an action, i.e. a clickable icon
 */
public final class ActionCell extends Cell {

    Action[] m_action;

    /**
     * Constructor that does not associate the cell with a TableDescriptor
     * @param field the field that this cell represents
     * @param action the action objects to be displayed
     */
    public ActionCell(String field, Action[] action) {
        super(field);
        m_action = action;
    }

    /**
     * Constructor that takes that TableDescriptor
     * @param cd the TableDescriptor that ActionCell belongs to
     * @param field the field that this cell represents
     * @param action the action objects to be displayed
     */
    public ActionCell(TableDescriptor cd, String field, Action[] action) {
        super(cd, field);
        m_action = action;
    }

    /**
     * One column per action, 0 without actions; print() advances col once per action to match.
     */
    public int getColspan() {
        if (m_action == null)
            return 0;
        else
            return m_action.length;
    }

    public void print(IMSession session, Result rs, Result parentRS, int styleFlags, int col, int row) throws IOException {
        if (m_action == null)
            return;

        String bgColor = "";
        // Odd rows get the "_2" variant of the background class, for example row 3 with "BgShadow"
        // gives "BgShadow_2".
        if (((rs.getRowNum()) & 1) == 1)
            bgColor = "_2";

        for (int i = 0; i < m_action.length; i++) {
            String clazz = m_action[i].m_bgColorClass;
            if (clazz != null)
                clazz += bgColor;

            String actionTDstyle = getStylePart(styleFlags + Cell.STYLE_ACTION, clazz);
            // Each action takes its own column, so consecutive ids are for example A0, B0.
            m_action[i].printTD(session, rs, parentRS, actionTDstyle, col++, row);
        }
    }

    public void printAJAX(IMSession session, Result rs, Result parentRS, int col, int row) throws IOException {
        if (m_action == null)
            return;
        for (int i = 0; i < m_action.length; i++) {

            // NOTE: we assume a 1 to 1 TD to action ratio.
            // If the action is refreshing, we send an update...
            if (m_action[i].m_isRefreshing) {
                // The same prefix as in the TD id that Action.printTD wrote.
                String cellID = m_action[i].getTDIDPrefix() + colRow2ID(col, row);
                // A null Result means the row is gone; the cell shows a cross image instead of the
                // action.
                if (rs == null) { // The row is deleted ... let's put the error image on the update
                    session.out.println(generateUpdateRow(cellID, "<img src=\"/imadmin/art/cross.gif\" border=\"0\">"));
                } else {
                    session.out.println(generateUpdateRow(cellID, m_action[i].getContent(session, rs,cellID)));
                }

            }
            // col advances for every action, refreshing or not, so the ids match those written by
            // print().
            col++;
        }
    }

}
