<%-- The whole value of a long field (IMTypeLT, IMTypelO cut it at 32 characters and link here in a
     popup): cField the field (colid) of the row cRowID; with cLayoutType the row of that DB
     layout (its main ID values, URL-encoded, joined by ','), else the study cRowID
     (StudyToolbox.getStudyProperties). --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.jsputil.StudyToolbox, mellevex.layout.datasource.*, mellevex.imtables.IMBaseFieldManager, java.util.*" %>
<%
    String field = ims.imRequest.getVal("cField");
    String rowID = ims.imRequest.getVal("cRowID");
    String layoutType = ims.imRequest.getVal("cLayoutType");
    String value;
    if (layoutType.length() > 0)
    {
        List<String> ids = new ArrayList<String>();
        for (String id : rowID.split(",", -1))
        {
            ids.add(Helper.URLDecode(id));
        }
        DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(ims, layoutType);
        ds.setRowID(ids);
        value = ds.getValue(field);
    }
    else
    {
        Properties p = StudyToolbox.getStudyProperties(rowID, new String[] { field }, ims);
        value = (null == p) ? null : p.getProperty(field);
    }
    if (null == value)
    {
        throw new IMException("The value is not there (any more).");
    }
    String title = Helper.htmlEncode(IMBaseFieldManager.staticGetUiName(field));
%>
<HTML><HEAD><TITLE><%= title %></TITLE><%= imHead %></HEAD><BODY>
<H3><%= title %></H3>
<PRE class=BgLight style="white-space: pre-wrap"><%= Helper.htmlEncode(value) %></PRE>
<A href="javascript:window.close()"><SCRIPT language="JavaScript">getButton('Close')</SCRIPT></A>
</BODY></HTML>
