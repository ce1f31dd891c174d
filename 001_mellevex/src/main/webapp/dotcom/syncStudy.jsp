<%-- A child's StudySynchronizer pushes the rows of a study (multipart, see StudySynchronizer.makeRequest):
     they are stored here (StudySynchronizer.storeRows); with cAutoRetrieve=true (a new study) its priors
     are retrieved from here (PriorToolbox.startAutoRetrieve). The answer is OK. --%>
<% request.setAttribute("mellevex.noLogin", "true"); %>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.dotcom.StudySynchronizer, mellevex.jsputil.DotcomToolbox, mellevex.jsputil.PriorToolbox" contentType="text/plain; charset=UTF-8" %>
<%
    StudySynchronizer.storeRows(ims.getMpRequest(), DotcomToolbox.getCallerDevice(ims));
    if ("true".equals(ims.getMpRequest().getParameter("cAutoRetrieve")))
    {
        PriorToolbox.startAutoRetrieve(null, ims.getMpRequest().getParameter("cStudy"));
    }
    out.print("OK");
%>
