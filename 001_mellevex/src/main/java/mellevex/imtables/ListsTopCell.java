package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TopCell;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

/**
 *  Displays the list box listing  a user's lists + section to edit items.
 *  Which items to edit depends on which list is being worked on and which
 *  type of objects this list contain.
 */
public class ListsTopCell extends TopCell {
    public static final String DEFAULT = "default";
    public static final String UNNAMED = " --- Unnamed --- ";

    boolean m_isAdmin;
    String m_user;
    TableDescriptor m_descriptor;
    boolean m_readOnly;
    int m_listType;


    /**
     *  Sets the DefaultProps attribute of the ListsTopCell object
     */
    protected void setDefaultProps() {
	setDefaultProp("width", "30%");
	setDefaultProp("align", "left");
	super.setDefaultProps();
    }


    /**
     *  Constructor for the ListsTopCell object
     *
     *@param  listType    type of the lists
     *@param  descriptor  TableDescriptor
     *@param  user        user name
     *@param  isAdmin     is false unless user has Rights 'I'
     */
    public ListsTopCell(int listType, TableDescriptor descriptor, String user, boolean isAdmin) {
	this(listType, descriptor, user, isAdmin, false, null);
    }


    /**
     *  Constructor for the ListsTopCell object
     *
     *@param  listType    type of the lists
     *@param  descriptor  TableDescriptor
     *@param  user        user name
     *@param  isAdmin     is false unless user has Rights 'I'
     *@param  readOnly    if true put in read only mode
     */
    public ListsTopCell(int listType, TableDescriptor descriptor, String user, boolean isAdmin, boolean readOnly) {
	this(listType, descriptor, user, isAdmin, readOnly, null);
    }


    /**
     *  Constructor for the ListsTopCell object
     *
     *@param  listType    type of the lists
     *@param  descriptor  TableDescriptor
     *@param  user        user name
     *@param  isAdmin     is false unless user has Rights 'I'
     *@param  readOnly    if true put in read only mode
     *@param  props       properties for the cell
     */
    public ListsTopCell(int listType, TableDescriptor descriptor, String user, boolean isAdmin, boolean readOnly, Properties props) {
	super(descriptor.getTableProperties(), props);

	m_descriptor = descriptor;
	m_user = user;
	m_isAdmin = isAdmin;
	m_readOnly = readOnly;
	m_listType = listType;		
    }


    /**
     *  Renders the table
     *
     *@param  session                 IMSession,
     *      req must have the RequestWrapper method getListDescriptor implemented
     *@exception  IOException         if writing to the page fails
     *@exception  IMException         on application errors
     *@see  mellevex.imsession.IMSession
     */
    public void printContent(IMSession session) throws IOException, IMException {
	JspWriter out = session.out;
	ListDescriptor desc = session.imRequest.getListDescriptor();
	//display site for other scope
	String site = session.regID;

	String listName;
	if (desc.isStateCustom() || desc.isStateNewCompound())
	    listName = UNNAMED;
	else if (desc.isStateFolder()) {
	    listName = Helper.htmlEncode("<" + desc.getListName() + ">");
	    site = desc.getListOwner();
	}
	else if (!desc.isStateSaved())
	    listName = DEFAULT;
	else {
	    listName = desc.getListName();
	    site = desc.getListOwner();
	}

	if (m_readOnly) {
            out.println("<NOBR><FONT size=4>");
			//list of lists + user, read only mode
			out.println("<B>&nbsp; "
                    + site + ": ");

			out.print((listName.startsWith("&lt;") ? listName : 
				   Helper.htmlEncode(listName)) + "</b></font></NOBR></td>");
			return;
        }
	
	String primaryPage = GenericUserList.getPrimaryPage(m_listType);

	//get PARENT (group)
	String group = ""; 
	java.sql.PreparedStatement stmt = null;
	try {
	    stmt = IMEnv.getDB().prepareStatement("SELECT AGROUP FROM " +    		 
									     IMEnvBase.getEnv("ACCESSTBL") + 
									     " WHERE ID=?");
	    stmt.setString(1, m_user);
	    ResultSet rs = stmt.executeQuery();
	    if (rs.next())
		group = rs.getString("AGROUP");
	    rs.close();
	}
	catch (Throwable ex) {
	    Helper.DEBUG("ListsTopCell.printContent", Helper.throwable2String(ex));
	}
	finally {
	    try {
		if (stmt != null)
		    stmt.close();
	    }
	    catch (Throwable ex) {
	    }
	}
	
	out.println("<table cellspacing=0 cellpadding=0 height=100%>" +
		    "<tr><td>");
	out.println("<NOBR><FONT size=4>");
	  

	//print list title
	String cSite = site;
	if (cSite.startsWith("#"))
	    cSite = (site.substring(1) + " group");
	if (site.equals("#" + group) || site.equals(m_user)) //my lists
	    out.println("<B>&nbsp; "+ cSite + " :</b></font>");
	else {
	    //indicate cntxt if any
	    String url_context = "";
	    if ((session.imRequest.m_context != null) &&
		(session.imRequest.m_context.length() > 0))
		url_context = "?cDisposableContext=" + Helper.URLEncode(session.imRequest.m_context);
	    //back to other scope's lists
	    String alt_msg = "Back to " + session.regID + "'s lists";
	    out.println("<B>&nbsp; <a href=\"index.jsp" + url_context + "\" alt=\"" + alt_msg +
			"\" title=\"" + alt_msg + "\">" +
			cSite + "</a> :</b></font>");
	}

	//list of g_subject, op_note and hospital lists are the same, username and
	//group name prefix applied on the fly 
	String prefix, enc_prefix;
	if (m_isAdmin && !site.startsWith("#")) {
	    prefix = site + "/";
	    enc_prefix = Helper.URLEncode(site + "/");
	}
	else {
	    //user's own lists or group lists
	    prefix = m_user + "/";
	    enc_prefix = Helper.URLEncode(m_user + "/");
	}
	
	String disposable_context = "\"\"";
	if ((session.imRequest != null) &&
	    (session.imRequest.m_context != null) &&
	    (session.imRequest.m_context.length() > 0))
	    disposable_context = "\"cDisposableContext=" + Helper.URLEncode(session.imRequest.m_context) + "\"";

	String listTypeName = "\"cList_" + m_listType + "=\"";

	out.print("<SELECT NAME=\"selOtherLists\" ");
	out.println("onChange='jumpToList(" +
		    "\"" + primaryPage + "\", this, " + listTypeName + ", " + disposable_context + ");'>");

	//each user's filter file is read on the fly, therefore no need to update 
	//the su_filter object as the user edits his lists
	FilenameFilter filter;
	if (m_isAdmin) {
	    filter = new FilenameFilter() {
		public boolean accept(File dir, String file) {
		    return file.endsWith(".rec") && !file.equals(DEFAULT + ".rec");
		}
	    };
	}
	else {
	    filter = new FilenameFilter() {
		public boolean accept(File dir, String file) {
		    return file.endsWith(".rec") && !file.equals(DEFAULT + ".rec") &&
			!file.startsWith(".");
		}
	    };
	}


	//current list is the try one, if any
	if (UNNAMED.equals(listName) || desc.isStateFolder())
	    out.println("<OPTION value=\"" + listName + "\" selected> " + listName + " ");

	out.println("<OPTION value=\"\"" + (DEFAULT.equals(listName) ? " selected" : "") + ">" + DEFAULT);
	
	//not *my* or group's list if empty, because user cannot have edit rights to these lists
	//group lists are still provided, as edit lock may have been granted

	if (!site.startsWith("#") || site.equals("#" + group)) {
	    out.println("<optgroup label=\"" + prefix.substring(0, prefix.length() - 1) + "'s lists:\">");

	    //list of available lists for that user (through admin)
	    try {
		File f = new File(IMType.getFilterDirectoryName(m_listType, prefix.substring(0, prefix.length() - 1)));

		ArrayList al = new ArrayList();
		String[] files = f.list(filter);
		for (int i = 0; i < files.length; i++)
		    al.add(files[i].substring(0, files[i].length() - 4));

		String[] flist = Helper.sortCaseInSensitive((String[])al.toArray(new String[0]));
		for (int i = 0; i < flist.length; i++) {
		    String name = Helper.URLEncode(flist[i]);
		    String display = "".equals(flist[i]) ? "&nbsp;" : Helper.htmlEncode(flist[i]);
		    if (flist[i].equals(listName) && !site.startsWith("#")) //current filter for this site
			out.println("<OPTION value=\"" + enc_prefix + name + "\" selected>" + display);
		    else
			out.println("<OPTION value=\"" + enc_prefix + name + "\">" + display);
		}
	    }
	    catch (Throwable ex) {
	    }
	    
	    out.println("</optgroup label=\"\">");
	}

	if (m_user.equals(site) || (m_user != site && site.startsWith("#"))) { //user's own lists or group lists
	    File f;
	    String optGroup = group;
	    if (m_user.equals(site) || site.substring(1).equals(group)) {
		out.println("<optgroup label=\"Group's lists:\">");
		//list of available group's lists
		f = new File(IMType.getFilterDirectoryName(m_listType, "#" + group));
	    }
	    //lists of another group than your default group
	    else {
		out.println("<optgroup label=\"" + site.substring(1) + " group's lists:\">");
		f = new File(IMType.getFilterDirectoryName(m_listType, site));
		optGroup = site.substring(1);
	    }

	    ArrayList al = new ArrayList();
	    String[] files = f.list(filter);
	    for (int i = 0; files != null && i < files.length; i++)
		al.add(files[i].substring(0, files[i].length() - 4));
					
	    String[] flist = Helper.sortCaseInSensitive((String[])al.toArray(new String[0]));
	    for (int i = 0; i < flist.length; i++) {
		String name = Helper.URLEncode(flist[i]);
		String display = "".equals(flist[i]) ? "&nbsp;" : Helper.htmlEncode(flist[i]);
		//only if we've just logged in, sites is still #<groupname>
		if (flist[i].equals(listName) && site.startsWith("#")) //current filter for this site
		    out.println("<OPTION value=\"%23" + optGroup + "%2F" + name + "\" selected>" + display);
		else
		    out.println("<OPTION value=\"%23" + optGroup + "%2F" + name + "\">" + display);
	    }
	    out.println("</optgroup label=\"\">");
	}

	out.println("</select>&nbsp;");

	if (session.hasRight("I")) {
	    out.println("</td><td>");
	    out.println(JSHelper.getJsButtonSLink(session, "/cases/lists.jsp?cListType=" + m_listType, "dotdotButton", 0, 0, "See Lists"));
	}

	out.println("</td></tr></table></nobr>");
    }
}
