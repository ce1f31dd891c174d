<%-- The actions of a saved study list (cList_0=<owner>/<list>), from the list's menu on
     /cases/lists.jsp: those of DcActionManager.getActions() (Notify and Fax only with their
     licence) whose rights (getReqRights) the user has.
       no cAction     the actions, enabled or not, and the choice of one
       cAction        its configuration form operForm (DcAction.createInput, getSubmitForm,
                      getEnableWarning)
       cOper=save     the form posted (DcAction.processInput: enableAction, processParamInput)
     The user's own list is set up for him (setList), another user's by an administrator for its
     owner; a list of the user's group for the user (setGroupList), another group's by an
     administrator for every user of that group. The hourly check (cases.CheckActions) runs them. --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.actions.*, mellevex.lists.ListDescriptor, java.util.*, java.io.File" %>
<%
    ListDescriptor desc = ims.imRequest.getListDescriptor();
    String owner = desc.getListOwner();
    String list = desc.getListName();
    if (0 != desc.getListType() || !desc.isStateSaved() || !new File(desc.getFileName()).exists())
    {
        throw new IMException("There is no saved study list " + Helper.htmlEncode(list) + ".");
    }
    boolean ownGroup = owner.equals("#" + ims.regGroup);
    if (!owner.equals(ims.regID) && !ownGroup && !ims.hasRight("A"))
    {
        throw new IMException("The list " + Helper.htmlEncode(list) + " is not yours.");
    }
    Map<String, DcAction> actions = new LinkedHashMap<String, DcAction>();
    for (DcAction a : DcActionManager.getActions())
    {
        String rights = a.getReqRights();
        if (null == rights || ims.hasRight(rights))
        {
            if (ownGroup)
            {
                a.setGroupList(ims.regID, list, ims.regGroup);
            }
            else
            {
                a.setList(owner, list);
            }
            actions.put(a.getName(), a);
        }
    }
    String name = ims.imRequest.getVal("cAction");
    DcAction action = actions.get(name);
    String listParam = "cListType=0&cList_0=" + Helper.URLEncode(owner + "/" + list);
    String message = "";
    boolean save = "save".equals(ims.imRequest.getVal("cOper"));
    if ((save || null != request.getParameter("cAction")) && null == action)
    {
        throw new IMException(name.length() == 0 ? "No action is chosen." : "The action " + Helper.htmlEncode(name) + " is not offered.");
    }
    if (save)
    {
        action.processInput(ims, request.getParameterMap(), ims.regID);
        message = Helper.htmlEncode(name) + (action.isEnable() ? " is enabled" : " is disabled") + " for the list "
            + Helper.htmlEncode(list) + ".";
        action = null;
    }
    TabBean tabBean = (TabBean) ims.sessionStuff.get("tabbean");
    out.println("<HTML><HEAD><TITLE>List actions</TITLE>" + imHead + "</HEAD><BODY>");
    tabBean.writeHeader(ims, "White", false);
    if (null != action)
    {
        // the actions' scripts name the form operForm or document.forms[0]
        String submit = action.getSubmitForm();
        String warning = action.getEnableWarning();
%>
<FORM name="operForm" method="POST" action="/cases/listActions.jsp">
<INPUT type=hidden name=cOper value="save">
<INPUT type=hidden name=cListType value="0">
<INPUT type=hidden name=cList_0 value="<%= Helper.htmlEncode(owner + "/" + list) %>">
<H3><%= Helper.htmlEncode(name) %> on the list <%= Helper.htmlEncode(list) %></H3>
<% if (null != warning) { %><P class=BgLight><%= Helper.htmlEncode(warning) %></P><% } %>
<TABLE class=List border=0 cellspacing=0 cellpadding=2>
<TR class=BgShadow><%= action.createInput(ims) %></TR>
</TABLE><P>
<% if (submit.length() > 0) { %>
<SCRIPT language="JavaScript"><%= submit %></SCRIPT>
<INPUT type=button class=Button value="Save" onClick="doSubmit()">
<% } else { %>
<INPUT type=submit class=Button value="Save">
<% } %>
&nbsp;<A href="/cases/listActions.jsp?<%= listParam %>"><SCRIPT language="JavaScript">getButton('Back')</SCRIPT></A>
</FORM>
</BODY></HTML>
<%
        return;
    }
%>
<H3>Actions of the list <%= Helper.htmlEncode(list) %><%= owner.equals(ims.regID) ? "" : " of " + Helper.htmlEncode(owner) %></H3>
<% if (message.length() > 0) { %><P class=BgLight><%= message %></P><% } %>
<FORM name="actions" method="GET" action="/cases/listActions.jsp">
<INPUT type=hidden name=cListType value="0">
<INPUT type=hidden name=cList_0 value="<%= Helper.htmlEncode(owner + "/" + list) %>">
<TABLE class=List border=0 cellspacing=0 cellpadding=2>
<TR class=BgContrast><TD><B>Action</B></TD><TD><B>State</B></TD></TR>
<% for (DcAction a : actions.values()) { %>
<TR class=BgRow><TD><A href="/cases/listActions.jsp?<%= listParam %>&cAction=<%= Helper.URLEncode(a.getName()) %>"><%= Helper.htmlEncode(a.getName()) %></A></TD>
<TD><%= a.isEnable() ? "enabled" : "&nbsp;" %></TD></TR>
<% } %>
</TABLE><P>
<SELECT name=cAction><OPTION value="">Choose an action</OPTION>
<% for (String n : actions.keySet()) { %><OPTION value="<%= Helper.htmlEncode(n) %>"><%= Helper.htmlEncode(n) %></OPTION><% } %>
</SELECT>
<INPUT type=submit class=Button value="Set up">
&nbsp;<A href="/cases/lists.jsp?cListType=0"><SCRIPT language="JavaScript">getButton('Back')</SCRIPT></A>
</FORM>
</BODY></HTML>
