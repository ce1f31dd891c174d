<%-- FileUploader goes here after uploading a DICOMDIR (cTempName, the name upload.jsp answered;
     cStudydir, its folder on the client): the studies it lists (imtables.DicomDirResult), page by
     page (the next pages come from the cached rows, cResultID; the filter form names the file again). --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="java.io.File, mellevex.imsession.IMEnvBase, mellevex.jsputil.UploadToolbox, mellevex.tables.*, mellevex.imtables.*" %>
<%
    String tempName = (null == request.getParameter("cTempName")) ? "" : request.getParameter("cTempName");
    String studydir = (null == request.getParameter("cStudydir")) ? "" : request.getParameter("cStudydir");
    File dicomdir = UploadToolbox.getUpload(tempName);
    TableDescriptor td = new TableDescriptor("/iface/dicomdir.jsp");
    td.setFieldManager(new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), "DICOMDIR"));
    td.setTableParams(new WorklistTableParams(ims, ims.regID, true, false));
    DicomDirResult r = new DicomDirResult(td, (null == dicomdir) ? null : dicomdir.getPath());
    r.setCleanupOnClose(false);
    td.setResult(r);
%>
<HTML><HEAD><TITLE>DICOMDIR</TITLE>
<%= imHead %>
</HEAD><BODY>
<H3>Studies of the DICOMDIR<%= (0 == studydir.length()) ? "" : " in " + Helper.htmlEncode(studydir) %></H3>
<FORM action="/iface/dicomdir.jsp" method=GET>
<INPUT type=hidden name=cTempName value="<%= Helper.htmlEncode(tempName) %>">
<INPUT type=hidden name=cStudydir value="<%= Helper.htmlEncode(studydir) %>">
<% new Table(td).print(ims); %>
</FORM>
</BODY></HTML>
