<%-- The tasks of the task daemon (layout task), their operations: /WEB-INF/tasklist.jspf. --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%
    String taskLayout = "task", taskSubType = "Task", taskPage = "/imadmin/tasksnew.jsp", taskCheck = "1TID";
    int taskListType = 11;
%>
<%@ include file="/WEB-INF/tasklist.jspf" %>
