package mellevex.actions;

import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Notifies the user of the studies that newly entered the list: each one is noted in
 * ${USERS_DATA}/${USER}/notifications as a line "time list study". Needs the notify license.
 */
public class DcNotify
    extends DcAction
{
    public DcNotify()
    {
        // the constructor does nothing - the only work done here is to
        // implicitly call the constructor of DcAction.
    }

    public void runActions( IMSession session, String in_studies )
        throws Exception
    {
        // Without this license the action only prints a message to the session output and returns.
        if( !TabBean.hasLicense( 128 ) )
        {
            session.out.println( "No license for notify action....<BR>" );
            return;
        }
        super.runActions( session, in_studies );
    }

    public void runAction1( IMSession session, String in_study )
        throws Exception
    {
        super.runAction1( session, in_study );
        String fileName = IMEnvBase.getEnv( "USERS_DATA" ) + "/" + m_user + "/" + NOTIFICATIONS;
        FileWriter out = null;
        try
        {
            out = new FileWriter( fileName, true );
            out.write( Helper.getTimeDate() + "\t" + m_list + "\t" + in_study + "\n" );
        }
        catch( IOException e )
        {
            Helper.ERRORLOG( "Notify Action", "Cannot write " + fileName + ": " + e );
        }
        finally
        {
            if( out != null )
            {
                out.close();
            }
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

    public String getFID()
    {
        return FID;
    }

    // -------------------------------------------------------------------------

    static private final String NOTIFICATIONS = "notifications";

    static private final String FID = "ANOT";

    static private final String EXTENSION = "notify";

    static private final String NAME = "Notify";
}
