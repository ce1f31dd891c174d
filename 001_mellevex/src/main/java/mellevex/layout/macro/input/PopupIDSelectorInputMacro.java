package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * Foreign-ID input that shows the chosen ID's text and opens the list page of the listed table
 * (or the "popup" property's page) in a window to choose another; the choice is written into the
 * hidden input qe_&lt;form input name&gt;, whose name the page gets as cSelectFor.
 */
public class PopupIDSelectorInputMacro extends ForeignIDInputMacro
{
    public static final String POPUP = "popup";

    public PopupIDSelectorInputMacro(LayoutPart parent)
    {
        super(parent);
    }

    /**
     * A popup selector with the given properties, checked at once.
     */
    public PopupIDSelectorInputMacro(LayoutPart parent, Properties props) throws IMException
    {
        super(parent);
        properties.putAll(props);
        checkProperties();
    }

    private String getPopupPage(DBLayoutDataSource ds)
    {
        String page = getProperty(POPUP);
        if (page == null)
        {
            LayoutDescriptor ld = LayoutDescriptor.getLD4Table(createBaseDataSource(ds.getSession()).getMainTable());
            page = ld == null ? null : ld.m_lpages.get(0);
        }
        return page;
    }

    public String getHtml(String indent, String mode, LayoutDataSource ds1, String renderStuff)
    {
        if (!(ds1 instanceof DBLayoutDataSource))
        {
            throw new RuntimeException(getClass().getName() + " should be used with a DBLayoutDataSource.");
        }
        DBLayoutDataSource ds = (DBLayoutDataSource) ds1;
        String value = getValue(ds);
        String text = Helper.htmlEncode(getDisplayText(value, getChoices(ds)));
        String page = getPopupPage(ds);
        if (!mode.equals("editonly") || !ds.isEditable(m_field) || page == null)
        {
            return text;
        }
        String id = ds.getFormInputName(m_field);
        String url = page + "?cSelectFor=" + Helper.URLEncode("qe_" + id);
        return indent + "<input type=hidden name=\"qe_" + id + "\" id=\"qe_" + id + "\" value=\"" + Helper.htmlEncode(value == null ? "" : value) + "\">"
            + text + "&nbsp;<A HREF=\"#\" onclick=\"window.open('" + url + "', 'PopUpSelect', 'resizable=yes,scrollbars=yes,width=800,height=600'); return false;\">...</A>\n";
    }

    public String getFocusID(DBLayoutDataSource ds)
    {
        return null;
    }
}
