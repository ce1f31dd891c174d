<%-- A peer's qr.ClearArchiveRefOnPeer clears here the archive reference cReference that a retrieve
     left on the study cStudy (its STUDYDIR reference counter); the answer is "#RESULT: OK", else
     "#RESULT: ERROR". --%>
<% request.setAttribute("mellevex.noLogin", "true"); %>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.util.ReferenceCounter" contentType="text/plain; charset=UTF-8" %>
<%
    String cStudy = request.getParameter("cStudy");
    String cReference = request.getParameter("cReference");
    boolean ok = cStudy != null && cReference != null && ReferenceCounter.removeReference("STUDYDIR", cStudy, cReference);
    out.print("#RESULT: " + (ok ? "OK" : "ERROR") + "\n");
%>
