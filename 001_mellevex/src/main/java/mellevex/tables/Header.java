package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * The two header rows above a column group (the field names and the filter row for field
 * columns). This plain header leaves both empty.
 */
public class Header
{
    protected TableDescriptor m_descriptor;
    /** Columns the header spans, those of its cell. */
    protected int m_colspan = 1;

    public Header()
    {
    }

    public Header(TableDescriptor td)
    {
        m_descriptor = td;
    }

    public void setTableDescriptor(TableDescriptor td)
    {
        m_descriptor = td;
    }

    public void setColspan(int colspan)
    {
        m_colspan = colspan;
    }

    public int getColspan()
    {
        return m_colspan;
    }

    public void printFirstRow(IMSession session, boolean showForm) throws IOException
    {
        printEmpty(session);
    }

    public void printSecondRow(IMSession session, boolean showForm) throws IOException
    {
        printEmpty(session);
    }

    private void printEmpty(IMSession session) throws IOException
    {
        if (m_colspan < 1)
            return;
        session.out.println("<TD class=BgContrast" + (m_colspan > 1 ? " colspan=" + m_colspan : "") + ">&nbsp;</TD>");
    }
}
