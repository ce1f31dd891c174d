<%-- A child's StudySynchronizer pushes the rows of a study (multipart, see StudySynchronizer.makeRequest):
     they are stored here (StudySynchronizer.storeRows); the answer is OK. --%>
<% request.setAttribute("mellevex.noLogin", "true"); %>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.dotcom.StudySynchronizer, mellevex.jsputil.DotcomToolbox" contentType="text/plain; charset=UTF-8" %>
<%
    StudySynchronizer.storeRows(ims.getMpRequest(), DotcomToolbox.getCallerDevice(ims));
    out.print("OK");
%>
