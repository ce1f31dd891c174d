<%-- Retrieves studies (the retrieve links of ArchiveAction and ComboAction, the checkboxes of
     ArchiveCheckbox): cDevStudy "<RSRC> <SYUI>", once or more. A study of this server's archive
     (RSRC its id) is got by the task archive.Get (with cForce=true and right A also an obsolete
     one), one of a query/retrieve device ("<device>@<this server>") by $QR_HOME/retrieve.sh; a
     study on another server can't be retrieved from here. --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.taskd.IMScriptContext, mellevex.dotcom.DotcomConfig, mellevex.imsession.IMEnvBase" %>
<%
    String[] devStudies = request.getParameterValues("cDevStudy");
    if (null == devStudies)
    {
        throw new IMException("No study to retrieve.");
    }
    boolean force = "true".equals(ims.imRequest.getVal("cForce")) && ims.hasRight("A");
    String self = DotcomConfig.selfId();
    StringBuffer done = new StringBuffer();
    for (String devStudy : devStudies)
    {
        int sep = devStudy.indexOf(' ');
        String source = (sep < 0) ? "" : devStudy.substring(0, sep);
        String study = devStudy.substring(sep + 1).trim();
        String quoted = "\"" + study.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        String type, command, kind;
        if (source.equals(self))
        {
            type = "GET_OBJECT";
            kind = "class";
            command = Helper.convertPathForJavaTask(IMEnvBase.getEnv("ARCHIVE_HOME")) + ".Get " + (force ? "-f " : "") + "-s " + quoted;
        }
        else if (source.indexOf('@') > 0 && source.endsWith("@" + self))
        {
            type = "QR_RETRIEVE";
            kind = "sh";
            command = IMEnvBase.getEnv("QR_HOME") + "/retrieve.sh \"" + source.substring(0, source.indexOf('@')) + "\" " + quoted;
        }
        else
        {
            done.append("<LI>" + Helper.htmlEncode(study) + " is on " + Helper.htmlEncode(source) + ": it can't be retrieved from here.");
            continue;
        }
        IMScriptContext ctx = new IMScriptContext(new IMScriptContext.JobInfo(ims.regID, "Retrieve " + study));
        boolean ok = ctx.createChildTask(type, command, kind);
        Helper.INFOLOG(ims.regID + " retrieves " + study + " from " + source + (ok ? "" : ": queueing failed"));
        done.append("<LI>" + Helper.htmlEncode(study) + (ok ? ": the retrieve is queued." : ": the retrieve could not be queued."));
    }
    TabBean tabBean = (TabBean) ims.sessionStuff.get("tabbean");
%>
<HTML><HEAD><TITLE>Retrieve</TITLE><%= imHead %></HEAD><BODY>
<% tabBean.writeHeader(ims, "White", false); %>
<H3>Retrieve</H3><UL><%= done %></UL>
<A href="/cases/index.jsp"><SCRIPT language="JavaScript">getButton('Back')</SCRIPT></A>
</BODY></HTML>
