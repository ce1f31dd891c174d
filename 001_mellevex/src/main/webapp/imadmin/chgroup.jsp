<%-- The group of a user (cUser), for administrators (right A): shown (IMAdminToolbox.getUserGroup)
     and changed to cGroup (cOper=change); back to /imadmin/users.jsp. --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.jsputil.IMAdminToolbox, mellevex.imsession.*, java.sql.PreparedStatement" %>
<%
    String table = IMEnvBase.getEnv("ACCESSTBL");
    String user = ims.imRequest.getVal("cUser");
    if (!ims.hasRight("A"))
    {
        throw new IMUserAdminException("The users are for administrators.");
    }
    if (!IMAdminToolbox.existUser(user, table))
    {
        throw new IMUserAdminException("There is no user " + Helper.htmlEncode(user) + ".");
    }
    if ("change".equals(ims.imRequest.getVal("cOper")))
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement("update " + table + " set AGROUP=? where ID=?");
        ps.setString(1, ims.imRequest.getVal("cGroup").trim());
        ps.setString(2, user);
        ps.executeUpdate();
        ps.close();
        response.sendRedirect("/imadmin/users.jsp");
        return;
    }
    TabBean tabBean = (TabBean) ims.sessionStuff.get("tabbean");
%>
<HTML><HEAD><TITLE>Group</TITLE><%= imHead %></HEAD><BODY>
<% tabBean.writeHeader(ims, "White", false); %>
<FORM name="group" method="POST" action="/imadmin/chgroup.jsp">
<INPUT type=hidden name=cOper value="change">
<INPUT type=hidden name=cUser value="<%= Helper.htmlEncode(user) %>">
<H3>The group of <%= Helper.htmlEncode(user) %></H3>
<INPUT type=text name=cGroup size=16 value="<%= Helper.htmlEncode(IMAdminToolbox.getUserGroup(user)) %>">
<SCRIPT language="JavaScript">getInputButton('Change', 'Change the group')</SCRIPT>
<A href="/imadmin/users.jsp"><SCRIPT language="JavaScript">getButton('Back')</SCRIPT></A>
</FORM>
</BODY></HTML>
