/*
 * Renders a top-cell button that toggles the cCollect request value. When the value is "true", the
 * icon gets a .p suffix, the label reads Don't Collect and clicking clears the value; otherwise
 * clicking sets it to true.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TopCell;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class CollectLogsTopCell extends TopCell {
    TableDescriptor m_descriptor;

    /** Creates a new instance of CollectLogsTopCell */
    public CollectLogsTopCell(TableDescriptor tableDescriptor) {
        super(tableDescriptor.getTableProperties(), null);
        m_descriptor = tableDescriptor;
    }

    public CollectLogsTopCell(TableDescriptor tableDescriptor, Properties subMenuButton) {
        super(tableDescriptor.getTableProperties(), subMenuButton);
        m_descriptor = tableDescriptor;
    }

    public void printContent(IMSession session) throws IOException, IMException {
        JspWriter out = session.out;
        boolean collect = "true".equals(session.imRequest.digUpVal("cCollect", ""));
        String netIcon = "/art/b/seeDeleted";
    	// The .p suffix switches the icon while collecting is on.
    	if (collect) netIcon += ".p"; 
        printSeparatorTD( session );
        // The link passes the opposite state: an empty value while collecting, which the next page
        // reads as off.
        out.println(JSHelper.getJsButtonLink(session, "redirPage_Exp('&cCollect=" + (collect ? "" : "true")+ "')", 
                netIcon, 0, 0, collect ? "Don't Collect" : "Collect from Dotcom"));
    }
}
