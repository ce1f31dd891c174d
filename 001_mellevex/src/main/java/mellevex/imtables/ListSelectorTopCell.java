package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TitleTopCell;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

/**
 *  Generates the "drop down" list for selecting other lists table.bsp
 *
 */
public class ListSelectorTopCell extends TitleTopCell {
    private boolean m_isAdmin;
    private static final String MESSAGE = "Other Lists: ";


    /**
     *  Constructor for the ListSelectorTopCell object
     *
     *@param  td       TableDescriptor
     *@param  isAdmin  boolean if true assume user has write access
     */
    public ListSelectorTopCell(TableDescriptor td, boolean isAdmin) {
	super(td.getTableProperties(), MESSAGE);
	m_isAdmin = isAdmin;
    }


    /**
     *  Constructor for the ListSelectorTopCell object
     *
     *@param  td       TableDescriptor
     *@param  isAdmin  boolean if true assume user has write access
     *@param  p        Properties
     */
    public ListSelectorTopCell(TableDescriptor td, boolean isAdmin, Properties p) {
	super(td.getTableProperties(), MESSAGE, p);
	m_isAdmin = isAdmin;
    }


    /**
     *  Displays the contents of this cell.  Prints out a select
     *  box with the available list types
     *
     *@param  session                 IMSession
     *@exception  IOException         if writing to the page fails
     */
    public void printContent(IMSession session) throws IOException, IMException {
	if (!m_isAdmin)
	    return;

	JspWriter out = session.out;

	int selected = 0;
	try {
	    selected = Integer.parseInt(session.imRequest.getVal("cListType", "0"));
		    
	} catch (NumberFormatException ex) {
	}
		

	out.println("<NOBR>");

	super.printContent(session);

	out.println("<FONT size=4>");
	out.print("<SELECT name=\"listSelect\"");
	out.print("onChange='l=options[selectedIndex].value;");
	out.println("document.location.href=\"/cases/lists.jsp?cListType=\" + l;'>");
	for (int i = 0; i < GenericUserList.LIST_TYPE_GUI_NAMES.length; i++)
	    out.println("<OPTION value=\"" + i +  "\"" + (i == selected ? " selected" : "") + ">" + 
			GenericUserList.LIST_TYPE_GUI_NAMES[i]); 

	
	out.println("</SELECT>&nbsp; filters</font></NOBR>");

    }






}
