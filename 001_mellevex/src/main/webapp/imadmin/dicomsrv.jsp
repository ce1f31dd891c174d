<%-- The bundle upload of the server's settings, for administrators (right A): a ZIP file (multipart
     field bundle) whose files under data/main/, var/conf/ and etc/product.conf are put into the
     server's folders (BundleManager.checkForBundleUpload); what was applied, denied or failed is
     shown as BundleManager reports it (IMGeneralException back to this page). --%>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.util.BundleManager" %>
<%
    if (!ims.hasRight("A"))
    {
        throw new IMException("The DICOM server settings are for administrators.");
    }
    BundleManager.checkForBundleUpload(ims);
    TabBean tabBean = (TabBean) ims.sessionStuff.get("tabbean");
%>
<HTML><HEAD><TITLE>DICOM Server</TITLE><%= imHead %></HEAD><BODY>
<% tabBean.writeHeader(ims, "White", false); %>
<FORM name="bundle" method="POST" action="/imadmin/dicomsrv.jsp" enctype="multipart/form-data">
<H3>Settings bundle</H3>
A ZIP file of settings (data/main/..., var/conf/..., etc/product.conf):
<INPUT type=file name=bundle>
<SCRIPT language="JavaScript">getInputButton('Upload', 'Apply the bundle')</SCRIPT>
</FORM>
</BODY></HTML>
