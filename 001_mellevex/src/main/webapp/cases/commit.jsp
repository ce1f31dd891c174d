<%-- A peer's CommitChild asks for the storage commitment of the object cObject of the study cStudy
     (transaction cTransactionID): true when the object is held here (CommitChild.commitObject),
     else false. --%>
<% request.setAttribute("mellevex.noLogin", "true"); %>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="cases.CommitChild" contentType="text/plain; charset=UTF-8" %>
<%
    out.print(CommitChild.commitObject(request.getParameter("cStudy"), request.getParameter("cObject"), request.getParameter("cTransactionID")));
%>
