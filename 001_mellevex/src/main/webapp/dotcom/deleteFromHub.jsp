<%-- A DB-only parent's StudyToolbox.deleteStudiesFromChildren: deletes the studies cStudy here
     (StudyToolbox.deleteStudies) for cUser, with cForce, cRule and cInvalidate; the answer is OK. --%>
<% request.setAttribute("mellevex.noLogin", "true"); %>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.jsputil.StudyToolbox, java.util.Arrays" contentType="text/plain; charset=UTF-8" %>
<%
    String[] rules = request.getParameterValues("cRule");
    StudyToolbox.deleteStudies(request.getParameterValues("cStudy"), request.getParameter("cUser"),
        "true".equals(request.getParameter("cForce")), (null == rules) ? null : Arrays.asList(rules),
        "true".equals(request.getParameter("cInvalidate")));
    out.print("OK");
%>
