<%-- The folder operations of FolderToolbox, for the pages' folder menus (mellevex.js folderOper) and
     for peers (FolderToolbox through mellevex.util.Proxy, user in the IMUserID header):
       cOper=createFolder      cFolder (<user>/<folder>), cAcceptExisting=true: an existing one is fine
       cOper=renameFolder      cFolder, cNewName (the folder part), cProxied=true: not up to the parent
       cOper=deleteFolder      cFolder
       cOper=addToFolder       cStudyUid, cFolder (none: the worklist), cStatically=true: a copy
       cOper=removeFromFolder  cStudyUid, cFolder
       cOper=detachShortcut    cStudyUid
     The reply is text: "#STYIUID: <uid>" of the study made (addToFolder) or detached, then OK; on
     failure "#ERROR: <message>", then FAILED. A user works on his own folders only, an
     administrator (right A) on all. --%>
<% request.setAttribute("mellevex.noLogin", "true"); %>
<%@ include file="/WEB-INF/imsession.jspf" %>
<%@ page import="mellevex.jsputil.FolderToolbox, mellevex.jsputil.DotcomToolbox" contentType="text/plain; charset=UTF-8" %>
<%
    String oper = ims.imRequest.getVal("cOper");
    String folder = ims.imRequest.getVal("cFolder");
    String study = ims.imRequest.getVal("cStudyUid");
    try
    {
        if (null == ims.regID)
        {
            if (null == DotcomToolbox.getCallerDevice(ims) || null == request.getHeader("IMUserID"))
            {
                throw new IMException("Not logged in");
            }
            ims.regID = request.getHeader("IMUserID");
            ims.regRights = "A";
        }
        if (folder.length() > 0 && !ims.hasRight("A") && !FolderToolbox.decomposeFolderName(folder)[0].equals(ims.regID))
        {
            throw new IMException("The folder " + folder + " is not yours");
        }
        if ("createFolder".equals(oper))
        {
            FolderToolbox.createFolder(ims, folder, "true".equals(ims.imRequest.getVal("cAcceptExisting")));
        }
        else if ("renameFolder".equals(oper))
        {
            FolderToolbox.renameFolder(ims, folder, ims.imRequest.getVal("cNewName"), "true".equals(ims.imRequest.getVal("cProxied")));
        }
        else if ("deleteFolder".equals(oper))
        {
            FolderToolbox.deleteFolder(ims, folder, ims.regID);
        }
        else if ("addToFolder".equals(oper))
        {
            String uid = FolderToolbox.addToFolder(ims, folder.length() == 0 ? null : folder, study,
                "true".equals(ims.imRequest.getVal("cStatically")), null);
            if (null == uid)
            {
                throw new IMException("The study " + study + " could not be added");
            }
            out.println("#STYIUID: " + uid);
        }
        else if ("removeFromFolder".equals(oper))
        {
            FolderToolbox.removeFromFolder(ims, folder, study, ims.regID);
        }
        else if ("detachShortcut".equals(oper))
        {
            FolderToolbox.detachShortcut(ims, study);
            out.println("#STYIUID: " + study);
        }
        else
        {
            throw new IMException("Unknown operation " + oper);
        }
        out.print("OK");
    }
    catch (Exception e)
    {
        Helper.ERRORLOG("folderOper.jsp", oper + " " + folder + " " + study + ": " + Helper.throwable2String(e));
        String msg = (null == e.getMessage()) ? e.toString() : e.getMessage();
        out.println("#ERROR: " + (null == msg ? "" : msg.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()));
        out.print("FAILED");
    }
%>
