/*
 * Prints a table-bar cell holding a title as large bold text; TopCell.print writes the TD with the
 * cell's properties and calls printContent for what goes inside.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

/**
 * A top cell showing a title.
 */
public class TitleTopCell extends TopCell
{
    protected String m_title;

    public TitleTopCell(TableProperties tableProperties, String title)
    {
        this(tableProperties, title, null);
    }

    public TitleTopCell(TableProperties tableProperties, String title, Properties props)
    {
        super(tableProperties, props);
        m_title = title;
    }

    public void printContent(IMSession session) throws IOException, IMException
    {
        // The title is HTML-encoded, so any markup in it shows as plain text; the leading
        // non-breaking space sits before it inside the TD.
        session.out.print("<FONT size=4><B>&nbsp;" + Helper.htmlEncode(m_title) + "</B></FONT>");
    }
}
