<%-- The log list (layout schLog, list type 9): the current and archived log entries (DBLogsResult),
     or with cCollect=true the entries of all servers of the Dotcom tree merged by time
     (CollectedLogsResult, CollectLogsTopCell switches), with filters, sort and pages. For users with
     right l (see logs) or A. With cOperLog=true: the operator log of every server of the tree, the syslog
     lines of $LOG_HOME/viewlog.sh (IMLogsResult over IMLogsFieldManager). --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.tables.*, mellevex.imtables.*, mellevex.layout.datasource.DBLayoutFactory, java.util.Arrays" %>
<%
    if (!ims.hasRight("l") && !ims.hasRight("A"))
    {
        throw new IMException("You may not see the logs.");
    }
    boolean operLog = "true".equals(ims.imRequest.digUpVal("cOperLog", ""));
    boolean collect = "true".equals(ims.imRequest.digUpVal("cCollect", ""));
    TableDescriptor td = new TableDescriptor("/imadmin/logs.jsp" + (operLog ? "?cOperLog=true" : collect ? "?cCollect=true" : ""));
    td.setTableProperties(new LogsPageProperties());
    td.setFieldManager(operLog ? new IMLogsFieldManager() : DBLayoutFactory.getDefaultFieldManager(ims, "schLog"));
    td.setTableParams(new WorklistTableParams(ims, ims.getProfileUser(), true, ims.isRegisteredViewer()));
    td.addTopCell(new ListsTopCell(9, td, ims.regID, ims.hasRight("A")));
    if (!operLog)
        td.addTopCell(new CollectLogsTopCell(td));
    if (operLog)
    {
        String[] logFields = td.getFieldManager().getFields();
        if (td.getFields() == null || !Arrays.asList(logFields).containsAll(Arrays.asList(td.getFields())))
            td.getTableParams().setFields(logFields);
        td.setResult(new IMLogsResult(td.getFieldManager(), td.getTableParams(), td.getFields(), ims));
    }
    else if (collect)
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
<A href="/imadmin/logs.jsp<%= operLog ? "" : "?cOperLog=true" %>"><%= operLog ? "Database log" : "Operator log" %></A>
<% if (operLog) { %><INPUT type=hidden name=cOperLog value="true"><% } %>
<% if (collect) { %><INPUT type=hidden name=cCollect value="true"><% } %>
<% new Table(td).print(ims); %>
</FORM>
</BODY></HTML>
