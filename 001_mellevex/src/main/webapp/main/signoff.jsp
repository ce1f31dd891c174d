<%-- Ends the session and goes back to the login form. --%>
<% request.setAttribute("mellevex.noLogin", "true"); %>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%
    ims.logout();
    response.sendRedirect("/main/login.jsp");
%>
