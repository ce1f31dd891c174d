<%-- The relevant studies of a study (cStudy; the row menu of the worklist): its patient's other
     studies here, in this server's archive, on the query/retrieve devices and peers that offer
     auto-retrieve, as PriorToolbox.getPriorResult lists them for prior.AutoRetrieve (RelevantResult).
     Per study a checkbox (cStudy) and RelevantAction: the lock symbol, then the view (the study on
     the worklist), retrieve (ArchiveAction), folder and edit (merge with the study) slots; the
     checked studies go to the worklist's batch menu (RelevantBatch). --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.tables.*, mellevex.imtables.*, mellevex.jsputil.PriorToolbox, mellevex.imsession.IMEnvBase, java.util.Properties" %>
<%
    String study = ims.imRequest.getVal("cStudy");
    if (study.length() == 0)
    {
        throw new IMException("No study.");
    }
    TabBean tabBean = (TabBean) ims.sessionStuff.get("tabbean");
    out.println("<HTML><HEAD><TITLE>Relevant studies</TITLE>" + imHead + "</HEAD><BODY>");
    tabBean.writeHeader(ims, "White", false);
    Table.printCommonScript(ims);

    TableParams tp = PriorToolbox.createTableParams(ims);
    tp.setFields(new String[] { "PANM", "PAID", "DATE", "MODY", "NIMG", "RSRC" });
    TableDescriptor td = new TableDescriptor("/cases/relevant.jsp", false, false, false, true);
    td.setFieldManager(new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), IMEnvBase.getEnv("STUDYTBL")));
    td.setTableParams(tp);
    String q = Helper.URLEncode(study);
    Action[] slots = new Action[] {
        new LinkAction(td, "SYUI", "/cases/index.jsp?qf_SYUI=$$SYUI$$",
            "<script language=\"JavaScript\">getImage(\"view\", 16, 20, \" alt=\\\"On the worklist\\\"\");</script>", "On the worklist"),
        new ArchiveAction(td, "SYUI", "/archive/get.jsp?cDevStudy=$$RSRC$$+$$SYUI$$"),
        new LinkAction(td, "SYUI", "/cases/index.jsp?cOper=folder&cStudy=$$SYUI$$",
            "<script language=\"JavaScript\">getImage(\"folder\", 16, 20, \" alt=\\\"Add to folder\\\"\");</script>", "Add to folder"),
        new LinkAction(td, "SYUI", "/cases/index.jsp?cOper=merge&cStudy=" + q + "&cStudy=$$SYUI$$",
            "<script language=\"JavaScript\">getImage(\"merge\", 16, 20, \" alt=\\\"Merge with the study\\\"\");</script>", "Merge with the study") };
    String[] placeHolders = new String[] { "&nbsp;", "&nbsp;", "&nbsp;", "&nbsp;" };
    td.addCell(new ActionCell(td, "SYUI", new Action[] {
        new CheckboxAction(td.getTableProperties(), "SYUI", "cStudy", null),
        new RelevantAction(td.getTableProperties(), slots, placeHolders) }),
        new RelevantBatch(td, new Action[] { new ComboAction(td, ComboAction.TYPE_BATCH, ims.regRights, new Properties()) }));
    td.setResult(PriorToolbox.getPriorResult(ims, study, tp, 0, new String[] { "SYUI", "SSUI", "NIMG", "RSRC" }, false));
%>
<H3>Relevant studies</H3>
<FORM name="worklist" method="POST" action="/cases/index.jsp">
<INPUT type=hidden name=cOper value="">
<% new Table(td).print(ims); %>
<A href="/cases/index.jsp"><SCRIPT language="JavaScript">getButton('Back')</SCRIPT></A>
</FORM>
</BODY></HTML>
