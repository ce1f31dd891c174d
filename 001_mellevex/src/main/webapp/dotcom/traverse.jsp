<%-- A traversal a parent passes down (DotcomTraversal.doAndCall), posted as multipart with
     cTraversalType and the traversal's parameters: runs it here and below, answers its result. --%>
<% request.setAttribute("mellevex.noLogin", "true"); %>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.dotcom.DotcomTraversal" contentType="text/plain; charset=UTF-8" %>
<%
    DotcomTraversal traversal = DotcomTraversal.createTraversal(ims);
    if (null == traversal)
    {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown traversal type");
        return;
    }
    traversal.readParams(ims);
    out.print(traversal.doAndCall(ims, false));
%>
