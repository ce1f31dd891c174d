/*
 * Renders a table row's action control as an HTML script element that calls one of several
 * client-side combo functions, chosen by m_type. Batch types emit a single call that carries only
 * the rights string. The other types read values from the row's Result and, depending on the type,
 * from the database, study lock state, device configuration and file system, then pass them as
 * JavaScript literals. Strings are quoted by hand, names are escaped with protect and
 * jsStringEscape or URL-encoded, and null values are written as the bare literal null. The
 * TYPE_NORMAL rendering uses the table descriptor, retrieve action, status limit and optional lock
 * manager, which only the first constructor sets.
 */
package mellevex.imtables;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.EditToolbox;
import mellevex.jsputil.FolderToolbox;
import mellevex.jsputil.PriorToolbox;
import mellevex.jsputil.RedirectToolbox;
import mellevex.lists.GenericUserList;
import mellevex.tables.Action;
import mellevex.tables.Cell;
import mellevex.tables.FieldManager;
import mellevex.tables.LinkAction;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.IMLock;
import mellevex.util.LockStatManager;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class ComboAction extends Action
{

  public static final int TYPE_NORMAL = 0;
  public static final int TYPE_BATCH  = 1;
  public static final int TYPE_LIST   = 2;
  public static final int TYPE_LIST_BATCH = 3;
  public static final int TYPE_FOLDER = 4;
  public static final int TYPE_QR = 5;
  public static final int TYPE_MEDIA = 6;
  public static final int TYPE_ORDERGROUP = 7;
  public static final int TYPE_TASK = 8;
  public static final int TYPE_TASK_BATCH = 9;
  /**
   * Fixed at construction. getContent dispatches on it and throws for a value it does not handle.
   */
  private final int m_type;

  private String             m_rights;
  private int                m_maxStat;
  private TableDescriptor    m_tableDescriptor;
  private Properties         m_extraPars;
  private Action m_retrieveAction = null;
  /**
   * When null, the lock owner of each row is read through IMLock; otherwise this manager is asked.
   */
  private LockStatManager     m_lockStatMan; 
  
/**
 * Set only for TYPE_LIST, from the listType extra parameter, and passed to
 * GenericUserList.isDeletable.
 */
private int                listType;

  public ComboAction(TableDescriptor table, String header, String rights,
      int maxStat, boolean isRefreshing, LockStatManager lockStatMan)
  {
    super(table.getTableProperties(), header);
    m_type = TYPE_NORMAL;
    m_rights = rights;
    m_maxStat = maxStat;
    m_tableDescriptor = table;
    
    // Used in place of the combo for rows whose record source is not LOCAL. The $$ placeholders
    // are part of the template handed to LinkAction.
    m_retrieveAction = new LinkAction(m_tableDescriptor,"SYUI","/archive/get.jsp?cDevStudy=$$RSRC$$+$$SYUI$$",
           "<script language=\"JavaScript\">getImage(\"get\", 16, 20, \" alt=\\\"Retrieve $$PANM$$\\\"\");</script>","Retrieve $$PANM$$");
    m_isRefreshing = isRefreshing;
    m_lockStatMan = lockStatMan;
  }
  
  public ComboAction(TableDescriptor table, String header, String rights,
      int  maxStat,boolean isRefreshing)
  {
    this(table, header, rights, maxStat, isRefreshing, null);
  }

  /**
   * Passes stat as the type and resID as the rights, with empty extra parameters. TYPE_LIST needs
   * a listType property, which this constructor does not supply.
   */
  public ComboAction(TableDescriptor table, int stat, String resID)
  {
    this(table, stat, resID, new Properties());
  }

  public ComboAction(TableDescriptor tableDescriptor, int type, String rights,
      Properties extraParameters)
  {
    super(tableDescriptor.getTableProperties(), null);
    m_extraPars = extraParameters;
    m_type = type;
    m_rights = rights;
    if (type == TYPE_LIST)
    {
      // Throws NumberFormatException when listType is missing or not an integer, so TYPE_LIST
      // requires it in extraParameters.
      listType = Integer.parseInt(extraParameters.getProperty("listType"));
    }
  }

  /**
   * Backslashes and double quotes get a backslash in front, and single quotes become backticks;
   * for example a'b becomes a`b.
   */
  private String protect(String s)
  {
    s = Helper.replace(s, "\\", "\\\\");
    s = Helper.replace(s, "\"", "\\\"");
    s = Helper.replace(s, "'", "`");

    return (s);
  }

  private static String jsStringEscape(String s)
  {
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>'
          || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029)
      {
        sb.append(String.format("\\u%04x", (int) c));
      }
      else
      {
        sb.append(c);
      }
    }
    return (sb.toString());
  }

  public void addRights(String rights)
  {
    // Appends to the existing rights. A null value is replaced, so the result does not start with
    // the text null.
    if (m_rights == null)
    {
      m_rights = rights;
    }
    else
      m_rights += rights;
  }

  public String getContent(IMSession is, Result result, String rid)
      throws IOException
  {

    // The three batch types ignore result and may be rendered without one; every other type
    // requires a non-null result.
    if (m_type == TYPE_BATCH)
    {
      return (
          "<SCRIPT language=\"JavaScript\">comboWriteBatch(\"" + m_rights
              + "\");" + "</SCRIPT>\n");
    }
    else if (m_type == TYPE_LIST_BATCH)
    {
      return (
          "<SCRIPT language=\"JavaScript\">comboWriteListBatch(\"" + m_rights
              + "\");" + "</SCRIPT>\n");
    }
    else if(m_type == TYPE_TASK_BATCH)
    {
      return(
          "<SCRIPT language=\"JavaScript\">comboWriteTaskBatch(\"" + m_rights
          + "\");" + "</SCRIPT>\n");

    }
    else
    {
      if (result == null)
      { throw new RuntimeException(
          "ComboAction::null result in non-Batch printContentPage()"); }
      if (m_type == TYPE_LIST)
      {
        return (getListContent(is, result));
      }
      else if (m_type == TYPE_FOLDER)
      {
        return (getFolderContent(result));
      }
      else if(m_type == TYPE_TASK)
      {
        return(getTaskContent(result));
      }
      else if(m_type == TYPE_QR)
      {
        return(getQRContent(is,result));
      }
      else if(m_type == TYPE_MEDIA)
      {
        return(getMediaContent(result));
      }
      else if(m_type == TYPE_ORDERGROUP)
      {
        return(getOrderGroupContent(result));
      }
      else if(m_type == TYPE_NORMAL)
      {
        return(getWorkListContent(is, result, rid));
      }
      else
      {
        throw(new RuntimeException("ComboAction:Unhandled type: "+m_type));
      }
    }

  }

  private String getWorkListContent(IMSession is, Result result, String rid) throws IOException
  {
    // Non-local rows are rendered entirely by the retrieve action, and nothing below runs for
    // them.
    if(!"LOCAL".equals(result.getRecordSource()))
    {
      // handle non-local study - always retrieve
      return(m_retrieveAction.getContent(is, result));
    }
    
    String sImg = result.getValue("NIMG", "0");

    String sChgd = result.getValue("CHGD");
    String sNsrc = result.getValue("NSRC", "1");
    String sSonr = result.getValue("SONR", "");
    String sCurrentStat = result.getValue("STAT");
    sCurrentStat = IMType.getTypeForColid("STAT").displayFieldText(sCurrentStat, "STAT", result,null);
    sCurrentStat = Helper.htmlEncode(sCurrentStat);
    boolean bHandleChange = true;
    // Compares the HTML-encoded display text of STAT, not the stored value.
    boolean bViewed = !"Unviewed".equals(sCurrentStat);


    String sChangedPresentation = IMTypeCHGD.getChangedPresentation();
    boolean bChanged = false;

    // In anyChange mode a viewed row is marked when CHGD differs from CHANGEDSTATES[0]. In newOnly
    // mode it is marked when CHGD equals CHANGEDSTATES[2]. Any other mode leaves bChanged false.
    if ("anyChange".equals(sChangedPresentation))
    {
      bChanged = bHandleChange
          && (!IMTypeCHGD.CHANGEDSTATES[0].equals(sChgd)) & bViewed;
    }
    else if ("newOnly".equals(sChangedPresentation))
    {
      bChanged = bHandleChange
          & IMTypeCHGD.CHANGEDSTATES[2].equals(sChgd)
          & bViewed;
    }

    // Unparsable NIMG, NSRC and STAT values fall back to 0, 1 and 0. A missing STAT defaults to --
    // and therefore also gives 0.
    int sImgInt = 0;
    try
    {
      sImgInt = Integer.parseInt(sImg);
    }
    catch (Throwable t)
    {
    }
    ;

    int sNsrcInt = 1;
    try
    {
      sNsrcInt = Integer.parseInt(sNsrc);
    }
    catch (Throwable t)
    {
    }
    ;

    FieldManager fm = m_tableDescriptor.getFieldManager();

    final String sSynonym = "PANM";

    String value = result.getValue(sSynonym);
    String patName = fm.displayText(value, sSynonym, result, null);

    patName = jsStringEscape(protect(patName));

    String sUid = result.getValue("SYUI");
    String sSSUI = result.getValue("SSUI");
    
    // The row counts as a proxy when SYUI and SSUI differ.
    boolean bProxy = (!sUid.equals(sSSUI));
    
    String sFolder = is.imRequest.getVal("cFolder");

    String sStat = result.getValue("STAT", "--");
    int iStat = 0;
    try
    {
      iStat = Integer.parseInt(sStat);
    }
    catch (Throwable t)
    {
    };

    boolean bEditable = false;

    // The study is editable unless isStudyEditable throws IMGeneralException.
    try
    {
      EditToolbox.isStudyEditable(sUid, "", "");
      bEditable = true;
    }
    catch (IMGeneralException iex)
    {
    }
    ;

    boolean bNoProxy = true;
    String sLockOwner = null;

    // Without a lock manager, the local lock is checked only when Dotcom reports no proxy for
    // SSUI. If that lookup throws, bNoProxy stays true. A missing or unlocked lock yields no
    // owner.
    if(m_lockStatMan == null)
    {
      try
      {
        bNoProxy = Dotcom.getProxyID(is,sSSUI,false)==null;
      }
      catch(IMException ime)
      {
        Helper.DEBUG("ComboAction.getContent",Helper.throwable2String(ime));
      }
      catch(SQLException se)
      {
        Helper.DEBUG("ComboAction.getContent",Helper.throwable2String(se));
      }
      if(bNoProxy)
      {      
        IMLock l = IMLock.createLocalStudyLock(sUid,is);
        sLockOwner = (l == null) ? null : l.getLockOwner();
        if(l == null || !l.isLocked())
        {
          sLockOwner = null;
        }
      }      
    }
    else
    {
      sLockOwner = m_lockStatMan.getLockOwner(sUid);
    }
    
    // Compared before the owner is wrapped in quotes; a null owner gives false.
    boolean bOwnLock = is.regID.equals(sLockOwner);
    
    if(sLockOwner != null)
    {
      // Quoted for the script. A null owner is written as the bare literal null.
      sLockOwner="\""+sLockOwner+"\"";
    }
    
    String sLastFolder = null;
    // An empty cFolder drops the trailing folder argument entirely rather than passing an empty
    // string.
    if ("".equals(sFolder))
    {
      sLastFolder = null;
    }
    else
    {
      sLastFolder = sFolder;
    }

    String sFolderParameter = "";

    if (sLastFolder != null)
    {
      sFolderParameter = ", \"" + jsStringEscape(sLastFolder) + "\"";
    }

    boolean bNeedRedirect = false;
    String sRedirect = null;
    String sSelfID = "";

    // Records each redirect decision so it can be logged if any call in this block throws.
    // Whatever was decided before the throw is kept.
    StringBuffer stmp = new StringBuffer();
    try
    {
      DotcomDevice selfDevice = DotcomConfig.selfDevice();

      sSelfID = "\"" + Helper.URLEncode(selfDevice.getId()) + "\"";

      // A redirect is considered only for database-only devices. When an order flag file exists in
      // the study's data location, multiple clusters are also required. The redirect is dropped if
      // no closest redirect is found.
      bNeedRedirect = selfDevice.isDbOnly();
      stmp.append("needRedirect = " + bNeedRedirect + "\n");
      if (bNeedRedirect)
      {
        final File orderFlagFile = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, sUid)
            + "/.info/order");
        if (orderFlagFile.exists())
        {
          stmp.append("order flag file exists for " + sUid + "\n");
          bNeedRedirect = selfDevice.hasMultipleClusters();
          stmp.append("isDbOnly after hasMultipleClusters() " + bNeedRedirect + "\n");
        }
      }

      if (bNeedRedirect)
      {
        sRedirect = RedirectToolbox
            .getClosestRedirectForStudy(is, sUid);
        if (sRedirect == null)
        {
          bNeedRedirect = false;
        }
      }

    }
    catch (Throwable t)
    {
      Helper.DEBUG("ComboAction.getContent", stmp + ": "
          + Helper.throwable2String(t));

    }

    String sHttxHost = "\"" + is.httpx_host + "\"";

    if (sRedirect != null)
    {
      sRedirect = "\"" + sRedirect + "\"";
    }

    String sSessionID = null;

    if (is._sid != null)
    {
      sSessionID = "\"" + is._sid + "\"";
    }

    // SONR is sent only for negative status values.
    if (iStat >= 0)
    {
      sSonr = "";
    }

    // Status values above m_maxStat are reported as not allowed.
    boolean bAllowed = iStat <= m_maxStat;

    StringBuffer s = new StringBuffer(256);

    s.append("<SCRIPT language=\"JavaScript\">");

    if (rid == null)
    { throw new RuntimeException("ComboAction called without cellID."); }

    boolean bNetscape = is.isNetscape();

    // Netscape clients get the literal false in place of the quoted row id.
    String sRidForScript = bNetscape ? "false" : "\"" + rid + "\"";

    String sKey = IMKey.genStudyKey(sUid, is._sid);
    
    // The argument order must match comboWrite2Node on the client. A null redirect, session id or
    // lock owner appears as bare null; the other strings are quoted here or above.
    s
        .append("comboWrite2Node(" + sRidForScript + ", \"" + sUid + "\", "
            + "\"" + sKey + "\", "
            + "\"" + m_rights
            + "\", \"" + patName + "\", \"" + Cell.id2Row(rid) + "\", "
            + sImgInt + ", " + sNsrcInt + ", " + bAllowed + ", "
            + bEditable + ", " 
            + sLockOwner + ", "
            + bNoProxy + ", " + bNeedRedirect + ", " + sRedirect
            + ", " + sHttxHost + ", " + sSelfID + ", " + sSessionID + ", "
            + bChanged + ", "
            + bOwnLock + ", "
            + "\"" + sSonr + "\", " + bProxy
            + sFolderParameter + ");");
    s.append("</SCRIPT>\n");
    return (s.toString());
  }

  private String getOrderGroupContent(Result result)
  {
    String sFullUid;

    sFullUid = result.getValue("PSYU");
    
    // Taken from the extra parameters; when absent it is written as the quoted text null.
    String sCallback = m_extraPars.getProperty("cBack");
    
    String sONum = result.getValue("ONUM","0");
    int iONum = 0;
    try
    {
      iONum = Integer.parseInt(sONum);
    }
    catch(Throwable t)
    {};
    
    // PSYU is passed only for orders with an ONUM of 2 or more. A missing or unparsable ONUM
    // counts as 0 and gives an empty id.
    if(iONum<2)
    {
      sFullUid = "";
    }
    
    return("<SCRIPT language=\"JavaScript\">comboWriteOrderGrouping(\""+sFullUid+"\", \""+sCallback+"\");"
        + "</SCRIPT>\n");
  }
  
  private String getMediaContent(Result result)
  {
    String sUid;
    String sFullUid;

    sFullUid = result.getValue("SYUI");
    sUid = sFullUid;
    
    String patName = result.getValue("PANM");

     
    String selectStatement = "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL")
    + " where STYIUID=?";
    boolean bExists = false;

    // bExists reports whether SYUI has a row in the study table. Any failure is logged and treated
    // as not existing.
    try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(selectStatement))
    {
      stmt.setString(1, sUid);
      java.sql.ResultSet resultSet = stmt.executeQuery();

      bExists = resultSet.next();

    }
    catch (Throwable t)
    {
      Helper.DEBUG("ComboAction.getContent", selectStatement + ": "
          + Helper.throwable2String(t));

    }

 
    
    // String.valueOf turns a missing PANM into the text null rather than passing null to
    // jsStringEscape.
    return("<SCRIPT language=\"JavaScript\">comboWriteMedia(\""+m_rights+"\", \""+sUid+"\", \""+jsStringEscape(String.valueOf(patName))+"\", "+bExists+");"
        + "</SCRIPT>\n");
  }
  
  private String getQRContent(IMSession is,Result result) throws IOException
  {
    String sUid;
    String sFullUid;

    sFullUid = result.getValue("SYUI");
    sUid = sFullUid;
    
    String patName = result.getValue("PANM");

    String rsrc = result.getValue("RSRC");
    if (rsrc == null)
      rsrc = "";

    String urlRsrc = Helper.URLEncode(rsrc);
     
    String selectStatement = "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL")
    + " where STYIUID=?";
    boolean bExists = false;

    // Same existence check as in getMediaContent; failures are logged and leave bExists false.
    try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(selectStatement))
    {
      stmt.setString(1, sUid);
      java.sql.ResultSet resultSet = stmt.executeQuery();

      bExists = resultSet.next();

    }
    catch (Throwable t)
    {
      Helper.DEBUG("ComboAction.getContent", selectStatement + ": "
          + Helper.throwable2String(t));

    }

    boolean staged = PriorToolbox.isStagedQR(sUid);
    
    // True when the session's rights contain A.
    boolean removeStat = is.regRights.indexOf("A") > -1;
    
    return("<SCRIPT language=\"JavaScript\">comboWriteQR(\""+m_rights+"\", \""+urlRsrc+"\", \""+sUid+"\", \""+jsStringEscape(String.valueOf(patName))+"\", "+bExists+", "+staged+", "+removeStat+");"
+ "</SCRIPT>\n");
  }
  
  private String getTaskContent(Result result)
  {
    // A missing TSKF becomes an empty string before URL encoding.
    String taskURL = result.getValue("TSKF","");
    taskURL = Helper.URLEncode(taskURL);
    
    return(
        "<SCRIPT language=\"JavaScript\">comboWriteTask(\""+m_rights+"\", \""+taskURL+"\");"
        + "</SCRIPT>\n");
  }
  

  private String getFolderContent(Result result)
  {

    String sUserName = result.getValue("LUSR", "");
    String sUserEncoded = Helper.URLEncode(sUserName);

    String sListName = result.getValue("FLDR", "");
    // Only the second part of the decomposed FLDR name is shown, and it is URL-encoded.
    String sListVisName = FolderToolbox.decomposeFolderName(sListName)[1];
    
    sListName = Helper.URLEncode(sListVisName);
    return ("<SCRIPT language=\"JavaScript\">comboWriteFolder(\""
        + m_rights + "\"" + ", \"" + sUserEncoded + "\", \"" + sListName
        + "\");" + "</SCRIPT>\n");
  }

  private String getListContent(IMSession is, Result result)
  {
    // sUserName is LUSR after one URL encode and two decodes and is used for the rights checks.
    // sUserEncoded is LUSR encoded twice for the script.
    String sUserName = Helper.URLDecode(Helper.URLDecode(Helper
        .URLEncode(result.getValue("LUSR", ""))));
    String sUserEncoded = Helper.URLEncode(Helper.URLEncode(result.getValue(
        "LUSR", "")));
    // sListName is the encodeByRty form passed to the script. sListVisName is the raw LLST, used
    // for the deletability check, the filter file path and, after escaping, the visible name.
    String sListName = Helper.encodeByRty(result.getValue("LLST", ""));
    String sListVisName = result.getValue("LLST", "");
    boolean bDeletable = GenericUserList.isDeletable(listType, sUserName,
        sListVisName);
    String sCurrentRights = m_rights;

    // For group lists, whose owner starts with #, the rights become exactly w when the G right is
    // missing. With G, w is appended only when the profile user's AGROUP matches the owner; for
    // example rights rG, owner #grp and AGROUP grp give rGw.
    if (sUserName.startsWith("#"))
    {
      if (m_rights.indexOf("G") == -1)
      {
        sCurrentRights = "w";
      }
      else
      {
        String sAccessSQL = "SELECT AGROUP FROM "
            + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?";

        try (PreparedStatement accesstblStmt = IMEnv.getDB().prepareStatement(sAccessSQL))
        {
          // The lookup uses the session's profile user, not the list owner.
          accesstblStmt.setString(1, is.getProfileUser());
          ResultSet rs = accesstblStmt.executeQuery();
          if (rs.next())
          {
            if (sUserName.equals("#" + rs.getString("AGROUP")))
            {
              sCurrentRights += "w";
            }
          }
        }
        catch (SQLException sqle)
        {
          Helper.DEBUG("ComboAction.getListContent", Helper.throwable2String(sqle));
        }
      }
    }

    // Personal lists gain o when the owner's group has a filter file of the same name under
    // USERS_DATA/#group/filters. Database errors are ignored and leave the rights unchanged.
    if (!sUserName.startsWith("#"))
    {
      String sAccessSQL = "SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL")
          + " WHERE ID=?";

      try (PreparedStatement accesstblStmt = IMEnv.getDB().prepareStatement(sAccessSQL))
      {
        accesstblStmt.setString(1, sUserName);
        ResultSet rs = accesstblStmt.executeQuery();
        if (rs.next())
        {
          String grpName = rs.getString("AGROUP");
          if (new File(IMEnvBase.getEnv("USERS_DATA") + "/#" + grpName + "/"
              + "filters" + "/" + sListVisName + ".rec").exists())
          {
            sCurrentRights += "o";
          }
        }
      }
      catch (SQLException sqle)
      {
      }
    }

    return ("<SCRIPT language=\"JavaScript\">comboWriteList(\""
        + sCurrentRights + "\"" + ", \"" + sUserEncoded + "\", \""
        + jsStringEscape(sListVisName) + "\", \"" + sListName + "\", " + bDeletable + ");"
        + "</SCRIPT>\n");
  }

}
