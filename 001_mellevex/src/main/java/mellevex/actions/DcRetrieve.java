/*
 * Brings a study back from the archive when it isn't already on this server, and reports each
 * outcome to the session as a line of HTML. runAction1 checks in a fixed order: first the worklist
 * row in STUDYTBL and the data folder, then ARCHIVETBL, and only then does it queue an archive Get
 * task. Each prepared statement is closed in a finally block before the next one is prepared.
 */
package mellevex.actions;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Retrieve action: each new study of the list that is not on this server but in the archive is
 * retrieved from there (the task archive.Get).
 */
public class DcRetrieve
    extends DcAction
{
    public DcRetrieve()
    {
        // the constructor does nothing - the only work done here is to
        // implicitly call the constructor of DcAction.
    }

    public String getExtension()
    {
        return EXTENSION;
    }

    public String getName()
    {
        return NAME;
    }

    public void runAction1( IMSession session, String in_study )
        throws IOException, SQLException
    {
        // a study whose worklist entry is not deleted and whose folder is here needs nothing
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(
            "select Dcstudy_D from " + IMEnvBase.getEnv( "STUDYTBL" ) + " where STYIUID=? and FOLDER=''" );
        ResultSet rs;
        boolean local;
        try
        {
            stmt.setString( 1, in_study );
            rs = stmt.executeQuery();
            // Only a worklist row (FOLDER='') whose Dcstudy_D is "no" counts as local; no row, or
            // any other value, goes on to the archive check.
            local = rs.next() && "no".equals( rs.getString( 1 ) );
            rs.close();
        }
        finally
        {
            stmt.close();
        }
        String dir = RepositoryHandler.getLocation( RepositoryHandler.DATA, in_study );
        // Both conditions are needed, so a study whose row says local but whose folder has gone
        // from disk is still retrieved.
        if( local && dir != null && new File( dir ).isDirectory() )
        {
            session.out.println( " - " + in_study + " is here already<BR>" );
            return;
        }

        stmt = IMEnv.getDB().prepareStatement( "select STYIUID from " + IMEnvBase.getEnv( "ARCHIVETBL" ) + " where STYIUID=?" );
        boolean archived;
        try
        {
            stmt.setString( 1, in_study );
            rs = stmt.executeQuery();
            // Any ARCHIVETBL row counts as archived; ARCHST isn't looked at here.
            archived = rs.next();
            rs.close();
        }
        finally
        {
            stmt.close();
        }
        if( !archived )
        {
            Helper.ERRORLOG( "Retrieve Action", "Study " + in_study + " of " + m_user + "'s \"" + m_list + "\" is not in the archive" );
            session.out.println( " - " + in_study + " is not in the archive<BR>" );
            return;
        }

        // Each study gets its own context, whose job carries the user and a label naming the
        // study.
        IMScriptContext ctx = new IMScriptContext( new IMScriptContext.JobInfo( m_user, "Retrieve " + in_study ) );
        // Backslashes are escaped before quotes so the backslashes added for quotes aren't
        // doubled; a"b becomes "a\"b".
        String command = Helper.convertPathForJavaTask( IMEnvBase.getEnv( "ARCHIVE_HOME" ) ) + ".Get -s \""
            + in_study.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + "\"";
        // A false return means nothing was queued; that is logged, and the user sees "failed"
        // instead of "queued".
        boolean ok = ctx.createChildTask( PRIORITY_TYPE, command, "class" );
        if( !ok )
        {
            Helper.ERRORLOG( "Retrieve Action", "Queueing " + command + " failed" );
        }
        session.out.println( " - retrieve of " + in_study + ( ok ? " queued" : " failed" ) + "<BR>" );
    }

    public String getFID()
    {
        return FID;
    }

    // -------------------------------------------------------------------------

    static private final String PRIORITY_TYPE = "GET_OBJECT";

    static private final String FID = "ARET";

    static private final String EXTENSION = "retrieve";

    static private final String NAME = "Retrieve";
}
