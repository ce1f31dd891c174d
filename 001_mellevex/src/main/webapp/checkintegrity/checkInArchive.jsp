<%-- A peer's ArchiveChecker asks whether this archive holds an object (multipart: cStudy, cObject,
     cFile its canonized dump, cIgnoreEditChanges, cDebug) or, after PENDING, whether the study's
     values (cFieldsNum, cField_i/cValue_i) match the archive filters: ArchiveListChecker answers in
     "#RESULT:", "#CODE:" and "#MESSAGE:" lines. --%>
<% request.setAttribute("mellevex.noLogin", "true"); %>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.checkintegrity.ArchiveListChecker" contentType="text/plain; charset=UTF-8" %>
<%
    ArchiveListChecker.checkInArchive(ims.getMpRequest(), out);
%>
