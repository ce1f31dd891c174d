package mellevex.actions;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DcDelete
    extends DcAction
{
    public DcDelete()
    {
        // the constructor does nothing - the only work done here is to
        // implicitly call the constructor of DcAction.
    }
    
    // -------------------------------------------------------------------------

    /**
     * Displays the form to set up if data should be only marked for deletion
     * and if the report should be kept.
     * The "mark only" option is only offered if some conditions are met:
     * <ol>
     * <li> the archive is configured as external
     * <li> the session's registered rights contain 'A'
     * </ol>
     * The submission of the form is done by a submit button of
     * the HTML document that originally called this servlet.
     */
    public String createParamInput( IMSession in_session )
    {
        // If the archive is external and the session has the 'A' right,
        // a checkbox "Mark as deletable only" is displayed.
        
        StringBuffer rtn = new StringBuffer();
        
        // The mark-only box is offered only when the session rights contain 'A' and the archive is
        // configured as "external"; the keep-report box is always shown.
        if( in_session.regRights.indexOf( 'A' ) > -1 &&
                "external".equals( IMEnv.getConfigProperty( IMEnv.ARCHIVE_CONF, "Archive" ) ) )
        {
            rtn.append( "<TR class=BgShadow>\n" );
            rtn.append( "<TD align=right>Mark as deletable only:</TD><TD><INPUT type=\"checkbox\" name=\"cMarkOnly\" value=\"true\"" );
            if( "true".equals( m_prop.getProperty( PROP_MARKONLY ) ) )
            {
                rtn.append( " CHECKED" );
            }
            rtn.append( ">\n</TD></tr>\n" );
        }
        // Checkbox "Keep report":
        rtn.append( "<TR class=BgShadow>\n" );
        rtn.append( "<TD align=right>Keep report:</TD><TD><INPUT type=\"checkbox\" name=\"cKeepReport\" value=\"true\"" );
        if( "true".equals( m_prop.getProperty( PROP_KEEPREPORT ) ) )
        {
            rtn.append( " CHECKED" );
        }
        rtn.append( ">\n</TD></tr>\n" );
        return rtn.toString();
    }
    
    // -------------------------------------------------------------------------

    /**
     * We process data that was submitted from the call to createParamInput.
     * That is, the data is sent to one of the buttons set up by the previous
     * function. Here we extract the new "settings" and make the servlet react
     * accordingly.
     */
    public void processParamInput(
        Map<String, String[]> in_params, IMSession in_session )
    {
        // get markonly (first value is used)
        String[] markonly = in_params.get( "cMarkOnly" );
        // An unchecked box sends nothing, so this only ever sets the flag and nothing here clears
        // a stored "true". The same holds for keep report below.
        if( markonly != null && markonly.length > 0 && "true".equals( markonly[ 0 ] ) )
        {
            m_prop.setProperty( PROP_MARKONLY, "true" );
        }
        // get keepreport (first value is used)
        String[] keepReport = in_params.get( "cKeepReport" );
        if( keepReport != null && keepReport.length > 0 && "true".equals( keepReport[ 0 ] ) )
        {
            m_prop.setProperty( PROP_KEEPREPORT, "true" );
        }
    }

    public String getExtension()
    {
        return EXTENSION;
    }

    // -------------------------------------------------------------------------

    public String getName()
    {
        return NAME;
    }

    /**
     * Running this action requires the "D" right.
     */
    public String getReqRights()
    {
        return "D";
    }

    public String getEnableWarning()
    {
        return    "Warning: enabling " + getName() + " action for this list will keep"
                + " deleting/marking for deletion every file that matches the filter criteria"
                + " of this list. If used incorrectly, this can result in"
                + " permanent data loss.";
    }

    /**
     * Mark-only takes precedence: when it is set, the keep-report setting is ignored and nothing
     * is deleted.
     */
    public void runAction1( IMSession in_session, String in_study )
        throws IOException, SQLException, IMException
    {
        // run action for current study
        if( "true".equals( m_prop.getProperty( PROP_MARKONLY ) ) )
        {
            // just mark for deletion
            // remove the external store's reference to each file of the current study
            File filedir = new File( RepositoryHandler.getLocation( RepositoryHandler.DATA, in_study ) );
            String[] filesToMark = filedir.list();
            // list() gives null when the data location is missing or is not a directory; then no
            // reference is removed.
            if( filesToMark != null )
            {
                for( int i = 0; i < filesToMark.length; i++ )
                {
                    // but do not handle dot dirs or files
                    if( !filesToMark[ i ].startsWith( "." ) )
                    {
                        // The key joins study and file name with "/", e.g. "1.2.3" and "img1" give
                        // "1.2.3/img1". The store name is "commit_dev_" followed by the configured
                        // ExternalStore value.
                        ReferenceCounter.removeReference( "OBJECTFILE", in_study + "/" + filesToMark[ i ], "commit_dev_" + IMEnv.getConfigProperty( IMEnv.ARCHIVE_CONF, "ExternalStore" ) );
                    }
                }
            }
        }
        else
        {
            // really delete
            Vector<String> keepSeries = null;
            // "!report" is the only entry passed as series to keep; without keep report the list
            // stays null.
            if( "true".equals( m_prop.getProperty( PROP_KEEPREPORT ) ) )
            {
                keepSeries = new Vector<String>();
                keepSeries.add( "!report" );
            }
            StudyToolbox.deleteStudies( new String[] { in_study }, m_user, false, keepSeries, false );
        }
    }
    
    public String getFID()
    {
        return FID;
    }

    // -------------------------------------------------------------------------
    
    private static final String PROP_MARKONLY       = "MarkOnly";
    private static final String PROP_KEEPREPORT     = "KeepReport";

    static private final String FID = "ADEL";

    static private final String EXTENSION = "del";
    
    static private final String NAME = "Purge";
}
