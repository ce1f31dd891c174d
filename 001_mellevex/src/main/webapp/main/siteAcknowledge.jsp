<%-- The OK of the site message (IMAcknowledgeException): the user acknowledges it, then goes back
     to cBackURL. --%>
<%@ page errorPage="/main/exceptionHandler.jsp" trimDirectiveWhitespaces="true"
    import="mellevex.imsession.IMSession, mellevex.exception.IMAcknowledgeException" %>
<%
    IMSession ims = new IMSession(request, response, out, session);
    if (null == ims.regID)
    {
        response.sendRedirect("/main/login.jsp");
        return;
    }
    IMAcknowledgeException.doAcknowledge(ims.regID);
    String back = request.getParameter("cBackURL");
    response.sendRedirect((null == back || 0 == back.length()) ? "/index.jsp" : back);
%>
