<%-- The subjobs of the task daemon (layout subjob), their operations: /WEB-INF/tasklist.jspf. --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%
    String taskLayout = "subjob", taskSubType = "Subjob", taskPage = "/imadmin/subjobs.jsp", taskCheck = "1JID;1SID";
    int taskListType = 12;
%>
<%@ include file="/WEB-INF/tasklist.jspf" %>
