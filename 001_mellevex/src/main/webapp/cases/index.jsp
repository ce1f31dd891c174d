<%-- The worklist (layout pacsStudy): the studies of the user's list (cList_0) or of a folder
     (cFolder), with their filters (qf_), sort and pages: a Table of WorklistResult with a checkbox
     (cStudy) and the row menu (ComboAction) per study; the lists top cell (ListsTopCell).
     The menus come back here with the studies (cStudy) and cOper:
       delete    the studies (OperToolbox.getPatientNames) to confirm, those that can't be deleted
                 (OperToolbox: DontDelete, orders only as deletable orders) apart
       doDelete  deletes them (StudyToolbox.deleteStudies, cRule: the partial delete rule), in a
                 folder takes them out of it (FolderToolbox.removeFromFolder)
       folder    the folder form (FolderToolbox.printFolderFwdForm)
       toFolder  shortcuts or copies (cIsCopy) of them into the folder chosen (cToFolderName,
                 cToFolderUser; __ADD_NEW__: a new folder cNewFolderName, __WORKLIST__: the worklist)
       retrieve  the checked studies of the archives (cDevStudy): /archive/get.jsp
       merge     the studies (two or more of one patient) to merge: IMMergeResult of them with the
                 radio cPrimary (MergeAction; right Q or A), problems (other patient, not editable,
                 locked by another user) marked
       doMerge   merges the others into cPrimary (Merge.mergeStudies)
       groupOrders    the order groups of the checked orders into one (GroupOrders.groupOrders)
       ungroupOrders  the orders of the group cOrderGroup each into its own (GroupOrders.ungroupOrders)
     With an RSRC filter (qf_RSRC: this server's archive, query/retrieve devices "<device>@<server>",
     peers) the archives are searched instead (ArchivesResult) with a checkbox (ArchiveCheckbox) and
     the retrieve icon (ArchiveAction) per study.
     Order rows have their order group menu (ComboAction TYPE_ORDERGROUP), which comes back here.
     With right I the list settings can be saved as a list (/cases/lists.jsp, cOper=save). --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.tables.*, mellevex.imtables.*, mellevex.jsputil.*, mellevex.imsession.IMEnvBase, java.util.*" %>
<%@ page import="mellevex.types.enumeration.IMTypeRSRC, mellevex.dcprocessing.Merge, mellevex.util.HoverTable, mellevex.util.IMLock, mellevex.util.Syslog" %>
<%@ page import="mellevex.dcprocessing.GroupOrders" %>
<%!
    /** The orders of an order group (PSTYIUID). */
    static List<String> ordersOfGroup(String group) throws java.sql.SQLException
    {
        java.sql.PreparedStatement ps = IMEnv.getDB().prepareStatement("select distinct STYIUID from "
            + IMEnvBase.getEnv("STUDYTBL") + " where PSTYIUID=? and MAINST<0 and Dcstudy_D='no'");
        ps.setString(1, group);
        java.sql.ResultSet rs = ps.executeQuery();
        List<String> uids = new ArrayList<String>();
        while (rs.next())
        {
            uids.add(rs.getString(1));
        }
        ps.close();
        return uids;
    }
%>
<%
    String oper = ims.imRequest.getVal("cOper");
    if ("retrieve".equals(oper))
    {
        pageContext.forward("/archive/get.jsp");
        return;
    }
    String[] studies = request.getParameterValues("cStudy");
    String folder = ims.imRequest.getVal("cFolder");
    String message = "";
    if (oper.length() > 0 && null == studies && !"ungroupOrders".equals(oper))
    {
        throw new IMException("No study is checked.");
    }
    List<String> good = new ArrayList<String>();
    List<String> bad = new ArrayList<String>();
    if ("delete".equals(oper) || "doDelete".equals(oper))
    {
        if (!ims.hasRight("D") && !ims.hasRight("A"))
        {
            throw new IMException("You may not delete studies.");
        }
        for (String uid : studies)
        {
            boolean ok = OperToolbox.isOrder(uid) ? OperToolbox.isDeletableOrders(new String[] { uid })
                                                  : OperToolbox.canDeleteStudy(uid);
            (ok ? good : bad).add(uid);
        }
    }
    if ("doDelete".equals(oper) && !good.isEmpty())
    {
        String[] uids = good.toArray(new String[0]);
        OperToolbox.InfoTable info = OperToolbox.getPatientNames(uids, ims);
        String rule = ims.imRequest.getVal("cRule");
        List<String> rules = (rule.length() == 0 || folder.length() > 0) ? null : Arrays.asList(rule);
        if (folder.length() > 0)
        {
            for (String uid : uids)
            {
                FolderToolbox.removeFromFolder(ims, folder, uid, ims.regID);
            }
        }
        else
        {
            StudyToolbox.deleteStudies(uids, ims.regID, false, rules, false);
        }
        Helper.INFOLOG(ims.regID + " deleted " + StudyToolbox.rules2log(rules) + " " + info.getLogPatientNames()
            + " (" + info.getLogModalities() + ")" + (folder.length() > 0 ? " from " + folder : ""));
        message = "Deleted: " + Helper.htmlEncode(info.getLogPatientNames());
    }
    if ("doDelete".equals(oper) && !bad.isEmpty())
    {
        message += "<BR>Not deleted (the studies can't be deleted): "
            + Helper.htmlEncode(OperToolbox.getPatientNames(bad.toArray(new String[0]), ims).getLogPatientNames());
    }
    if ("toFolder".equals(oper))
    {
        String user = ims.imRequest.getVal("cToFolderUser", ims.regID);
        if (!ims.hasRight("F") || (!user.equals(ims.regID) && !ims.hasRight("A")))
        {
            throw new IMException("You may not put studies into the folders of " + Helper.htmlEncode(user) + ".");
        }
        String target = ims.imRequest.getVal("cToFolderName");
        if ("__WORKLIST__".equals(target))
        {
            target = null;
        }
        else
        {
            if ("__ADD_NEW__".equals(target))
            {
                target = user + "/" + ims.imRequest.getVal("cNewFolderName");
                FolderToolbox.createFolder(ims, target);
            }
            else
            {
                target = user + "/" + target;
            }
        }
        boolean copy = "true".equals(ims.imRequest.getVal("cIsCopy")) && ims.hasRight("C");
        for (String uid : studies)
        {
            if (null == FolderToolbox.addToFolder(ims, target, uid, copy, null))
            {
                throw new IMException("The " + (copy ? "copy" : "shortcut") + " of " + Helper.htmlEncode(uid) + " could not be made.");
            }
        }
        message = studies.length + (copy ? " copies" : " shortcuts") + " made in "
            + Helper.htmlEncode(null == target ? "the worklist" : target) + ".";
    }

    boolean merge = "merge".equals(oper) || "doMerge".equals(oper);
    boolean mayMerge = ims.hasRight("Q") || ims.hasRight("A");
    IMFieldManager studyFields = new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), IMEnvBase.getEnv("STUDYTBL"));
    Hashtable<String, Vector<String>> problems = new Hashtable<String, Vector<String>>();
    HoverTable hovers = new HoverTable(new HoverTable.Position(HoverTable.OffsetType.MOUSE, 10, HoverTable.OffsetType.MOUSE, 10));
    if (merge)
    {
        if (new HashSet<String>(Arrays.asList(studies)).size() < 2)
        {
            throw new IMException("Check two or more studies of one patient to merge.");
        }
        String patient = null;
        for (String uid : studies)
        {
            List<String> why = new ArrayList<String>();
            Properties p = StudyToolbox.getStudyProperties(uid, new String[] { "PAID" }, ims);
            String pid = (null == p) ? null : p.getProperty("PAID", "");
            if (null == pid)
            {
                why.add("The study is not on the worklist.");
            }
            else if (null != patient && !patient.equals(pid))
            {
                why.add("The study is of another patient (" + Helper.htmlEncode(pid) + ").");
            }
            patient = (null == patient) ? pid : patient;
            try
            {
                EditToolbox.isStudyEditable(uid, "", "");
            }
            catch (IMGeneralException e)
            {
                why.add(Helper.htmlEncode(e.getMessage()));
            }
            IMLock lock = IMLock.createLocalStudyLock(uid, ims);
            if (null != lock && lock.isLocked() && !ims.regID.equals(lock.getLockOwner()))
            {
                why.add("The study is locked by " + Helper.htmlEncode(lock.getLockOwner()) + ".");
            }
            Vector<String> ids = new Vector<String>();
            for (String w : why)
            {
                HoverTable.Message m = new HoverTable.Message(w);
                hovers.add(m);
                ids.add(m.getId());
            }
            if (!ids.isEmpty())
            {
                problems.put(uid, ids);
            }
        }
    }
    if ("doMerge".equals(oper))
    {
        String primary = ims.imRequest.getVal("cPrimary");
        List<String> others = new ArrayList<String>(new LinkedHashSet<String>(Arrays.asList(studies)));
        if (!mayMerge || !problems.isEmpty() || !others.remove(primary))
        {
            throw new IMException(!mayMerge ? "You may not merge studies." : problems.isEmpty()
                ? "Choose the primary study." : "These studies can't be merged.");
        }
        boolean ok = new Merge().mergeStudies(primary, others.toArray(new String[0]), studyFields,
            new Syslog("merge", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY")), ims.regID);
        Helper.INFOLOG(ims.regID + " merged " + others + " into " + primary + (ok ? "" : " (with errors)"));
        message = ok ? "Merged into " + Helper.htmlEncode(primary) + "." : "The merge failed (see the log).";
        merge = false;
    }
    if ("groupOrders".equals(oper))
    {
        LinkedHashSet<String> groups = new LinkedHashSet<String>();
        for (String uid : studies)
        {
            Properties p = StudyToolbox.getStudyProperties(uid, new String[] { "PSYU" }, ims);
            if (null != p && p.getProperty("PSYU").length() > 0)
            {
                groups.add(p.getProperty("PSYU"));
            }
        }
        message = groups.size() < 2 ? "Check the orders of two order groups or more to group them."
            : GroupOrders.groupOrders(ims, groups.toArray(new String[0])) ? groups.size() + " order groups made one."
            : "The orders could not be grouped: only orders can.";
    }
    if ("ungroupOrders".equals(oper))
    {
        List<String> orders = ordersOfGroup(ims.imRequest.getVal("cOrderGroup"));
        message = orders.size() > 1 && GroupOrders.ungroupOrders(ims, orders.toArray(new String[0]), false)
            ? orders.size() + " orders ungrouped." : "The orders could not be ungrouped.";
    }

    TabBean tabBean = (TabBean) ims.sessionStuff.get("tabbean");
    out.println("<HTML><HEAD><TITLE>Worklist</TITLE>" + imHead + "</HEAD><BODY>");
    tabBean.writeHeader(ims, "White", false);
    Table.printCommonScript(ims);

    if ("delete".equals(oper) || "folder".equals(oper))
    {
        // the studies and what to do with them
        boolean delete = "delete".equals(oper);
        out.println("<FORM name=\"fwd\" method=\"POST\" action=\"/cases/index.jsp\">");
        out.println("<INPUT type=hidden name=cOper value=\"" + (delete ? "doDelete" : "toFolder") + "\">");
        out.println("<INPUT type=hidden name=cFolder value=\"" + Helper.htmlEncode(folder) + "\">");
        for (String uid : delete ? good.toArray(new String[0]) : studies)
        {
            out.println("<INPUT type=hidden name=cStudy value=\"" + Helper.htmlEncode(uid) + "\">");
        }
        if (delete && good.isEmpty())
        {
            out.println("<H3>These studies can't be deleted:</H3>");
        }
        else
        {
            out.println("<H3>" + (!delete ? "Into a folder:" : folder.length() > 0 ? "Take out of " + Helper.htmlEncode(folder) + ":" : "Delete:") + "</H3>");
            out.println(OperToolbox.getPatientNames(delete ? good.toArray(new String[0]) : studies, ims).getStudiesTable());
        }
        if (delete && !bad.isEmpty() && !good.isEmpty())
        {
            out.println("<H3>These studies can't be deleted:</H3>");
        }
        if (delete && !bad.isEmpty())
        {
            out.println(OperToolbox.getPatientNames(bad.toArray(new String[0]), ims).getStudiesTable());
        }
        out.println("<P>");
        if (!delete)
        {
            out.println("<TABLE border=0 cellpadding=2 cellspacing=0 width=\"100%\">");
            FolderToolbox.printFolderFwdForm("", ims);
            out.println("</TABLE><P><SCRIPT language=\"JavaScript\">getInputButton('Add', 'Add the studies')</SCRIPT>");
        }
        else if (!good.isEmpty())
        {
            if (folder.length() == 0)
            {
                out.println("Delete <SELECT name=cRule><OPTION value=\"\">the whole study</OPTION>"
                    + "<OPTION value=\"report\">only the reports</OPTION><OPTION value=\"!report\">all but the reports</OPTION></SELECT>");
            }
            out.println("<SCRIPT language=\"JavaScript\">getInputButton('Delete', 'Delete the studies')</SCRIPT>");
        }
        out.println("&nbsp;<A href=\"/cases/index.jsp" + (folder.length() > 0 ? "?cFolder=" + Helper.URLEncode(folder) : "")
            + "\"><SCRIPT language=\"JavaScript\">getButton('Back')</SCRIPT></A></FORM></BODY></HTML>");
        return;
    }

    if (merge)
    {
        // the studies, each a result of its own, merged by date; the primary study's radio
        TableDescriptor td = new TableDescriptor("/cases/index.jsp", false, false, false, true);
        td.setFieldManager(studyFields);
        TableParams tp = new TableParams();
        tp.setFields(new String[] { "PANM", "PAID", "DATE", "MODY", "NIMG", "SYUI" });
        tp.setSort(new String[] { "a_DATE" });
        Result[] parts = new Result[studies.length];
        for (int i = 0; i < studies.length; i++)
        {
            TableParams one = new TableParams();
            one.setFields(tp.getFields());
            one.setSort(tp.getSort());
            Properties f = new Properties();
            f.setProperty("SYUI", "\"" + studies[i] + "\"");
            one.setFilters(f);
            parts[i] = new LimitedSQLResult(studyFields, one, null, 1);
        }
        td.setTableParams(tp);
        td.addCell(new ActionCell(td, "SYUI", new Action[] { new MergeAction(td.getTableProperties(), null, problems, mayMerge, hovers) }), null);
        td.setResult(new IMMergeResult(parts, studyFields, tp, null));
        hovers.printJS(ims);
        hovers.printHoverDiv(ims);
        out.println("<FORM name=\"fwd\" method=\"POST\" action=\"/cases/index.jsp\"><H3>Merge:</H3>");
        out.println("<INPUT type=hidden name=cOper value=\"doMerge\">");
        for (String uid : studies)
        {
            out.println("<INPUT type=hidden name=cStudy value=\"" + Helper.htmlEncode(uid) + "\">");
        }
        new Table(td).print(ims);
        out.println("<P>" + (!problems.isEmpty() ? "These studies can't be merged (the marked ones). "
            : mayMerge ? "The other studies and their objects join the primary study. "
            + "<SCRIPT language=\"JavaScript\">getInputButton('Merge', 'Merge the studies')</SCRIPT>" : ""));
        out.println("&nbsp;<A href=\"/cases/index.jsp\"><SCRIPT language=\"JavaScript\">getButton('Back')</SCRIPT></A></FORM></BODY></HTML>");
        return;
    }

    String source = ims.imRequest.getVal("qf_RSRC");
    TableDescriptor td = new TableDescriptor("/cases/index.jsp");
    td.setFieldManager(source.length() > 0 ? new ArchivesFieldManager(ArchivesFieldManager.ALL_ARCHIVES) : new IMSQLFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"),
        new String[] { IMEnvBase.getEnv("STUDYTBL"), IMEnvBase.getEnv("OBJECTTBL") }));
    td.setTableParams(new WorklistTableParams(ims, ims.getProfileUser(), ims.hasRight("A"), ims.isRegisteredViewer()));
    td.addTopCell(new ListsTopCell(0, td, ims.regID, ims.hasRight("A")));
    Properties batchProps = new Properties();
    ComboAction batch = new ComboAction(td, ComboAction.TYPE_BATCH, ims.regRights, batchProps);
    BatchHeader header = new BatchHeader(td, new Action[] { batch });
    if (source.length() > 0)
    {
        td.addCell(new ActionCell(td, "SYUI", new Action[] { new ArchiveCheckbox(td.getTableProperties()),
            new ArchiveAction(td, "SYUI", "/archive/get.jsp?cDevStudy=$$RSRC$$+$$SYUI$$") }), header);
        td.setResult(new ArchivesResult(td, null));
    }
    else
    {
    // an order's row also has its order group menu, with the number of orders in the group
    Properties orderProps = new Properties();
    orderProps.setProperty("cBack", "/cases/index.jsp");
    final ComboAction orderGroup = new ComboAction(td, ComboAction.TYPE_ORDERGROUP, ims.regRights, orderProps);
    Action orderMenu = new Action(td.getTableProperties(), "SYUI")
    {
        public String getContent(IMSession s, Result r, String id) throws java.io.IOException
        {
            if (!StudyToolbox.isOrder(r.getValue("SYUI")))
            {
                return "";
            }
            Properties row = new Properties();
            row.setProperty("PSYU", r.getValue("PSYU", ""));
            try
            {
                row.setProperty("ONUM", "" + ordersOfGroup(r.getValue("PSYU", "")).size());
            }
            catch (java.sql.SQLException e)
            {
                throw new java.io.IOException(e);
            }
            return orderGroup.getContent(s, new SingleRowResult(null, null, row), id);
        }
    };
    td.addCell(new ActionCell(td, "SYUI", new Action[] {
        new CheckboxAction(td.getTableProperties(), "SYUI", "cStudy", null),
        new ComboAction(td, null, ims.regRights, Integer.MAX_VALUE, false), orderMenu }), header);
    // with the fields the row menu reads
    WorklistResult result = new WorklistResult(ims, td, false)
    {
        {
            m_requiredFields = new String[] { "SYUI", "PANM", "SSUI", "STAT", "NIMG", "CHGD", "NSRC", "SONR", "PSYU" };
        }
    };
    td.setResult(result);
    }
%>
<FORM name="worklist" method="GET" action="/cases/index.jsp">
<INPUT type=hidden name=cOper value="">
<INPUT type=hidden name=cFolder value="<%= Helper.htmlEncode(folder) %>">
<% if (ims.imRequest.getVal("cList_0").length() > 0) { %>
<INPUT type=hidden name=cList_0 value="<%= Helper.htmlEncode(ims.imRequest.getVal("cList_0")) %>">
<% } %>
<% if (message.length() > 0) { %><P class=BgLight><%= message %></P><% } %>
Search <SELECT name=qf_RSRC onChange="this.form.submit()"><OPTION value="">the worklist</OPTION>
<% for (String s : new IMTypeRSRC().enumValues(new ArchivesFieldManager(ArchivesFieldManager.ALL_ARCHIVES))) { %>
<OPTION value="<%= Helper.htmlEncode(s) %>"<%= s.equals(source) ? " selected" : "" %>><%= Helper.htmlEncode(s) %></OPTION>
<% } %>
<OPTION value="*"<%= "*".equals(source) ? " selected" : "" %>>all archives</OPTION></SELECT>
<% new Table(td).print(ims); %>
<% if (ims.hasRight("I")) { %>
<P><SCRIPT language="JavaScript">
function saveList(form)
{
    form.action = '/cases/lists.jsp';
    form.cOper.value = 'save';
    form.submit();
}
</SCRIPT>
<% if (folder.length() == 0) { %>Save the list as <INPUT type=text name=cSaveAs size=16><% } %>
<INPUT type=button class=Button value="Save <%= folder.length() == 0 ? "list" : "folder view" %>" onClick="saveList(this.form)">
<% } %>
</FORM>
</BODY></HTML>
