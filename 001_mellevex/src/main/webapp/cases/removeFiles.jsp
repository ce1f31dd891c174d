<%-- A peer's RemoveFilesFromPeer removes the objects cFile (repeated) of the study cStudy for the
     user cUser: removed here as well (StudyRemover.removeFiles), but not sent back to the calling
     peer; the answer is "#RESULT: OK", else "#RESULT: FAILED". --%>
<% request.setAttribute("mellevex.noLogin", "true"); %>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="java.util.Arrays, mellevex.dcprocessing.StudyRemover, mellevex.jsputil.DotcomToolbox, mellevex.taskd.IMScriptContext" contentType="text/plain; charset=UTF-8" %>
<%
    String[] files = request.getParameterValues("cFile");
    boolean ok = null != files && StudyRemover.removeFiles(IMScriptContext.readJobContextFrom(request), request.getParameter("cStudy"),
        DotcomToolbox.getCallerDevice(ims), request.getParameter("cUser"), Arrays.asList(files));
    out.println("#RESULT: " + (ok ? "OK" : "FAILED"));
%>
