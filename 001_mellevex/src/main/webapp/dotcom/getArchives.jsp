<%-- A peer's RemoteLimitedResult asks for the archives list here (DotcomToolbox.writeArchives):
     "&ISCOMPLETE=..." and a line of "&colid=value" per row, as ArchivesResult.writeFor writes them. --%>
<% request.setAttribute("mellevex.noLogin", "true"); %>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.jsputil.DotcomToolbox" contentType="text/plain; charset=UTF-8" %>
<%
    DotcomToolbox.writeArchives(ims, out);
%>
