<%-- A peer's DotcomDevice.collect asks for this server's configuration: DotcomDevice.writeRemoteConfig
     of the local state only (DotcomConfig.writeLocalConfig). --%>
<% request.setAttribute("mellevex.noLogin", "true"); %>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.dotcom.DotcomConfig" contentType="text/plain; charset=UTF-8" %>
<%
    DotcomConfig.writeLocalConfig(out);
%>
