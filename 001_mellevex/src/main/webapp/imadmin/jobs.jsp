<%-- The jobs of the task daemon (layout job), their operations: /WEB-INF/tasklist.jspf. --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%
    String taskLayout = "job", taskSubType = "Job", taskPage = "/imadmin/jobs.jsp", taskCheck = "1JID";
    int taskListType = 13;
%>
<%@ include file="/WEB-INF/tasklist.jspf" %>
