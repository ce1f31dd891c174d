package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * This macro just displays the (multiline) name of the institution as
 * specified in the institution descriptor file
 *
 * @see LayoutPart
 * @see LabelMacro
 */
public class InstitutionLabelMacro extends LabelMacro {

//************************************************************************************************


    /**
     * Constructor
     *
     * @param parent The parent <code>&lt;block&gt;</code>
     */
    public InstitutionLabelMacro( LayoutPart parent ) {
        super( parent );
    }

    public void checkProperties() throws IMException {
    }

//************************************************************************************************

    /**
     * Init the data for the macro (read out the needed info from the configuration XML doc)
     *
     * @throws mellevex.exception.IMException If anything is missing from the configuration
     */
    public void init() throws IMException {
    }

//************************************************************************************************

    /**
     * Returns the HTML source that will display the institution name, followed by the
     * session's "instname" variable if that is set
     *
     * @param level  The level in the layout hierarchy
     * @param prefix     The prefix for this part
     * @param datasource The datasource that is used when creating the output
     * @param format     Should certain elements be rendered in certain ways when creating
     *                   the output? @see LayoutPart
     */
    public String getHtml( String level, String prefix, LayoutDataSource datasource, String format ) {
        // The file is read on every call, so changes to it show up without a restart.
        String instName = Helper.readTextFile( IMEnvBase.getEnv( "CONF" ) + "/institution" );

        // Requires a datasource that has a session.
        Properties props = datasource.getSession().sessionVariables;
        String siteName = props.getProperty( "instname" );
        // File name and session "instname" are combined. For example, "Clinic" and "Site B" give
        // "Clinic\nSite B"; if either is missing or empty, the other is used alone.
        if ( siteName != null ) {
            if ( ( null == instName ) || ( "".equals( instName ) ) ) {
                instName = siteName;
            } else {
                instName += "\n" + siteName;
            }
        }

        // With no name at all, a space entity is returned so the cell is not empty.
        if ( ( null == instName ) || ( "".equals( instName ) ) ) {
            return "&nbsp";
        }
        return Helper.htmlEncode( instName, false, true );
    }
}
