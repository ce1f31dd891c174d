<%-- The log list (layout schLog, list type 9): the current and archived log entries (DBLogsResult),
     or with cCollect=true the entries of all servers of the Dotcom tree merged by time
     (CollectedLogsResult, CollectLogsTopCell switches), with filters, sort and pages. For users with
     right l (see logs) or A. --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.tables.*, mellevex.imtables.*, mellevex.layout.datasource.DBLayoutFactory" %>
<%
    if (!ims.hasRight("l") && !ims.hasRight("A"))
    {
        throw new IMException("You may not see the logs.");
    }
    TableDescriptor td = new TableDescriptor("/imadmin/logs.jsp");
    td.setTableProperties(new LogsPageProperties());
    td.setFieldManager(DBLayoutFactory.getDefaultFieldManager(ims, "schLog"));
    td.setTableParams(new WorklistTableParams(ims, ims.getProfileUser(), true, ims.isRegisteredViewer()));
    td.addTopCell(new ListsTopCell(9, td, ims.regID, ims.hasRight("A")));
    td.addTopCell(new CollectLogsTopCell(td));
    if ("true".equals(ims.imRequest.digUpVal("cCollect", "")))
    {
        td.setResult(new CollectedLogsResult(td.getFieldManager(), td.getTableParams(), new String[] { "0LOI", "0LED" }, ims));
    }
    else
    {
        td.setResult(new DBLogsResult(td, ims, new String[] { "0LOI", "0LED" }, true));
    }
    TabBean tabBean = (TabBean) ims.sessionStuff.get("tabbean");
    out.println("<HTML><HEAD><TITLE>Logs</TITLE>" + imHead + "</HEAD><BODY>");
    tabBean.writeHeader(ims, "White", false);
    Table.printCommonScript(ims);
%>
<FORM name="logs" method="GET" action="/imadmin/logs.jsp">
<INPUT type=hidden name=cListType value="9">
<% if ("true".equals(ims.imRequest.digUpVal("cCollect", ""))) { %><INPUT type=hidden name=cCollect value="true"><% } %>
<% new Table(td).print(ims); %>
</FORM>
</BODY></HTML>
