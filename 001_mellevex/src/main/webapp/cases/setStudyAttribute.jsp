<%-- A peer's StudyAttributes.setAttributes sends the changed flags of a study: set here
     (StudyAttributes.applyAttributes); the answer is true when done, else false. --%>
<% request.setAttribute("mellevex.noLogin", "true"); %>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.dotcom.StudyAttributes, mellevex.jsputil.DotcomToolbox" contentType="text/plain; charset=UTF-8" %>
<%
    out.print(StudyAttributes.applyAttributes(request.getParameterMap(), DotcomToolbox.getCallerDevice(ims)));
%>
