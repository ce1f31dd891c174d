/*
 * Lets a user choose in an HTML form whether study reports are printed with their images and on
 * which printer, and then prints each study's report by running $CASES_HOME/printrep.sh. The
 * choices are kept in the inherited properties m_prop as IMGSIZE and PRINTER. createParamInput
 * builds the form from those properties, processParamInput writes the submitted values back, and
 * runAction1 reads them again to build the command line. A new choice therefore only affects runs
 * that happen after processParamInput has stored it.
 */
package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Print report action: prints the report of each new study, with or without its images, on a
 * printer (the default printer if none is given) through $CASES_HOME/printrep.sh.
 */
public class DcPrintRep
    extends DcAction
{
    public DcPrintRep()
    {
        // the constructor does nothing - the only work done here is to
        // implicitly call the constructor of DcAction.
    }

    // -------------------------------------------------------------------------

    public String createParamInput( IMSession in_session )
    {
        // A missing IMGSIZE means images are printed; only the exact value "None" leaves the
        // checkbox unchecked.
        String imgsize = m_prop.getProperty( PROP_IMGSIZE );
        if( imgsize == null )
        {
            imgsize = "";
        }
        String printer = m_prop.getProperty( PROP_PRINTER );
        if( printer == null )
        {
            printer = "";
        }
        // The markup begins with </TR>, which closes the row the caller has open, and then adds
        // one row for each setting.
        String rtn = "</TR><TR class=BgShadow><TD align=right>Print images:</TD><TD><INPUT type=checkbox name=cPrint value=yes"
            + ( imgsize.equals( "None" ) ? "" : " checked" ) + "></TD>\n";
        // The stored printer name is HTML-encoded so that a quote in it can't end the value
        // attribute.
        rtn += "</TR><TR class=BgShadow><TD align=right>Printer:</TD><TD><INPUT type=text name=cPrinter size=16 value=\""
            + Helper.htmlEncode( printer, false ) + "\"></TD></TR>";
        return rtn;
    }

    public void processParamInput(
        Map<String, String[]> in_params, IMSession in_session )
    {
        // images are not printed if the checkbox is not set
        String[] value = in_params.get( "cPrint" );
        // A browser leaves an unchecked checkbox out of the parameters, so a missing, empty or
        // null value all count as no images.
        if( value == null || value.length == 0 || value[ 0 ] == null || "".equals( value[ 0 ] ) )
        {
            m_prop.setProperty( PROP_IMGSIZE, "None" );
        }
        else
        {
            // Removing IMGSIZE instead of storing a value makes runAction1 leave out the -c option
            // entirely.
            m_prop.remove( PROP_IMGSIZE );
        }

        // printer (first value is used), empty for the default printer
        value = in_params.get( "cPrinter" );
        // A name made only of whitespace counts as blank: "  lp2 " is stored as "lp2", while "   "
        // removes PRINTER, so the report goes to the default printer.
        if( value != null && value.length > 0 && value[ 0 ] != null && !"".equals( value[ 0 ].trim() ) )
        {
            m_prop.setProperty( PROP_PRINTER, value[ 0 ].trim() );
        }
        else
        {
            m_prop.remove( PROP_PRINTER );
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

    // -------------------------------------------------------------------------

    public void runAction1( IMSession session, String in_study )
        throws IOException
    {
        String imgsize = m_prop.getProperty( PROP_IMGSIZE );
        String printer = m_prop.getProperty( PROP_PRINTER );

        // printrep.sh [-c cSize=<value>] <study> [-P <printer>]
        List<String> command = new ArrayList<String>();
        // The study always comes between the optional parts, for example printrep.sh -c cSize=None
        // 1.2.3 -P lp2.
        command.add( IMEnvBase.getEnv( "CASES_HOME" ) + "/printrep.sh" );
        if( imgsize != null )
        {
            command.add( "-c" );
            command.add( "cSize=" + imgsize );
        }
        command.add( in_study );
        if( printer != null )
        {
            command.add( "-P" );
            command.add( printer );
        }

        // The child process gets only these two environment variables.
        String[] envp = new String[] { "HOME=" + IMEnvBase.getEnv( "HOME" ), "LOG_USER=" + m_user };
        Helper.DEBUG( "runAction1: command is " + Helper.toString( command ) );
        RunCommandResult result = Helper.runCommandEx( command.toArray( new String[ 0 ] ), envp );
        // On a non-zero exit code the whole result is logged with the user and list, and the
        // session output reports the failure; the method itself still returns normally.
        if( result.getExitCode() != 0 )
        {
            Helper.ERRORLOG( "Print report of " + in_study + " for " + m_user + "'s \"" + m_list + "\" failed: " + result );
            session.out.println( " - printing the report of " + in_study + " failed<BR>" );
        }
        else
        {
            session.out.println( " - report of " + in_study + " printed<BR>" );
        }
    }

    public String getFID()
    {
        return FID;
    }

    // -------------------------------------------------------------------------

    static private final String PROP_IMGSIZE = "IMGSIZE";
    static private final String PROP_PRINTER = "PRINTER";

    static private final String FID = "APRT";

    static private final String EXTENSION = "print";

    static private final String NAME = "Print Report";
}
