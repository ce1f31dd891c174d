<%-- A peer's SetStudyPrp or StealOwnership asks for the change oper (passownership,
     removereference) of the state of the study: done here for the calling peer
     (SetStudyPrp.changeStudyProperty); the answer is true when done, else false. --%>
<% request.setAttribute("mellevex.noLogin", "true"); %>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="cases.SetStudyPrp, mellevex.jsputil.DotcomToolbox, mellevex.taskd.IMScriptContext" contentType="text/plain; charset=UTF-8" %>
<%
    out.print(SetStudyPrp.changeStudyProperty(request.getParameter("study"), request.getParameter("oper"),
        DotcomToolbox.getCallerDevice(ims), IMScriptContext.readJobContextFrom(request)));
%>
