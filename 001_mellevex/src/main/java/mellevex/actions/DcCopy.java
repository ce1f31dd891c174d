package mellevex.actions;

import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomToolbox;
import mellevex.jsputil.FolderToolbox;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class DcCopy
    extends DcAction
{
    public DcCopy()
    {
        // the constructor does nothing - the only work done here is to
        // implicitly call the constructor of DcAction.
    }
    
    // -------------------------------------------------------------------------

    /**
     * Makes a form to ask for the target folder and a sample input for the
     * Coercion Text. The submission of the form is done by a submit button of
     * the HTML document that originally called this servlet.
     */
    public String createParamInput( IMSession in_session )
    {
        // for the parameters, we produce code like this:
        //
        // Checkbox shortcut yes/no
        // Combo Box listing the user's folders
        
        StringBuffer rtn = new StringBuffer();
        
        String target = m_prop.getProperty( PROP_TARGETFOLDER );
        String shortcut = m_prop.getProperty( PROP_SHORTCUT );
        
        rtn.append( "</TR><TR class=BgShadow><TD align=right>Shortcut:</TD><TD><INPUT type=\"checkbox\" name=\"cShortcut\" value=\"true\" " );
        try
        {
            if( !IMAdminToolbox.hasRightForUser( m_user, "CA" ) )
            {
                // the user cannot change the shortcut - if he's not allowed to
                // do the copy "physically", he can't make it shortcut-ed either
                rtn.append( " disabled checked " );
            }
            else
            {
                // Null, empty and "Worklist" all mean the worklist, as in processParamInput and
                // runActions.
                if( target == null || "Worklist".equals( target ) || "".equals( target ) )
                {
                    // we don't let the user do worklist shortcuts.
                    rtn.append( " disabled checked " );
                }
                else
                {
                    if( "true".equals( shortcut ) )
                    {
                        rtn.append( " checked " );
                    }
                }
            }
        }
        catch( SQLException e )
        {
            Helper.DEBUG( "Copy Action", "User rights couldn't be detected: " + Helper.toString( e ) );
        }
        rtn.append( ">\n" );
        rtn.append( "</TD></TR><TR class=BgShadow>" );
        rtn.append( "<TD align=right>Target:</TD><TD>" );
        rtn.append( "<SELECT name=\"cTargetFolder\"" );
        try
        {
            // The script disables and checks the box whenever Worklist is picked, matching the
            // server-side rule.
            if( IMAdminToolbox.hasRightForUser( m_user, "CA" ) )
            {
                // copy onChange function only if a shortcut can be done
                rtn.append( " onChange=\"if( options[selectedIndex].value != 'Worklist' ) {document.forms.operForm.cShortcut.disabled=false;} else {document.forms.operForm.cShortcut.disabled=true;document.forms.operForm.cShortcut.checked=true;}\"" );
            }
        }
        catch( SQLException e )
        {
            Helper.DEBUG( "Copy Action", "User rights couldn't be detected: " + Helper.toString( e ) );
        }

        // Closes the SELECT start tag whether or not the onChange handler was added.
        rtn.append( ">" );
        rtn.append( "<OPTION VALUE=\"Worklist\"" );
        if( target == null || "Worklist".equals( target ) || "".equals( target ) )
        {
            rtn.append( " selected " );
        }
        rtn.append( ">Worklist" );
        
        List folders = FolderToolbox.getFolders( m_user );
        for( int i = 0; i < folders.size(); i++ )
        {
            String folder = (String) folders.get( i );
            if( folder != null )
            {
                // Folder names are HTML-encoded for both value and label. The selected entry is
                // matched against the raw stored name, and null entries are skipped.
                rtn.append( "<OPTION VALUE=\"" + Helper.htmlEncode( folder, false ) + "\"" );
                if( folder.equals( target ) )
                {
                    rtn.append( " selected " );
                }
                rtn.append( ">" + Helper.htmlEncode( folder, false ) );
            }
        }
        rtn.append( "</TD></TR><TR><TD colspan=2>" );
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
        // get target folder (only one value allowed)
        String[] targetFolder = in_params.get( "cTargetFolder" );

        // Only exactly one non-empty value is kept. Anything else removes the target, and every
        // later check reads a missing target as the worklist.
        if( targetFolder != null && targetFolder.length == 1
            && targetFolder[ 0 ] != null && !"".equals( targetFolder[ 0 ] ) )
        {
            m_prop.setProperty( PROP_TARGETFOLDER, targetFolder[ 0 ] );
        }
        else
        {
            m_prop.remove( PROP_TARGETFOLDER );
        }
        
        // get shortcut (only one value allowed)
        String target = m_prop.getProperty( PROP_TARGETFOLDER );
        // Only a real folder reads the checkbox. For Worklist, null or empty, the shortcut is
        // forced to "true", so runActions never needs the CA right for a worklist copy.
        if( target != null && !"Worklist".equals( target ) && !"".equals( target ) )
        {
            String[] shortcut = in_params.get( "cShortcut" );
    
            // An unchecked box is absent from the request, so the property is removed and
            // runActions treats that as a physical copy.
            if( shortcut != null && shortcut.length == 1 && shortcut[ 0 ] != null )
            {
                m_prop.setProperty( PROP_SHORTCUT, shortcut[ 0 ] );
            }
            else
            {
                m_prop.remove( PROP_SHORTCUT );
            }
        }
        else
        {
            // shortcut should be disabled, which is done via always setting it to 'true'
            m_prop.setProperty( PROP_SHORTCUT, "true" );
        }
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
        
        // Each non-null submitted line gets a trailing newline and the file is overwritten, e.g.
        // {"a", null, "b"} gives "a\nb\n". A missing or empty array leaves the previous file
        // untouched.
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
                // The result is not used; the text is already saved whether or not its syntax is
                // valid.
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

    public void runActions( IMSession session, String in_studies )
        throws IOException, SQLException
    {
        // run action on all studies
        Helper.DEBUG( "Copy Action", "Running with file: " + getCoercionFileName() );
        
        // shortcut instead of a physical copy?
        boolean shortcut = "true".equals( m_prop.getProperty( PROP_SHORTCUT ) );
        
        // This rights check runs before the worklist override further down, which is why
        // processParamInput stores "true" for a worklist target. A stored physical copy without
        // the CA right stops the whole batch here, not just one study.
        if( !shortcut && !IMAdminToolbox.hasRightForUser( m_user, "CA" ) )
        {
            // a physical copy is only allowed for the case admin - abort.
            Helper.DEBUG( "Copy Action", "User " + m_user + " has no Copy or Admin right, no copying performed!" );
            return;
        }
        
        // Studies arrive one per line. StringTokenizer skips empty tokens, so blank lines produce
        // no call.
        StringTokenizer stok = new StringTokenizer( in_studies, "\n" ); 
        while( stok.hasMoreTokens() )
        {
            String study = stok.nextToken();

            // copy to folder
            String folder = m_prop.getProperty( PROP_TARGETFOLDER );
            // if copying to no specific folder, use only ShortCuts
            if( "".equals( folder ) || "Worklist".equals( folder ) )
            {
                folder = null;
            }
            
            if( folder == null )
            {
                // Once set, the flag stays true for the remaining studies; the target is the same
                // for all of them.
                shortcut = true;
            }

            try
            {
                // The fourth argument is true only for a physical copy into a named folder; a null
                // folder always goes in as a shortcut.
                FolderToolbox.addToFolder( session, folder, study, !shortcut, getCoercionFileName() );
            }
            catch( RuntimeException e )
            {
                // A RuntimeException skips only this study. IOException and SQLException end the
                // loop and reach the caller.
                Helper.DEBUG( "Copy Action", "Action failed for " + study + ": " + e.getMessage() );
            }
        }
    }
    
    public String getFID()
    {
        return FID;
    }

    // -------------------------------------------------------------------------
    
    static private final String PROP_TARGETFOLDER   = "TARGETFOLDER";
    static private final String PROP_SHORTCUT       = "SHORTCUT";

    static private final String FID = "ACPY";
    
    static private final String EXTENSION = "copy";
    static private final String NAME = "Copy";

    // -------------------------------------------------------------------------

    private String getCoercionFileName()
    {
        // Coercion text is kept beside the study file, with ".coercion" appended to its name.
        return getStudyFileName() + ".coercion"; 
    }

    
}
