<%-- The login form (LogForm) and its post: reg_user, reg_passwd, reg_dest. A refused login shows
     the form again; $LOGIN_DISABLED_FLAG gives IMLoginDisabledException. --%>
<% request.setAttribute("mellevex.noLogin", "true"); %>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.jsputil.LogForm" %>
<%
    String dest = request.getParameter("reg_dest");
    if ("POST".equals(request.getMethod()) && null != request.getParameter("reg_user")
            && ims.login(request.getParameter("reg_user"), request.getParameter("reg_passwd")))
    {
        response.sendRedirect((null == dest || 0 == dest.length()) ? "/index.jsp" : dest);
        return;
    }
    out.println(imHead);
    LogForm.writeLogForm(ims, "mellevex", dest);
%>
