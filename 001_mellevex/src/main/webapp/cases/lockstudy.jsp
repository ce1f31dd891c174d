<%-- A peer's IMLock.lockStudy (through mellevex.util.Proxy) locks a study owned here: the lock
     operation cOp on cStudy (DotcomToolbox.lockStudy); the results are the reply's IM... headers. --%>
<% request.setAttribute("mellevex.noLogin", "true"); %>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.jsputil.DotcomToolbox" contentType="text/plain; charset=UTF-8" %>
<%
    out.print(DotcomToolbox.lockStudy(ims));
%>
