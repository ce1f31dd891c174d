<%-- The users (rows of the access table), for administrators (right A):
       cOper=add     a new user cUser (IMAdminToolbox.existUser: not twice) with his name cName, group
                     cGroup, password cPasswd and rights (the rights tree of IMTypeur, cRights_r)
       cOper=delete  removes the user cUser: his folders, settings and row (IMAdminToolbox.deleteUser)
     A user's group is changed on /imadmin/chgroup.jsp. --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.jsputil.IMAdminToolbox, mellevex.types.flag.IMTypeur, mellevex.imsession.*, java.sql.*" %>
<%
    if (!ims.hasRight("A"))
    {
        throw new IMUserAdminException("The users are for administrators.");
    }
    String table = IMEnvBase.getEnv("ACCESSTBL");
    String oper = ims.imRequest.getVal("cOper");
    String user = ims.imRequest.getVal("cUser").trim();
    if ("add".equals(oper))
    {
        if (user.length() == 0 || user.indexOf('/') >= 0 || user.startsWith(".") || user.startsWith("#"))
        {
            throw new IMUserAdminException("The user name " + Helper.htmlEncode(user) + " can't be used.");
        }
        if (IMAdminToolbox.existUser(user, table))
        {
            throw new IMUserAdminException("The user " + Helper.htmlEncode(user) + " exists already.");
        }
        String[] rights = request.getParameterValues("cRights_r");
        PreparedStatement ps = IMEnv.getDB().prepareStatement("insert into " + table + " (ID, USERNAME, AGROUP, RIGHTS, PASSWD) values (?,?,?,?,?)");
        ps.setString(1, user);
        ps.setString(2, ims.imRequest.getVal("cName"));
        ps.setString(3, ims.imRequest.getVal("cGroup").trim());
        ps.setString(4, (null == rights) ? "" : String.join("", rights));
        ps.setString(5, Helper.encodePwd(ims.imRequest.getVal("cPasswd")));
        ps.executeUpdate();
        ps.close();
        Helper.INFOLOG("user " + user + " added by " + ims.regID);
    }
    else if ("delete".equals(oper))
    {
        if (user.equals(ims.regID) || !IMAdminToolbox.existUser(user, table))
        {
            throw new IMUserAdminException("The user " + Helper.htmlEncode(user) + " can't be deleted.");
        }
        IMAdminToolbox.deleteUser(ims, user);
    }
    TabBean tabBean = (TabBean) ims.sessionStuff.get("tabbean");
    IMTypeur rightsType = new IMTypeur();
%>
<HTML><HEAD><TITLE>Users</TITLE><%= imHead %></HEAD><BODY>
<% tabBean.writeHeader(ims, "White", false); %>
<H3>Users</H3>
<TABLE class=List border=0 cellspacing=0 cellpadding=2>
<TR class=BgContrast><TD><B>User</B></TD><TD><B>Name</B></TD><TD><B>Group</B></TD><TD><B>Rights</B></TD><TD>&nbsp;</TD></TR>
<%
    ResultSet rs = IMEnv.getDB().prepareStatement("select ID, USERNAME, AGROUP, RIGHTS from " + table + " order by ID").executeQuery();
    while (rs.next())
    {
        String id = rs.getString("ID");
        out.println("<TR class=BgRow><TD>" + Helper.htmlEncode(id) + "</TD><TD>" + Helper.htmlEncode(rs.getString("USERNAME"))
            + "</TD><TD><A href=\"/imadmin/chgroup.jsp?cUser=" + Helper.URLEncode(id) + "\">"
            + Helper.htmlEncode(IMAdminToolbox.getUserGroup(id)) + "&nbsp;</A></TD><TD>" + Helper.htmlEncode(rightsType.displayText(rs.getString("RIGHTS")))
            + "</TD><TD>" + (id.equals(ims.regID) ? "&nbsp;" : "<A href=\"/imadmin/users.jsp?cOper=delete&cUser=" + Helper.URLEncode(id)
            + "\" onClick=\"return confirm('Delete the user, his folders and lists?')\">Delete</A>") + "</TD></TR>");
    }
    rs.close();
%>
</TABLE>
<FORM name="user" method="POST" action="/imadmin/users.jsp">
<INPUT type=hidden name=cOper value="add">
<H3>New user</H3>
<TABLE border=0 cellpadding=2>
<TR><TD>User</TD><TD><INPUT type=text name=cUser size=16></TD></TR>
<TR><TD>Name</TD><TD><INPUT type=text name=cName size=32></TD></TR>
<TR><TD>Group</TD><TD><INPUT type=text name=cGroup size=16></TD></TR>
<TR><TD>Password</TD><TD><INPUT type=password name=cPasswd size=16></TD></TR>
<TR><TD valign=top>Rights</TD><TD><%= rightsType.input("cRights", "", true, ims, null) %></TD></TR>
</TABLE>
<SCRIPT language="JavaScript">getInputButton('Add', 'Add the user')</SCRIPT>
</FORM>
</BODY></HTML>
