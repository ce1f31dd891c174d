/*
 * Action that renders a checkbox for each table row, named by m_name, whose value comes from the
 * row's field and which is pre-checked when that value equals an entry in m_checked. When
 * m_skipEmpty is set and the value is missing, empty or the text "null", a spacer image script is
 * returned instead.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.StringTokenizer;

public class CheckboxAction extends Action {

    protected String m_name;
    protected String[] m_checked;
    protected boolean m_skipEmpty = false;

    public CheckboxAction(TableProperties props, String field, String name, String[] checked,
                          boolean skipNoImg) {
        super(props, field);
        m_skipEmpty = skipNoImg;
        m_name = name;
        // Checkbox cells use the contrast background instead of the default shadow class.
        m_bgColorClass = "BgContrast";
        m_checked = checked;
    }

    public CheckboxAction(TableProperties props, String field, String name, String[] checked) {
        this(props, field, name, checked, false);
    }


    protected String getCheckbox(String name, String value, boolean checked)
        throws IOException
    {
        StringBuffer result = new StringBuffer(128);
        result.append("<INPUT TYPE=CHECKBOX NAME=\"" + name + "\"");
        if (value != null)
            result.append(" VALUE=\"" + Helper.htmlEncode(value) + "\"");
        if (checked)
            result.append(" CHECKED");
        result.append(">\n");
        return result.toString();
    }

    public String getContent( IMSession IMSession, Result rs, String cellID ) throws IOException {
        String v = null;

        if ( m_field != null ) {
            // A field list separated by ';' is joined into one value with '/', e.g. "a;b" with
            // values 1 and 2 gives "1/2".
            if ( m_field.indexOf(";") < 0 ) {
                v = rs.getValue(m_field);
            } else {
                v = "";
                for ( StringTokenizer st = new StringTokenizer(m_field, ";"); st.hasMoreTokens(); ) {
                    v += rs.getValue(st.nextToken());
                    if( st.hasMoreTokens() )
                        v += "/";
                }
            }
        }

        boolean checked = false;
        if (v != null && m_checked != null) {
            for (int i=0; i<m_checked.length; i++) {
                if (v.equals(m_checked[i])) {
                    checked = true;
                    break;
                }
            }
        }

        // empty values get a spacer instead of a checkbox if m_skipEmpty is set
        if ((v != null) &&
                (v.length() != 0) && (! v.equals("null")) ||
            (m_skipEmpty == false))
        {
                return getCheckbox(m_name, v, checked);
        } else {
            // Wrapped in SCRIPT_HEAD and SCRIPT_TAIL so that an AJAX update sends it as a script;
            // with no cellID the function gets false instead of an id.
            return SCRIPT_HEAD +
                "getImage2node(" + ((cellID == null) ? "false" : "\"" + cellID + "\"") + ",\"spacer\", 19, 17);" +
                SCRIPT_TAIL;
        }
    }
}
