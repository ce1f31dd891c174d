<%-- The upload of the applets FileUploader and StudyUploader (ep.clients.UploadTask): the multipart
     part cFile, saved under $TMP; the answer is FILE:<name of the saved file> (UploadToolbox). --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.jsputil.UploadToolbox" contentType="text/plain; charset=UTF-8" %>
<%
    out.print(UploadToolbox.receiveUpload(ims));
%>
