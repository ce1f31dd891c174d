/*
 * Renders a two-row batch header. The first row is one shaded cell holding the table's "Batch"
 * image. The second row has one top-aligned cell per action plus a trailing blank cell, so both
 * rows span the same number of columns.
 */
package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.Action;
import mellevex.tables.BatchHeader;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;

import java.io.IOException;

public class RelevantBatch extends BatchHeader
{
    public RelevantBatch(Action [] action)
    {
        super(action);
    }


    public RelevantBatch(TableDescriptor td, Action [] action)
    {
        super(td, action);
    }


    public void printFirstRow(IMSession mySession, boolean showForm) throws IOException
    {
        // The column count is the number of actions plus one. For example, three actions give
        // colspan=4, matching three action cells plus the blank filler below.
        int numOfColumns = 1;
        if( m_action != null )
            numOfColumns += m_action.length;

        TableProperties tableProp = m_descriptor.getTableProperties();
        mySession.out.print("<TD class=BgShadow");
        if(numOfColumns > 1) mySession.out.print(" colspan=" + numOfColumns);
        mySession.out.println(">");
        String imgTag = tableProp.getImageTagContent("Batch");
        mySession.out.print("<IMG " + imgTag + " border=0>");
        mySession.out.println("</TD>");
    }


    /** Print the second line of the TitleBar */
    public void printSecondRow(IMSession mySession, boolean showForm) throws IOException
    {
        // Second row (with links)
        if( m_action != null )
        {
            for(int i=0; i<m_action.length; i++)
            {
                mySession.out.print("<TD valign=\"top\">");
                // Actions are rendered with a null result because header cells belong to no
                // record.
                mySession.out.print(m_action[i].getContent(mySession, null));
                mySession.out.print("</TD>");
            }
        }
        mySession.out.print("<TD valign=\"top\">&nbsp;</TD>");
    }
}
