<%-- The saved lists of a type (cListType, ListSelectorTopCell) of the user and his group
     (UserListResult), each with its menu (ComboAction TYPE_LIST); for studies also the user's
     folders (an administrator's: all) with theirs (ComboAction TYPE_FOLDER) and a new folder.
       cOper=save    saves the settings of a list page (GenericUserList.saveSimple): as the user's
                     list cSaveAs, or into the list cList_<type> it shows; a folder's
                     (cList_0=<user>/<<folder>>) into the folder (FolderToolbox.saveFolderProps)
       cOper=open    the list cList_<type> on its page
       cOper=delete  deletes the saved list cList_<type> (GenericUserList.isDeletable) --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.tables.*, mellevex.imtables.*, mellevex.jsputil.FolderToolbox, mellevex.lists.*, mellevex.imsession.IMEnvBase, java.util.*, java.io.File" %>
<%
    String oper = ims.imRequest.getVal("cOper");
    int type = 0;
    try
    {
        type = Integer.parseInt(ims.imRequest.getVal("cListType", "0"));
    }
    catch (NumberFormatException e)
    {
        // the study lists
    }
    ListDescriptor desc = ims.imRequest.getListDescriptor();
    if ("save".equals(oper) && ims.imRequest.getVal("cSaveAs").trim().length() > 0)
    {
        desc = new ListDescriptor(type, ims.regID, ims.imRequest.getVal("cSaveAs").trim());
        if (desc.isStateFolder() || desc.isStateCustom())
        {
            throw new IMException("The name " + Helper.htmlEncode(desc.getListName()) + " can't be a list's.");
        }
    }
    if (oper.length() > 0 && !"open".equals(oper) && !ims.hasRight("A") && !ims.regID.equals(desc.getListOwner()))
    {
        throw new IMException("The list " + Helper.htmlEncode(desc.getListName()) + " is not yours.");
    }
    String primaryPage = GenericUserList.getPrimaryPage(type);
    String listParam = "cList_" + type + "=" + Helper.URLEncode(desc.getListOwner() + "/"
        + (desc.isStateFolder() ? "<" + desc.getListName() + ">" : desc.getListName()));
    if ("save".equals(oper))
    {
        if (!ims.hasRight("I"))
        {
            throw new IMException("You may not save lists.");
        }
        if (desc.isStateFolder())
        {
            FolderToolbox.saveFolderProps(request);
            listParam = "cFolder=" + Helper.URLEncode(desc.getListOwner() + "/" + desc.getListName()) + "&" + listParam;
        }
        else
        {
            GenericUserList.saveSimple(ims.imRequest, desc.getFileName());
        }
    }
    if ("save".equals(oper) || "open".equals(oper))
    {
        response.sendRedirect(primaryPage + "?" + listParam);
        return;
    }
    if ("delete".equals(oper))
    {
        if (!GenericUserList.isDeletable(type, desc.getListOwner(), desc.getListName()))
        {
            throw new IMException("The list " + Helper.htmlEncode(desc.getListName()) + " can't be deleted.");
        }
        new File(desc.getFileName()).delete();
    }

    TableDescriptor td = new TableDescriptor("/cases/lists.jsp");
    td.setFieldManager(new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), "Lists"));
    TableParams tp = new TableParams();
    tp.setDefaultFields(new String[] { "LUSR", "LLST", "LITM" });
    td.setTableParams(tp);
    td.addTopCell(new ListSelectorTopCell(td, ims.hasRight("I")));
    Properties listProps = new Properties();
    listProps.setProperty("listType", "" + type);
    td.addCell(new ActionCell(td, "LLST", new Action[] { new ComboAction(td, ComboAction.TYPE_LIST, ims.regRights, listProps) }), null);
    td.setResult(new UserListResult(td.getFieldManager(), tp, type, ims.regID, ims.hasRight("A")));
    TabBean tabBean = (TabBean) ims.sessionStuff.get("tabbean");
    out.println("<HTML><HEAD><TITLE>Lists</TITLE>" + imHead + "</HEAD><BODY>");
    tabBean.writeHeader(ims, "White", false);
    Table.printCommonScript(ims);
%>
<FORM name="lists" method="GET" action="/cases/lists.jsp">
<INPUT type=hidden name=cListType value="<%= type %>">
<% new Table(td).print(ims); %>
</FORM>
<%
    if (0 == type)
    {
        List<String> folders = ims.hasRight("A") ? FolderToolbox.getAllFolders() : FolderToolbox.getFolders(ims.regID);
        ComboAction folderMenu = new ComboAction(td, ComboAction.TYPE_FOLDER, ims.regRights, new Properties());
        out.println("<H3>Folders</H3><TABLE class=List border=0 cellspacing=0 cellpadding=2>");
        out.println("<TR class=BgContrast><TD>&nbsp;</TD><TD><B>User</B></TD><TD><B>Folder</B></TD><TD><B>Studies</B></TD></TR>");
        for (String f : folders)
        {
            String[] uf = FolderToolbox.decomposeFolderName(f);
            Properties row = new Properties();
            row.setProperty("LUSR", uf[0]);
            row.setProperty("FLDR", f);
            out.println("<TR class=BgRow><TD>" + folderMenu.getContent(ims, new SingleRowResult(null, null, row), null)
                + "</TD><TD>" + Helper.htmlEncode(uf[0]) + "</TD><TD><A href=\"/cases/index.jsp?cFolder=" + Helper.URLEncode(f)
                + "&cList_0=" + Helper.URLEncode(uf[0] + "/<" + uf[1] + ">") + "\">" + Helper.htmlEncode(uf[1]) + "</A></TD><TD>"
                + FolderToolbox.countFolder(f) + "</TD></TR>");
        }
        out.println("</TABLE>");
        if (ims.hasRight("F"))
        {
%>
<FORM name="newFolder" onSubmit="return false"><P>New folder <INPUT type=text name=cNewFolder size=16>
<INPUT type=button class=Button value="Create" onClick="folderOper('cOper=createFolder&cFolder=' + encodeURIComponent('<%= ims.regID %>/' + this.form.cNewFolder.value))"></FORM>
<%
        }
    }
%>
</BODY></HTML>
