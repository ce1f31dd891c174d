<%-- The error page of every page (set by /WEB-INF/imsession.jspf): shows the IMException the page
     threw, or a general IMException for anything else. --%>
<%@ page isErrorPage="true" trimDirectiveWhitespaces="true"
    import="mellevex.imsession.IMSession, mellevex.exception.IMException, mellevex.util.Helper, mellevex.http.tabs.TabBean, mellevex.jsputil.StyleToolbox" %>
<%
    IMSession ims = new IMSession(request, response, out, session);
    Throwable t = exception;
    while (null != t && !(t instanceof IMException) && null != t.getCause())
    {
        t = t.getCause();
    }
    IMException e;
    if (t instanceof IMException)
    {
        e = (IMException) t;
    }
    else
    {
        e = new IMException(null == exception ? null : Helper.htmlEncode(exception.toString()));
        if (null != exception)
        {
            Helper.ERRORLOG("exceptionHandler.jsp", request.getAttribute("javax.servlet.error.request_uri") + ": " + Helper.throwable2String(exception));
        }
    }
    TabBean tabBean = (TabBean) ims.sessionStuff.get("tabbean");
%>
<HTML><HEAD><TITLE><%= e.getHtmlTitle() %></TITLE>
<%= StyleToolbox.getStylePart(ims, "main") %>
<SCRIPT language="JavaScript" src="/main/js/mellevex.js"></SCRIPT>
</HEAD><BODY>
<%
    if (e.printHeader() && null != tabBean)
    {
        tabBean.writeHeader(ims, "White", false);
    }
    out.println(e.getHtmlMessage(ims));
%>
</BODY></HTML>
