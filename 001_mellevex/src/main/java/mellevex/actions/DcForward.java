/*
 * Forwards each study of the list to one device chosen from the device table. createParamInput
 * builds a select box of the table's IDs and a send-updates checkbox. processParamInput keeps the
 * chosen ID and the flag in m_prop. runAction1 passes the study, the target and the list's owner
 * to StudyForwarder.forwardStudy and prints whether the forward was queued.
 */
package mellevex.actions;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Forward action: forwards each new study to a device of the device table (StudyForwarder),
 * optionally with the updates of its objects that come later.
 */
public class DcForward
    extends DcAction
{
    public DcForward()
    {
        // the constructor does nothing - the only work done here is to
        // implicitly call the constructor of DcAction.
    }

    // -------------------------------------------------------------------------

    public String createParamInput( IMSession in_session )
    {
        // The stored target is preselected; if it is no longer in the table, no option is marked.
        String target = m_prop.getProperty( PROP_TARGET );
        StringBuffer rtn = new StringBuffer();
        rtn.append( "</TR><TR class=BgShadow><TD align=right>Target:</TD><TD><SELECT name=\"cTarget\">" );
        Statement stmt = null;
        try
        {
            stmt = IMEnv.getDB().createStatement();
            // IDs come in sorted order. On an SQL error it is logged, and the select box keeps any
            // options read so far, possibly none.
            ResultSet rs = stmt.executeQuery( "select ID from " + IMEnvBase.getEnv( "TARGETTBL" ) + " order by ID" );
            while( rs.next() )
            {
                String id = rs.getString( 1 );
                // Value and label are HTML-encoded, so an ID with quotes or angle brackets cannot
                // break the markup.
                rtn.append( "<OPTION VALUE=\"" + Helper.htmlEncode( id, false ) + "\"" );
                if( id.equals( target ) )
                {
                    rtn.append( " selected " );
                }
                rtn.append( ">" + Helper.htmlEncode( id, false ) );
            }
            rs.close();
            stmt.close();
        }
        catch( SQLException e )
        {
            Helper.ERRORLOG( "Forward Action", "Devices couldn't be read: " + Helper.throwable2String( e ) );
        }
        finally
        {
            // The finally block closes the statement also when the query fails.
            if( stmt != null )
            {
                try
                {
                    stmt.close();
                }
                catch( SQLException e )
                {
                    // ignore
                }
            }
        }
        rtn.append( "</SELECT></TD></TR>\n" );
        rtn.append( "<TR class=BgShadow><TD align=right>Send updates:</TD><TD><INPUT type=\"checkbox\" name=\"cSendUpdates\" value=\"true\"" );
        if( "true".equals( m_prop.getProperty( PROP_UPDATES ) ) )
        {
            rtn.append( " CHECKED" );
        }
        rtn.append( ">\n</TD></TR>\n" );
        return rtn.toString();
    }

    public void processParamInput(
        Map<String, String[]> in_params, IMSession in_session )
    {
        // target device (only one value allowed)
        String[] target = in_params.get( "cTarget" );
        // Only exactly one non-empty value is accepted; otherwise the target is removed, and
        // runAction1 then reports that there is no target.
        if( target != null && target.length == 1 && target[ 0 ] != null && !"".equals( target[ 0 ] ) )
        {
            m_prop.setProperty( PROP_TARGET, target[ 0 ] );
        }
        else
        {
            m_prop.remove( PROP_TARGET );
        }
        String[] updates = in_params.get( "cSendUpdates" );
        // An unchecked checkbox sends no parameter, so the flag is removed rather than stored as
        // false.
        if( updates != null && updates.length > 0 && "true".equals( updates[ 0 ] ) )
        {
            m_prop.setProperty( PROP_UPDATES, "true" );
        }
        else
        {
            m_prop.remove( PROP_UPDATES );
        }
    }

    public String getExtension()
    {
        return EXTENSION;
    }

    public String getName()
    {
        return NAME;
    }

    /**
     * Running this action requires the "F" right.
     */
    public String getReqRights()
    {
        return "F";
    }

    public void runAction1( IMSession session, String in_study )
        throws IOException
    {
        String target = m_prop.getProperty( PROP_TARGET );
        // Without a target nothing is queued; the case is logged with the owner and list and
        // reported to the session.
        if( target == null )
        {
            Helper.ERRORLOG( "Forward Action", "No target for " + m_user + "'s \"" + m_list + "\" - no real action was done" );
            session.out.println( " - no target to forward " + in_study + " to<BR>" );
            return;
        }
        // The updates flag is true only when the stored property is exactly "true".
        boolean ok = StudyForwarder.forwardStudy( null, in_study, target, m_user,
            "true".equals( m_prop.getProperty( PROP_UPDATES ) ), null );
        // The target is HTML-encoded for the output, and ok decides between "queued" and "failed".
        session.out.println( " - forward of " + in_study + " to " + Helper.htmlEncode( target ) + ( ok ? " queued" : " failed" ) + "<BR>" );
    }

    public String getFID()
    {
        return FID;
    }

    // -------------------------------------------------------------------------

    static private final String PROP_TARGET = "TARGET";
    static private final String PROP_UPDATES = "UPDATES";

    static private final String FID = "AFWD";

    static private final String EXTENSION = "fwd";

    static private final String NAME = "Forward";
}
