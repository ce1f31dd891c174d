package mellevex.actions;

import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomToolbox;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.StringTokenizer;

public class DcEdit
    extends DcAction
{
    public DcEdit()
    {
        // the constructor does nothing - the only work done here is to
        // implicitly call the constructor of DcAction.
    }
    
    // -------------------------------------------------------------------------

    /**
     * Displays the form for the coercion text.
     * The submission of the form is done by a submit button of
     * the HTML document that originally called this servlet.
     */
    public String createParamInput( IMSession in_session )
    {
        // the only parameter is the coercion text
        StringBuffer rtn = new StringBuffer();
        
        rtn.append( "</TR><TR><TD colspan=2>" );
        // The mapping form is bound to "operForm" and given the coercion file name of this action.
        rtn.append( DicomToolbox.getMappingForm( in_session, getName(), "operForm", false, true, getCoercionFileName() ) );
        rtn.append( "</TD></TR>" );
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
        // get the coercion text
        String[] content = in_params.get( "content" );

        if( content == null )
        {
            Helper.DEBUG( "processParamInput", "content == null" );
        }
        else
        {
            Helper.DEBUG( "processParamInput", "content.length = " + content.length );
            if( content.length >= 1 )
            {
                Helper.DEBUG( "processParamInput", "content[ 0 ] = " + content[ 0 ] );
            }
        }
        
        // Each non-null line gets a trailing newline and the whole file is overwritten; a missing
        // or empty array keeps the previous file.
        if( content != null && content.length >= 1 )
        {
            StringBuffer sb = new StringBuffer();
            
            for( int i = 0; i < content.length; i++ )
            {
                if( content[ i ] != null )
                {
                    sb.append( content[ i ] + "\n" );
                }
            }             
            Helper.writeTextFile( getCoercionFileName(), sb.toString() );

            // check the syntax of the coercion text
            {
                // The result is ignored, so text with bad syntax is still stored.
                DicomToolbox.isSyntaxOK( getCoercionFileName(), in_session );
            }        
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
     * Running this action requires the "E" right.
     */
    public String getReqRights()
    {
        return "E";
    }

    public void runActions( IMSession in_session, String in_studies )
        throws IOException, SQLException
    {
        // run action on all studies
        Helper.DEBUG( "Edit Action", "Running with file: " + getCoercionFileName() );
        
        // Studies are separated by newlines; StringTokenizer skips empty lines.
        StringTokenizer stok = new StringTokenizer( in_studies, "\n" ); 
        while( stok.hasMoreTokens() )
        {
            // the studies are only iterated, no edit is performed here
            stok.nextToken();
        }
    }
    
    public String getFID()
    {
        return FID;
    }

    // -------------------------------------------------------------------------
    
    static private final String FID = "AEDI";
    
    static private final String EXTENSION = "edit";
    static private final String NAME = "Edit";

    // -------------------------------------------------------------------------

    private String getCoercionFileName()
    {
        // The coercion text is stored next to the study file with ".coercion" appended to its
        // name.
        return getStudyFileName() + ".coercion"; 
    }

    
}
