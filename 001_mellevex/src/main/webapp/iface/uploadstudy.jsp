<%-- StudyUploader goes here after uploading a zipped study folder (cStudyTempName, the name
     upload.jsp answered): its DICOM objects are handed to registration as received objects
     (UploadToolbox.registerStudy, cases.Dcreg). The applet's cContext is passed along but nothing
     in the code says what it is for, so it is not used. --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="java.io.File, java.util.List, mellevex.jsputil.UploadToolbox" %>
<%
    File zip = UploadToolbox.getUpload(request.getParameter("cStudyTempName"));
    if (null == zip)
    {
        throw new IMException("No uploaded study " + request.getParameter("cStudyTempName"));
    }
    List<String> objects = UploadToolbox.registerStudy(ims, zip);
%>
<HTML><HEAD><TITLE>Study upload</TITLE>
<%= imHead %>
</HEAD><BODY>
<H3><%= objects.size() %> objects are being registered</H3>
<% for (String o : objects) { %><%= Helper.htmlEncode(o) %><BR>
<% } %>
</BODY></HTML>
