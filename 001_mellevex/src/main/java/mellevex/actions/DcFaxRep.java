/*
 * Runs a "Fax Report" action that sends a study's report, and optionally its images, to a fax
 * number by calling the printrep.sh script. createParamInput builds the settings form, and
 * getSubmitForm supplies a doSubmit script that checks it in the browser. processParamInput copies
 * the submitted values into m_prop. runAction1 reads those values back and works out the number to
 * dial: a typed number is used first, then a study-table field, then a field of the scheduler's
 * referrer table. All settings are kept in m_prop under the PROP_* keys, and m_user and m_list
 * come from DcAction for logging.
 */
package mellevex.actions;

import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fax report action: the phone number can be entered or taken from a field.
 */
public class DcFaxRep
    extends DcAction
{
    public DcFaxRep()
    {
        // the constructor does nothing - the only work done here is to
        // implicitly call the constructor of DcAction.
    }
    
    // -------------------------------------------------------------------------

    public String  getSubmitForm()
    {
        // The generated doSubmit blocks submission only when the action is enabled and both the
        // typed number and the study field choice are blank; in every other case it submits the
        // first form on the page.
        String rtn = "function doSubmit() {form = document.forms[0];if( form.elements[ \"cEnabled\" ].checked && form.elements[ \"cPhone\" ].value=='' && form.elements[ \"cTelField\" ].value==''";

        // check referrer id and field too if a scheduler license is present
        if( TabBean.hasSchedulerLicense() )
        {
            // With a scheduler license an extra condition is ANDed in, so a chosen referrer
            // together with a referrer field also counts as a fax source. Only when either of
            // those is blank does the alert fire.
            rtn += " && ( form.elements[ \"cReferrer\" ].value=='' || form.elements[ \"cRefField\" ].value=='' ) ";
        }
        
        // The leading ")" closes the if condition that was opened in the first string; the alert
        // branch and the else branch then finish the doSubmit function body.
        rtn += ") { alert( \"The Fax Number field cannot be empty.\" ); "; 
        rtn += "} else { form.submit(); }}"; 
        return rtn;
    }
    
    /**
     * Create Form:
     * field RPPH is offered first as phone number field
     */
    public String createParamInput( IMSession in_session )
    {
        // Each setting that is missing in m_prop becomes "", so the equals tests and htmlEncode
        // calls below never receive null.
        String imgsize = m_prop.getProperty( PROP_IMGSIZE );
        
        if( imgsize == null )
        {
            imgsize = "";
        }
        String phone = m_prop.getProperty( PROP_PHONE );
        if( phone == null )
        {
            phone = "";
        }
        String telField = m_prop.getProperty( PROP_TELFIELD );
        if( telField == null )
        {
            telField = "";
        }
        String referrer = m_prop.getProperty( PROP_REFERRER );
        if( referrer == null )
        {
            referrer = "";
        }
        String refField = m_prop.getProperty( PROP_REFFIELD );
        if( refField == null )
        {
            refField = "";
        }
        
        String rtn = "";
        // The box is checked unless IMGSIZE is "None". processParamInput stores "None" only for an
        // unchecked box, so a new configuration with no IMGSIZE shows it checked.
        rtn = "</TR><TR class=BgShadow><TD align=right>Fax images:</TD><TD><INPUT type=checkbox name=cPrint value=yes"+( imgsize.equals( "None" ) ? "" : " checked" )+">"+"</TD>\n";
        rtn = rtn + "</TR><TR class=BgShadow><TD align=right>Fax Number:</TD><TD><INPUT type=text name=cPhone size=16 value=\""+Helper.htmlEncode( phone, false )+"\"></TD></TR>";
        // add list of fields:
        rtn = rtn + "<TR class=BgShadow><TD></TD><TD>" + "&nbsp;Study field " + "<SELECT name=cTelField>";
        // The same field manager is reused for the study-table list and, later, for the
        // referrer-table list.
        IMBaseFieldManager m = IMBaseFieldManager.DEFAULTFIELDMANAGER;
        String studyTable = IMEnvBase.getEnv( "STUDYTBL" );

        // preselected phone number fields
        rtn = rtn + "<OPTION value=\""+"\""+( "".equals( telField ) ? " SELECTED " : "" )+"> ---"; 
        // RPPH is listed once, on its own above the OPTGROUP, and is skipped in the sorted list
        // below, so it always comes first and never appears twice.
        Set rppField = new HashSet();
        rppField.add("RPPH");
        String[] fields = (String[]) rppField.toArray( new String[ 0 ] );
        for( int i = 0; i < fields.length; i++ )
        {
            String fieldname = Helper.htmlEncode( m.getHeaderName( fields[ i ] ), false);
            rtn = rtn + "<OPTION value=\""+fields[ i ]+"\""+( fields[ i ].equals( telField ) ? " SELECTED " : "" )+">"+fieldname;
        }
        rtn = rtn + "<OPTGROUP>";

        // All study-table fields are sorted by their UI name, so the drop-down order follows the
        // displayed headers rather than the field ids.
        fields = m.getFields( studyTable ).toArray( new String[ 0 ] );
        fields = m.sortFieldsByUiName( fields );
        for( int i = 0; i < fields.length; i++ )
        {
        	// rppField will only be used in pre selection list
        	if( !rppField.contains(fields[i]) )
        	{
        		String fieldname = Helper.htmlEncode( m.getHeaderName( fields[ i ] ), false);
        		rtn = rtn + "<OPTION value=\""+fields[ i ]+"\""+( fields[ i ].equals( telField ) ? " SELECTED " : "" )+">"+fieldname;
        	}
        }
        
        rtn = rtn + "</OPTGROUP></SELECT></TD>\n";            
   
        //Referrer from Scheduler, if license is activated
        if( TabBean.hasSchedulerLicense() )
        {
            // This section is built only with a scheduler license: a hidden referrer id, a popup
            // picker, the referrer's display name and a drop-down for choosing the referrer-table
            // field that holds the number.
            String table = IMEnvBase.getEnv( "SCHEDULERREFERRERTBL" );
            String cIDField = "0XID";
            String cDispField = "";
            // Each display field is added as a repeated cDispField parameter. "&amp;" is used
            // because the URL ends up inside an HTML attribute.
            cDispField += "&amp;cDispField=" + "0XNA";
            cDispField += "&amp;cDispField=" + "0XPI";
            cDispField += "&amp;cDispField=" + "0XCP";
            cDispField += "&amp;cDispField=" + "0XOA";
            cDispField += "&amp;cDispField=" + "0XCI";
            cDispField += "&amp;cDispField=" + "0XST";
            cDispField += "&amp;cDispField=" + "0XOP";
            cDispField += "&amp;cDispField=" + "0XOF";
            cDispField += "&amp;cDispField=" + "0XF2";
            
            rtn += "</TR><TR class=BgShadow><TD></TD><TD>" + "&nbsp;Referring Physician ";
            
            rtn += "<INPUT type=hidden name=cReferrer value=\"" + Helper.htmlEncode( referrer, false )+"\">";
            rtn += "<script language=\"JavaScript\" src=\"/cases/js/imPopup.js\"></script>";
            rtn += "<script language=\"JavaScript\" src=\"/cases/js/LayoutScripts.js\"></script>";
            // The link opens valueSelectorPopupTable.jsp for the referrer table in a 1200 by 800
            // window named Value_selector, keyed by the 0XID column.
            String jsHref = "void IMpopup(" + "'/scheduler/valueSelectorPopupTable.jsp?" + "cTable=" + table + "&amp;cIDField=" + cIDField + "&amp;cInputID=" + "xxx" + cDispField + "'" + ", " + "'Value_selector'" + ", " + "1200" + ", " + "800" + ")";
            
            String bdFilter = "dotdotButton";
            int targetX = 24;
            int targetY = 24;
            String alt = "Select From Table";
            rtn += JSHelper.getJsButtonLink( in_session, jsHref, bdFilter, targetX, targetY, alt );
    
            rtn += "<Script language=javascript>";
            // applySelectedValue writes the chosen id into the hidden cReferrer input and puts the
            // display values into the refname span, so the form submits the id while showing the
            // name.
            rtn += "function applySelectedValue(inputID, inputVal, dispValues) {document.forms[0].elements[ \"cReferrer\" ].value=inputVal; document.getElementById( \"refname\" ).innerHTML=dispValues; }";
            rtn += "</script>";
            String referrername = "";
            // The stored referrer's name is read from the database only when a referrer id is set.
            // If the row is missing or an SQLException is logged, the name stays "".
            if( !"".equals( referrer ) )
            {
                try
                {
                    String sql = "select * from " + IMEnvBase.getEnv( "SCHEDULERREFERRERTBL" ) + " where REFERRERID=?";
                    PreparedStatement stmt = IMEnv.getDB().prepareStatement( sql );
                    stmt.setString( 1, referrer );
                    ResultSet rs = stmt.executeQuery();
                    if( rs.next() )
                    {
                        referrername = rs.getString("REFERRERNAME");
                    }
                    stmt.close();
                }
                catch ( SQLException e )
                {
                    Helper.ERRORLOG( "Fax Rep config exception:" + Helper.throwable2String(e) );
                }
            }
            // The name is rendered through the "PN" type's displayText, so an empty name produces
            // whatever that type shows for "".
            rtn += "&nbsp;<span id=\"refname\">" + IMType.getTypeFor( "PN" ).displayText(referrername) + "</span>";

            rtn += "&nbsp;<SELECT name=cRefField>";
            rtn = rtn + "<OPTION value=\"" + "\"" + ( "".equals(refField) ? " SELECTED " : "" ) + "> ---";
            // Unlike the study list, the referrer field list has no preselected entry; only the "
            // ---" option comes before the sorted fields.
            fields = m.getFields(table).toArray( new String[ 0 ] );
            fields = m.sortFieldsByUiName( fields );
            for ( int i=0; i < fields.length; i++ )
            {
                String fieldname = Helper.htmlEncode(m.getHeaderName(fields[ i ]), false);
                rtn = rtn + "<OPTION value=\"" + fields[ i ] + "\"" + ( fields[ i ].equals( refField ) ? " SELECTED " : "" ) + ">" + fieldname;
            }
            rtn = rtn + "</SELECT>";
            rtn = rtn + "</TD>";
        }
        
        return rtn;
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
        // images are not faxed if the checkbox is not set
        String[] value = in_params.get("cPrint");
        // A checkbox that is not ticked is left out of the submission, so a missing or empty
        // cPrint is read as "faxes without images" and stores "None".
        if (value == null || value.length == 0 || value[0] == null || "".equals(value[0]) )
        {
            m_prop.setProperty(PROP_IMGSIZE, "None");
        }
       
        
        // get phone from supplied value (first value is used)
        value = in_params.get( "cPhone" );
        // A missing parameter leaves the stored value as it was. A submitted empty text field
        // sends "", which overwrites the value and clears the fixed number.
        if( value != null && value.length > 0 && value[ 0 ] != null )
        {
            m_prop.setProperty( PROP_PHONE, value[ 0 ] );
        }
           
        // get telField from list of fields (first value is used)
        value = in_params.get( "cTelField" );
        if( value != null && value.length > 0 && value[ 0 ] != null )
        {
            m_prop.setProperty( PROP_TELFIELD, value[ 0 ] );
        }
           
        // get referrer just like telField
        value = in_params.get( "cReferrer" );
        if( value != null && value.length > 0 && value[ 0 ] != null )
        {
            m_prop.setProperty( PROP_REFERRER, value[ 0 ] );
        }
           
        // get refField just like telField
        value = in_params.get( "cRefField" );
        if( value != null && value.length > 0 && value[ 0 ] != null )
        {
            m_prop.setProperty( PROP_REFFIELD, value[ 0 ] );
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

    // -------------------------------------------------------------------------

    public void runAction1( IMSession session, String in_study )
                       throws IOException
    {
        // Without this license the action writes a notice to the session output and returns before
        // any lookup or command is run.
        if( !TabBean.hasLicense( 4096 ) )
        {
            session.out.println( "No license for fax action....<BR>" );
            return;
        }
        
        
        // run action for current study
        String imgsize = m_prop.getProperty( PROP_IMGSIZE );
        String phone = m_prop.getProperty( PROP_PHONE );
        if( phone == null )
        {   phone = ""; }
        String telField = m_prop.getProperty( PROP_TELFIELD );
        if( telField == null )
        {   telField = ""; }
        String referrer = m_prop.getProperty( PROP_REFERRER );
        if( referrer == null )
        {   referrer = ""; }
        String refField = m_prop.getProperty( PROP_REFFIELD );
        if( refField == null )
        {   refField = ""; }

        // The study field is consulted only when no fixed number is stored. For example, with
        // phone "123" and telField "RPPH" the fixed "123" is dialled and the table is never read.
        if( "".equals( phone ) && !("".equals( telField )) )
        {   
            //telphone number exists in study table, retrieve
            String dbName = IMBaseFieldManager.staticGetDbName( telField );
            
            // A null column name means the field id is unknown. This is logged and control falls
            // through to the referrer lookup with phone still "".
            if( dbName != null )
            {
                PreparedStatement stmt = null;
                try
                {
                    String query = "select * from "+IMEnvBase.getEnv( "STUDYTBL" )+" where STYIUID=?";
                    Helper.DEBUG( "faxfield query:"+query+" ("+in_study+")" );
                    stmt = IMEnv.getDB().prepareStatement( query );
                    stmt.setString( 1, in_study );
                    ResultSet rs = stmt.executeQuery();
                    if( rs.next() )
                    {
                        // The study row is matched on STYIUID, and the value is read from the
                        // column that was mapped from telField.
                        String testphone = rs.getString( dbName );
                        // An empty value leaves the number empty, so the referrer lookup is
                        // tried next.
                        if( testphone == null || "".equals( testphone ) )
                        {   
                            Helper.ERRORLOG( "No phone number found in field:"+telField+" for study:"+in_study+
                                            " for Fax action for "+m_user + "'s \"" +m_list+"\" " );
                        }
                        else
                        {
                            phone = testphone;
                        }
                    }
                    else
                    {
                        // A study that is missing from the table ends the action. An empty phone
                        // value, by contrast, only falls through to the referrer lookup.
                        Helper.ERRORLOG( "faxfield study not found:"+in_study );
                        stmt.close();
                        return;
                    }
                    stmt.close();
                }
                catch( SQLException e )
                {
                    Helper.ERRORLOG( "faxfield SQL exception for Fax action for "+m_user + "'s \"" +m_list+"\", Exception is:" +
                                     Helper.throwable2String( e ) );
                    Helper.closeStatement( stmt );
                    // On an SQL error the statement is closed through Helper.closeStatement and
                    // the action stops without trying the referrer.
                    return;
                }
            }
            else
            {
                Helper.ERRORLOG( "Incorrect colid (database name not found):"+telField+" for Fax action for "+m_user + "'s \"" +m_list+"\" " );
            }
        }
        
        // The referrer table is the last source. It is used only with a scheduler license, when no
        // number has been found yet, and when both a referrer id and a referrer field are set.
        if( TabBean.hasSchedulerLicense() &&  "".equals( phone ) && !("".equals( referrer )) && !"".equals( refField ))
        {   //referrer exists in the referrer table
            String dbName = IMBaseFieldManager.staticGetDbName( refField );
            
            if( dbName != null )
            {
                PreparedStatement stmt = null;
                try
                {
                    String query = "select * from " + IMEnvBase.getEnv( "SCHEDULERREFERRERTBL" ) + " where REFERRERID=?";
                    Helper.DEBUG( "faxfield query(ref):" + query + " (" + referrer + ")" );
                    stmt = IMEnv.getDB().prepareStatement( query );
                    stmt.setString( 1, referrer );
                    ResultSet rs = stmt.executeQuery();
                    if( rs.next() )
                    {
                        String testphone = rs.getString( dbName );
                        // Unlike the study lookup, an empty value here ends the action at once,
                        // because no further source remains.
                        if( testphone == null || "".equals( testphone ) )
                        {   
                            Helper.ERRORLOG( "No phone number found in field:" + refField + " for referrer:" + referrer + " for Fax action for " + m_user + "'s \"" + m_list + "\" " );
                            stmt.close();
                            return;
                        }
                        else
                        {
                            phone = testphone;
                        }
                    }
                    else
                    {
                        Helper.ERRORLOG( "faxfield referrer not found:" + referrer );
                        stmt.close();
                        return;
                    }
                    stmt.close();
                }
                catch( SQLException e )
                {
                    Helper.ERRORLOG( "faxfield SQL exception (ref) for Fax action for "+m_user + "'s \"" +m_list+"\", Exception is:" +
                                     Helper.throwable2String( e ) );
                    Helper.closeStatement( stmt );
                    return;
                }
            }
            else
            {
                Helper.ERRORLOG( "Incorrect colid (referrer) (database name not found):"+refField+" for Fax action for "+m_user + "'s \"" +m_list+"\" " );
            }
        }
    
        // Example: with phone "", telField "" and no referrer, both lookups are skipped, this
        // error is logged and nothing is faxed.
        if( "".equals( phone ) )
        {
            Helper.ERRORLOG( "No Fax number for Fax action for "+m_user + "'s \"" +m_list+"\" - no real action was done" );
            return;
        }    

        // The command is built as: printrep.sh -f [-c cSize=<imgsize>] <study> -J <phone> -P fax.
        // IMGSIZE is null until the images box has been unchecked once, so then -c is left out;
        // with "None" the script receives "cSize=None".
        List command = new ArrayList();
        String[] envp = new String[2];
        
        command.add( IMEnvBase.getEnv( "CASES_HOME" ) + "/printrep.sh" );
        command.add ( "-f" );
        if( imgsize != null )
        {
            command.add( "-c" );

            // parameter style: "<selection>=<value>:<selection>=<value>"
            command.add( "cSize="+imgsize );
        }
        command.add( in_study );
        command.add( "-J" );
        command.add( phone );
        command.add( "-P" );
        command.add( "fax" );        

        // envp holds only two entries, HOME from the environment settings and LOG_USER set to the
        // list owner m_user.
        envp[ 0 ] = "HOME=" + IMEnvBase.getEnv( "HOME" );
        envp[ 1 ] = "LOG_USER=" + m_user;
        Helper.DEBUG( "runAction1: command is " + Helper.toString( command ) );
        Helper.runCommand( (String[]) command.toArray( new String[0] ), envp );
    }
    
    public String getFID()
    {
        return FID;
    }

    // -------------------------------------------------------------------------
    
    static private final String PROP_IMGSIZE = "IMGSIZE";
    /**
     * These keys name the settings in m_prop. createParamInput, processParamInput and runAction1
     * must all use the same keys for a setting to carry over.
     */
    static private final String PROP_PHONE   = "PHONE";
    static private final String PROP_TELFIELD = "TELFIELD";

    static private final String PROP_REFERRER = "REFERRER";
    static private final String PROP_REFFIELD = "REFFIELD";
    /**
     * This is the fixed identifier, file extension and display name returned by getFID,
     * getExtension and getName.
     */
    static private final String FID = "AFAX";
    
    static private final String EXTENSION = "fax";
    
    static private final String NAME = "Fax Report";
}
