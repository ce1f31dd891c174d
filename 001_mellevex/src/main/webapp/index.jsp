<%-- The start page (the login's default destination, IMException's Back link): the worklist. --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<% response.sendRedirect("/cases/index.jsp"); %>
