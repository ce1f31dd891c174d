/*
 * Static helpers for deleting studies and orders, reading study values, tracking whether a study's
 * content has changed, deciding whether DICOM files are obsolete, and choosing study objects by
 * deletion rules. Deletion starts in deleteStudies: a database-only device groups the studies by
 * owner device and posts one deleteFromHub request per owner, while other devices delete each
 * study locally through StudyRemover, or cancel an order by running processorder.sh. Change
 * tracking compares a fingerprint stored in a PbR file's private tag (f215,103A) with one built
 * from object-table rows, and writes the resulting state into the study table's CHANGED column.
 * Obsolete checks depend on a marker file named nuked.<study UID> in the TMP directory. Rule lists
 * hold one rule per line, where "study" covers every object and a leading "!" selects the
 * complement.
 */
package mellevex.jsputil;

import mellevex.dcprocessing.StudyRemover;
import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomSequence;
import mellevex.dicom.DicomTag;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.TableDescriptor;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.IMPropsConfigReader;
import mellevex.util.IMPropsConfiguration;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class StudyToolbox 
{
    /**************************************************************************
     ***  Deletes a study.
     *************************************************************************/
    public static void deleteStudy (String styIUID, String user, boolean force) throws IMException, SQLException
    {
        // Passes null rules and invalidate=false, so the study is removed in full without
        // invalidation. It is routed through deleteStudies like a batch, which means a
        // database-only device forwards it to the owner.
        String [] arr = { styIUID };
        deleteStudies (arr, user, force, null, false);
    }
    
    /***************************************************************************
     ***  Deletes an order.
     **************************************************************************/    
    static void deleteOrder (String orderIUID, String user)
    {
        String [] cmdArray = new String[5];
        String [] envArray = new String[1];

        // Current time plus a counter keeps the file name unique when several cancellations run at
        // once.
        String fName = IMEnvBase.getEnv("TMP") + "/cancelorder." + System.currentTimeMillis() + "." + Helper.getCounter();
        // Builds the instructions processorder.sh reads: first create the private sequence
        // (f215,1044) with VR SQ, then inside it put (0020,000d) with VR UI carrying the order
        // UID.
        String fContent = "-t \"(f215,1044)\" -r SQ\n-t \"(0020,000d)\" -s \"(f215,1044)\" -r UI -v \"" + orderIUID + "\"\n";
        Helper.writeTextFile (fName, fContent);

        cmdArray[0] = IMEnvBase.getEnv("IFACE_HOME") + "/processorder.sh";
        cmdArray[1] = "-f";
        cmdArray[2] = fName;
        cmdArray[3] = "-u";
        cmdArray[4] = user;

        // The child process gets HOME as its only environment variable.
        envArray[0] = "HOME=" + IMEnvBase.getEnv("HOME");

        Helper.runCommand (cmdArray, envArray);

        Helper.writeTextFile (fName, null);
    }
    
    public static void deleteStudies (String [] styIUIDs, String user, boolean force, Collection<String> rules, boolean invalidate) throws IMException, SQLException
    {
        // A null array is a no-op. An empty array does nothing on either path.
        if (null == styIUIDs) return;

        // Database-only devices forward deletions to the owner devices; every other device deletes
        // each UID here, one at a time.
        if (DotcomConfig.selfDevice().isDbOnly())
        {
            deleteStudiesFromChildren (styIUIDs, user, force, rules, invalidate);
        }
        else
        {
            for (int i=0; i<styIUIDs.length; i++)
            {
                deleteStudy (styIUIDs[i], user, force, rules, invalidate);
            }
        }
    }
    
    static void deleteStudy (String styIUID, String user, boolean force, Collection<String> rules, boolean invalidate) throws SQLException, IMException
    {
        // Orders are recognised by a marker file in the study directory and are cancelled rather
        // than removed.
        if (isOrder (styIUID))
        { 
            deleteOrder (styIUID, user);
        }
        else
        {
            // Invalidation runs first and does not depend on which removal path follows.
            if (invalidate) StudyRemover.invalidate (null, styIUID, null, null, user);
            // Any non-null rule collection, even an empty one, selects a partial delete. Only null
            // means a full removal, which is the only path that honours force.
            if (null != rules)
            {
                StudyRemover.partialDelete (null, styIUID, user, rules);
            }
            else
            {
                StudyRemover.removeStudy (null, styIUID, null, user, force);
            }
        }
    }

    /**
     * Groups the studies by the OwnerDevice in their StoreState. It then sends one deleteFromHub
     * request per owner that carries all of that owner's studies together with the user, force,
     * rule and invalidate parameters. Studies without an owner device are deleted here.
     */
    public static void deleteStudiesFromChildren (String[] styIUIDs, String user, boolean force, Collection<String> rules, boolean invalidate)
    {
        // A TreeMap sends the per-owner requests in sorted host order. Each Vector keeps its
        // studies in input order.
        Map<String, Vector> child2studylist = new TreeMap<String, Vector>();
        
        try
        {   
            for (int i=0; i<styIUIDs.length; i++)
            {
                // Orders are cancelled locally only in a single-cluster setup. With several
                // clusters they go through the owner lookup like any study.
                if (isOrder (styIUIDs[i]) && !DotcomConfig.hasMultipleClusters())
                {       
                    deleteOrder (styIUIDs[i], user);
                }
                else
                {
                    StoreState state = new StoreState (styIUIDs[i]);
                    state.load();
                    String child = state.getAttribute ("OwnerDevice");
                    // A study without an owner device belongs to this server and is deleted here.
                    if (null == child || "NULL".equals (child))
                    {
                        deleteStudy (styIUIDs[i], user, force, rules, invalidate);
                        continue;
                    }
                    Vector vec = child2studylist.get(child);
                    if (null == vec)
                    {
                        vec = new Vector();
                        child2studylist.put(child, vec);
                    }
                    vec.add(styIUIDs[i]);
                }
            }
            String host, param;
            String [] styList;
            StringBuffer sb;
            Iterator iter, iter2;
            // Example: A and B owned by X and C owned by Y give two requests. X receives
            // "cOper=Del&cStudy=A&cStudy=B" followed by the optional user, force, rule and
            // invalidate parameters.
            for (iter = child2studylist.keySet().iterator(); iter.hasNext();)
            {
                host = (String) iter.next();
                sb = new StringBuffer ();
                sb.append ("cOper=Del");
                styList = (String []) ((Vector) child2studylist.get(host)).toArray(new String[0]);
                for (int i=0; i<styList.length; i++)
                {
                    // Lists are carried as repeated parameters, and every value is URL-encoded.
                    sb.append ("&cStudy=").append (Helper.URLEncode (styList[i]));
                }
                if (null != user)
                {
                    sb.append ("&cUser=").append (Helper.URLEncode (user));
                }
                if (force)
                {
                    sb.append ("&cForce=true");
                }
                if (null != rules)
                {
                    for (iter2 = rules.iterator(); iter2.hasNext();)
                    {
                        sb.append ("&cRule=").append (Helper.URLEncode ((String) iter2.next()));
                    }
                }
                if (invalidate)
                {
                    sb.append ("&cInvalidate=true");
                }
                
                // The OwnerDevice value from StoreState is used directly as the host name.
                Dotcom.getHttpPage (host, "/dotcom/deleteFromHub.jsp", sb.toString(), null, null);
            }
            
            
        }
        catch (Throwable e)
        {
            // Any failure stops processing of the remaining studies and owners and is only logged;
            // callers get no exception.
            Helper.ERRORLOG ("StudyToolbox.deleteStudiesFromChildren", Helper.throwable2String (e));
        }

    }
    
    /***************************************************************************
     ***  Returns a <code>Properties</code> object initialized with values
     ***  of a fields.
     ***     @param ui           study IUID
     ***     @param fields       fields for the study
     ***  
     **************************************************************************/
    public static Properties getStudyProperties (String ui, String[] fields, IMSession session)
    {
        // Null fields yield null, and an empty array yields an empty Properties.
        Properties studyProps = new Properties();

        if (null == fields) return null;

        if (0 < fields.length)
        {
            TableDescriptor stdesc = new TableDescriptor ();
    
            // The field manager resolves field names against both the study table and the object
            // table.
            String[] tables = { IMEnvBase.getEnv("STUDYTBL"), IMEnvBase.getEnv("OBJECTTBL") };
            IMSQLFieldManager sqlFM = new IMSQLFieldManager (IMEnvBase.getEnv("FIELDSTBL"), 
                                                             IMEnvBase.getEnv("TYPESTBL"), 
                                                             tables);
            
            stdesc.setFieldManager (sqlFM);

            Properties initfilters = new Properties();
            // Restricts the worklist to the one study with the given UID.
            initfilters.setProperty ("SYUI", ui);
            
            WorklistTableParams tblpars = new WorklistTableParams (session.regID);
            tblpars.setDefaultFields (fields);
            tblpars.setDefaultFilters (initfilters);
    
            stdesc.setTableParams (tblpars);
            
            WorklistResult wlres = new WorklistResult (session, stdesc, true);
    
            
            // Returns null when no row matches. Only the first row is read.
            if (!wlres.next()) return null;
    
            String val;
            for (int i = 0; i < fields.length; i++)
            {
                val = wlres.getValue(fields[i]);
                // Properties rejects null values, so missing columns are stored as empty strings.
                if (val == null) val = "";
                studyProps.setProperty (fields[i], val);
            }
        }    
        return studyProps;
    }

    /**
     * Returns the tag's value from the top-level dataset if present. Otherwise it searches the
     * items of each listed private F215 sequence in array order and returns the first hit, or null
     * if nothing matches or parsing fails.
     */
    public static String getDICOMTag (String dcmfname, DicomTag tag)
    {
        DicomParser dp = new DicomParser(dcmfname);

        try
        {
            dp.parse();
        }
        catch (Exception e)
        {
            return null;
        }

        DicomItem dcmi = dp.getDataset();
        String val = dcmi.getElementValue (tag);
        if (val != null) return val;

        DicomSequence privSeq;
        // The array order sets the search priority between these private sequences.
        int[] privIds = new int[] { 0x101a, 0x1031, 0x1032, 0x1033, 0x1041, 0x1042,
            0x1043, 0x1044, 0x1062, 0x1063, 0x1064, 0x106A, 0x1071, 0x107a, 0x107b };
        for (int privId, i = 0; i < privIds.length; i++)
        {
            privId = privIds[i];
            // The element found at each listed ID is cast to DicomSequence.
            privSeq = (DicomSequence) dcmi.getElement (0xF215, privId);
            if (privSeq != null)
            {
                for (Enumeration<DicomItem> en = privSeq.getItems().elements(); en.hasMoreElements(); )
                {
                    val = en.nextElement().getElementValue(tag);
                    if (val != null) return val;
                }
            }
        }
        return null;
    }


    public static String getStudyDir(String syuid)
    {
        return RepositoryHandler.getLocation (RepositoryHandler.DATA, syuid);
    }

    /*--------------------------------------------------------------------------
     *--- PbR functions
     *-------------------------------------------------------------------------*/
    /**************************************************************************
     ***  Returns the list of all PbRs in a study.
     *************************************************************************/
    public static String [] getPbRs (String styIUID)
    {
        try
        {
            String studyDirName = getStudyDir(styIUID);
    
            // File.list returns null when the directory is missing or unreadable; that case, like
            // any thrown error, ends as an empty array.
            String [] pblist = (new File(studyDirName)).list (new FilterNames ("PbR", 1));
            if (null == pblist || 0 == pblist.length) return new String[0];
    
            return pblist;
        }
        catch (Throwable t)
        {
            Helper.DEBUG ("StudyToolbox.getPbRs", Helper.throwable2String (t));
            return new String[0];
        }
    }

    /*--------------------------------------------------------------------------
     *--- Fingerprint functions
     *-------------------------------------------------------------------------*/

    public static String getStoredFingerprint (String styIUID)
    {
        // Takes the first PbR, in the order File.list returns, whose (f215,103A) value is
        // non-empty. Returns "" when none has one, which getChangedState reads as "nothing
        // stored".
        File     fStudyDir = new File (getStudyDir(styIUID));
        String   cfpStored = "";
        String [] pbrs     = getPbRs(styIUID);
        
        for (int i = 0; i < pbrs.length; i++)
        {
            String cfp = getDICOMTag (fStudyDir.getAbsolutePath() + '/' + pbrs[i], new DicomTag (0xf215, 0x103A));
            if (cfp != null && cfp.length() > 0)
            {
                cfpStored = cfp;
                break;
            }
        }
        return cfpStored;
    }
    
    private static String getAddedSopClassUidsOrClause()
    {
        // Reloads the configuration if needed before reading. WatchedSopClasses is pasted verbatim
        // into the SQL, so it must already be a quoted, comma-separated list.
        EXTRASOPCLUID_CFG.checkAndLoad();
        String opt = ((IMPropsConfiguration)EXTRASOPCLUID_CFG.getConfiguration()).getProperties().getProperty("WatchedSopClasses", "");
        if (0 == opt.length())
        {
            return "";
        }
        // Example: an option value of 'a','b' yields " OR SOPCLUID in ('a','b')".
        return " OR SOPCLUID in (" + opt + ")";
    }
    
    public static String [] getCurrentFingerprint (String styIUID) throws SQLException, IMException
    {
        ArrayList<String> lst = new ArrayList<String>();
        // For a shortcut, whose source study differs, the objects of both the shortcut and its
        // source are included.
        String srcStudy = getSourceStudyDB (styIUID);
        
        StringBuffer query = new StringBuffer ();
        query.append ("select SOPIUID,PBACQDATE,PBACQTIME from ");
        query.append (IMEnvBase.getEnv("OBJECTTBL")).append (" WHERE ");
        boolean sameStudy = srcStudy.equals (styIUID);
        if (sameStudy)
        {
            query.append ("STYIUID=?");
        }
        else
        {
            query.append ("( STYIUID=? OR STYIUID=?)");
        }
        // Only objects with non-zero rows and columns count, plus any watched SOP classes.
        // Ordering by SOPIUID keeps the token order stable.
        query.append (" AND (IROWS<>0 AND ICOLUMNS<>0" + getAddedSopClassUidsOrClause() + ") ORDER BY SOPIUID");  
        
        try (PreparedStatement pstmt = IMEnv.getDB().prepareStatement (query.toString()))
        {
            pstmt.setString (1, styIUID);
            if (!sameStudy) pstmt.setString (2, srcStudy);
            ResultSet resultSet = pstmt.executeQuery ();
       
            while (resultSet.next())
            {
                String SOPIUID   = resultSet.getString ("SOPIUID");
                String PBACQDATE = resultSet.getString ("PBACQDATE");
                String PBACQTIME = resultSet.getString ("PBACQTIME");
                // Each token looks like "<S|D|T>" for SOP UID S, acquisition date D and time T. A
                // null column becomes the text "null".
                lst.add ("<" + SOPIUID + "|" + PBACQDATE + "|"+PBACQTIME+">");
            }
        }
        return lst.toArray (new String[0]);
    }
    
    private static void setChangedTo (String styIUID, int value) throws SQLException
    {
        // The value indexes IMTypeCHGD.CHANGEDSTATES, so it must lie within that array.
        // getChangedState supplies 0, 1 or 2.
        String sql = "update " + IMEnvBase.getEnv("STUDYTBL") + " set CHANGED='" + IMTypeCHGD.CHANGEDSTATES [value] + "' where STYIUID=?";
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement (sql))
        {
            stmt.setString (1, styIUID);
            stmt.execute ();
        }
    }

    /**
     * The result is 0 when nothing is stored or every current token appears in the stored string.
     * It is 1 when some object's date or time differs but its UID is still present. It is 2 as
     * soon as a current UID is missing from the stored fingerprint. Objects that exist only in the
     * stored string have no effect.
     */
    public static int getChangedState (String styIUID) throws SQLException, IMException
    {
        int res = 0;
        String cStored = getStoredFingerprint (styIUID);

        if (cStored.length()==0) return res;
        
        String [] cCurrent = getCurrentFingerprint (styIUID);
        
        for (int i=0; i<cCurrent.length; i++)
        {
            String token = cCurrent[i];
            if (cStored.indexOf (token) < 0)
            {
                res = 1;
                // Example: stored "<A|d1|t1>" and current "<A|d1|t2>". The full token is not
                // found, but the prefix "<A|" is, so the state is 1. A current "<B|d1|t1>" lacks
                // "<B|" and gives 2.
                if (cStored.indexOf (token.substring (0, token.indexOf ("|")+1)) < 0)
                {
                    res = 2;
                    break;
                }
            }
        }
        return res;
    }

    public static void adjustChangedState (String styIUID) throws SQLException, IMException
    {
        int state = getChangedState (styIUID);
        setChangedTo (styIUID, state);
        // Recomputes after writing and recurses while the fresh result differs from what was just
        // written. There is no limit on how many times this repeats.
        if (state != getChangedState (styIUID)) adjustChangedState (styIUID);
    }

    /***************************************************************************
     ***  Determines if dicom file belongs to the invalidated set
     ***     @param invalidatedate   contains invalidate start date
     ***     @param invalidatetime   contains invalidate start time
     ***     @param dcmFile          dicom file
     ***     @return true if the file invalidated, false otherwise
     **************************************************************************/
    public static boolean isInvalidated (String invalidatedate, String invalidatetime, DicomFile dcmFile)
    {
        String fileDate, fileTime;
        
        fileDate = dcmFile.getValueForDbName ("PBACQDATE");
        fileTime = dcmFile.getValueForDbName ("PBACQTIME");
        
        // A file without an acquisition date or time never counts as invalidated.
        if (fileDate == null || fileTime == null) return false;

        // Without an invalidation point, every file that has a date and time is invalidated.
        if (invalidatedate == null || invalidatetime == null) return true;

        // String comparison matches time order for the fixed-width DICOM DA and TM formats. A file
        // is invalidated when acquired on an earlier date, or on the same date at or before the
        // invalidation time.
        int chk = fileDate.compareTo (invalidatedate);
        if (chk < 0 || chk == 0 && fileTime.compareTo (invalidatetime) <= 0) 
            return true;

        return false;
    }
    
    
    /**************************************************************************
     ***  Determines if the acquisition date/time of a file are not later
     ***  than the invalidation time.
     *************************************************************************/
    public static boolean isInvalidated (String styIUID, String invalidatedate, String invalidatetime, String fname) throws IOException, InterruptedException
    {
        DicomParser dcmFile = new DicomParser (fname);
        // Parse exceptions propagate to the caller.
        dcmFile.parse ();

        return isInvalidated (invalidatedate, invalidatetime, DicomFile.createDicomFile (dcmFile));
    }
    
    /**************************************************************************
     ***  Determines if the acquisition date/time of a file are not later
     ***  than the invalidation time stored for the study.
     **************************************************************************/
    public static boolean isInvalidated (String styIUID, DicomFile dcmFile)
    {
        String invalidatedate = null, invalidatetime = null;

        IMProperties fInfoObsolete = new IMProperties();
        // Reads the InvalidateDate and InvalidateTime properties from the nuked marker file of the
        // study.
        fInfoObsolete.recRead (IMEnvBase.getEnv("TMP") + "/nuked." + styIUID);
        
        invalidatedate = fInfoObsolete.getProperty ("InvalidateDate");
        invalidatetime = fInfoObsolete.getProperty ("InvalidateTime");

        // An empty date or time is treated like a missing one, so every dated file of the study
        // counts as invalidated.
        if ("".equals(invalidatedate) || "".equals(invalidatetime))
        {
            invalidatedate = invalidatetime = null;
        }
        
        return isInvalidated (invalidatedate, invalidatetime, dcmFile);
    }
    
    /**************************************************************************
     *** Determines if a dicom file of the study is obsolete.
     *************************************************************************/
    public static boolean isDicomFileObsolete (String styIUID, String fName) throws IOException, InterruptedException
    {
        // STUDY marks every file obsolete, NONE marks none, and FILES decides per file by
        // acquisition date and time.
        OBS_FLAG obsFlag = getObsoleteFlag (styIUID);
        if (obsFlag == OBS_FLAG.NONE) return false;

        if (obsFlag == OBS_FLAG.STUDY) return true;

        DicomParser dcmParser = new DicomParser (fName);
        if (!dcmParser.parse())
        {

        }

        return isInvalidated (styIUID, DicomFile.createDicomFile (dcmParser));
    }

    /**************************************************************************
     *** Determines if a dicom file of the study is obsolete.
     *************************************************************************/
    public static boolean isDicomFileObsolete (String styIUID, DicomFile dcmFile)
    {
        OBS_FLAG obsFlag = getObsoleteFlag (styIUID);
        if (obsFlag == OBS_FLAG.NONE) return false;

        if (obsFlag == OBS_FLAG.STUDY) return true;

        return isInvalidated (styIUID, dcmFile);
    }
    
    /**
     * A missing marker means NONE, and an empty marker means the whole study. A marker with
     * content holds invalidation bounds, and isInvalidated(String, DicomFile) reads those.
     */
    public static OBS_FLAG getObsoleteFlag (String styIUID)
    {
        File lckFile = new File (IMEnvBase.getEnv("TMP") + "/nuked." + styIUID);
        if (!lckFile.exists()) return OBS_FLAG.NONE;

        if (lckFile.length() == 0L) return OBS_FLAG.STUDY;

        return OBS_FLAG.FILES;
    }
    
    
    /***************************************************************************
     *** Gets study PNAME & MODALITY for logging
     ***     @param styUID StudyIuid
     ***     @return Properties object with PNAME and MODALITY properties 
     **************************************************************************/
    public static Properties getStudyDataForLogs (String styUID)
    {
        // On a SQL error or a missing row the result is empty. Null or empty PNAME and MODALITY
        // values are left out.
        Properties props = new Properties();
        String      pname = null, mod = null;
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement ("select * from " + 
                                               IMEnvBase.getEnv("STUDYTBL") + 
                                               " where STYIUID=?"))
        {
            stmt.setString (1, styUID);
            ResultSet rs = stmt.executeQuery ();
            if (rs.next()) 
            {
                pname = rs.getString ("PNAME");
                mod = rs.getString ("MODALITY");
            }
        }
        catch (SQLException se)
        {
            Helper.DEBUG ("getStudyDataForLogs()", Helper.throwable2String (se));
        }
        
        if (pname != null && !"".equals(pname)) props.setProperty ("PNAME", pname);
        if (mod   != null && !"".equals(mod))   props.setProperty ("MODALITY", mod);
        
        return props;
    }
    
    /**************************************************************************
     ***  Determines if study is an order.
     *************************************************************************/
    public static boolean isOrder (String styIUID)
    {
        // A study counts as an order exactly when the marker file .info/order exists in its data
        // directory.
        String orderFileName = RepositoryHandler.getLocation (RepositoryHandler.DATA, styIUID) + "/.info/order";
        File orderFile = new File (orderFileName);
        return orderFile.exists();
    }

    /**************************************************************************
     *** Collects files affected by <code>rule</code>. Returns <code>true</code> 
     *** on success.
     *************************************************************************/
    static boolean collectObjectsByRule (String styIUID, String rule, Collection<String> affectedFiles)
    {
        if ("study".equals (rule))
        {
            // "study" selects every non-hidden file name in the study directory.
            addAllStudyObjects (styIUID, affectedFiles);
            return true;
        }
        else if ("report".equals (rule))
        {
            String [] cmd = new String [3];
            cmd[0] = IMEnvBase.getEnv("SR_HOME") + "/bin/listReportObjects";
            cmd[1] = "-S";
            cmd[2] = styIUID;

            RunCommandResult rcr = Helper.runCommandEx (cmd, null);
            if (null != rcr && 0 == rcr.getExitCode())
            {
                // The tool's standard output is split on whitespace; each token is one affected
                // file name.
                StringTokenizer st = new StringTokenizer (rcr.getOutput());
                
                while (st.hasMoreTokens())
                {
                    affectedFiles.add (st.nextToken());
                }
                return true;
            }
            // An exit code of -1 with "Could not be started" means no result came back from the
            // command at all.
            int ec = (null != rcr) ? rcr.getExitCode() : -1;
            String emsg = (null != rcr) ? rcr.getError() : "Could not be started";
            Helper.ERRORLOG ("collectObjectsByRule", "listReportObjects returned error for " + styIUID + " : " + ec + " [" + emsg + "]");
            
            return false;
        }
        else
        {
            // unknown rule
            return true;
        }
    }
    
    /**
     * Returns true in every case. A missing directory adds nothing, and names starting with "."
     * are skipped.
     */
    static boolean addAllStudyObjects (String styIUID, Collection<String> outVec)
    {
        String [] files = new File (RepositoryHandler.getLocation (RepositoryHandler.DATA, styIUID)).list();
        if (null != files)
        {
            for (int i=0; i<files.length; i++)
            {
                if (!files[i].startsWith ("."))
                {
                    outVec.add (files[i]);
                }
            }
        }
        return true;
    }

    /**************************************************************************
     *** Applies specified rules to a study. Returns <code>true</code> on success.
     *************************************************************************/
    public static boolean collectObjectsByRules (String styIUID, Collection<String> rules, Collection<String> outli, Collection<String> outle)
    {
        // Holds every study object; it is the base for negated rules and for the excluded set.
        TreeSet<String> tree = new TreeSet<String>();
        if (!addAllStudyObjects (styIUID, tree))
        {
            return false;
        }
        
        outli.clear();
        
        if (null != rules)
        {
            Iterator<String> iter;
            String rule;
            for (iter = rules.iterator(); iter.hasNext();)
            {
                rule = iter.next();
                if (!rule.startsWith ("!"))
                {
                    // Positive rules add their objects straight to outli, so several rules form a
                    // union.
                    if (!collectObjectsByRule (styIUID, rule, outli))
                    {
                        // Returns false on the first failing rule. outli may then be partly
                        // filled, and outle has not been touched.
                        return false;
                    }
                }
                else
                {
                    // A "!r" rule adds every study object that r does not select.
                    TreeSet<String> subtree = new TreeSet<String>();
                    if (!collectObjectsByRule (styIUID, rule.substring(1), subtree))
                    {
                        return false;
                    }
                    TreeSet<String> tmptree = new TreeSet<String> (tree);
                    tmptree.removeAll (subtree);
                    outli.addAll (tmptree);
                }
            }
        }

        // Example: files {a, b, c}, where "report" selects {c}. The rules ["!report"] give outli
        // {a, b} and outle {c}. With null rules, outli is empty and outle holds all three files.
        if (null != outle)
        {
            outle.clear();
            outle.addAll (tree);
            outle.removeAll (outli);
        }
        
        return true;
    }
    
    /**************************************************************************
     *** Reads rules from file.
     *************************************************************************/
    public static Collection<String> readRulesFromFile (String fileName) throws IOException
    {
        File ruleFile = new File (fileName);
        // A missing file gives null, which callers can tell apart from an empty rule set.
        if (!ruleFile.exists()) return null;
        
        // A TreeSet drops duplicate rules and sorts them. Blank lines and lines starting with "#"
        // are skipped after trimming.
        TreeSet<String> reslist = new TreeSet<String>();
        
        BufferedReader reader = new BufferedReader (new FileReader (ruleFile));
        String rule = null;
        while (null != (rule = reader.readLine()))
        {
            rule = rule.trim();
            if (!"".equals (rule) && !rule.startsWith ("#"))
            {
                reslist.add (rule);
            }
        }
        reader.close();
        return reslist;
    }
    
    /**************************************************************************
     *** Modifies rule list.
     *************************************************************************/
    public static void addRulesToFile (String fileName, Collection<String> rules) throws IOException
    {
        Collection<String> combinedList = readRulesFromFile (fileName);
        if (null == combinedList) combinedList = new TreeSet<String>();
        
        // Null rules mean the whole study.
        if (null == rules)
        {
            combinedList.add ("study");
        }
        else
        {
            combinedList.addAll (rules);
        }
        
        // "study" already covers everything, so it replaces all other rules.
        if (combinedList.contains ("study"))
        {
            combinedList.clear();
            combinedList.add ("study");
        }
        // The list is written to a sibling file with a unique suffix and then renamed onto the
        // target name.
        File tempFile = new File (fileName + ".tmp." + Helper.getCounter());
        BufferedWriter writer = new BufferedWriter (new FileWriter (tempFile));
        Iterator<String> iter;
        for (iter = combinedList.iterator(); iter.hasNext();)
        {
            writer.write (iter.next());
            writer.newLine();
        }
        writer.close();
        
        tempFile.renameTo (new File(fileName));
    }
    
    /**
     * Returns "-" for no rules or a whole-study rule. Example: ["!report", "x"] becomes
     * "non-report,x".
     */
    public static String rules2log (Collection<String> rules)
    {
        if (null == rules || rules.isEmpty() || rules.contains ("study"))
            return "-";
        
        StringBuffer sb = new StringBuffer ();
        String rule;
        for (Iterator<String> iter = rules.iterator(); iter.hasNext();)
        {
            sb.append (",");
            rule = iter.next();
            if (rule.startsWith ("!"))
            {
                sb.append ("non-");
                rule = rule.substring (1);
            }
            sb.append (rule);
        }
        if (sb.length() > 1)
        {
            return sb.substring (1);
        }
        else
        {
            return "-";
        }
    }
    
    public static String getSourceStudy (String styIUID) throws IMException
    {
        StoreState state = new StoreState (styIUID);
        state.load();
        return state.getSourceStudy (true);
    }
    
    public static String getSourceStudyDB (String styIUID) throws SQLException, IMException
    {
        // A found row returns SRCSTUDY. No row, or a SQL error on a device that is not
        // database-only, falls back to the StoreState lookup. On a database-only device a SQL
        // error is rethrown.
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement ("select SRCSTUDY from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?"))
        {
            stmt.setString (1, styIUID);
            ResultSet rs = stmt.executeQuery ();

            if (rs.next())
            {
                return rs.getString ("SRCSTUDY");
            }
        }
        catch (SQLException e)
        {
            if (DotcomConfig.selfDevice().isDbOnly()) throw e;
        }
        return getSourceStudy (styIUID);
    }
    
    /***************************************************************************
     *** Determines if study has any shortcut pointing to it.
     **************************************************************************/
    public static boolean hasShortcut (String styIUID) throws SQLException
    {
        // True when at least one other study row names this study as its source.
        String query = "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") +
                       " where SRCSTUDY=? AND STYIUID != SRCSTUDY";
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement (query))
        {
            stmt.setString (1, styIUID);
            return stmt.executeQuery ().next();
        }
    }
    
    /**
     * Returned by getObsoleteFlag. Only STUDY reports the whole study as obsolete.
     */
    public enum OBS_FLAG
    { 
        NONE(false), 
        STUDY(true), 
        FILES(false);
        
        boolean m_studyFlag;
        OBS_FLAG (boolean f)
        {
            m_studyFlag = f;
        }
        public boolean isStudyObsolete()
        {
            return m_studyFlag;
        }
    };
    
    /**
     * Configuration reader for the watched SOP classes, given one path under CONF and one under
     * DOWNLOAD_HOME.
     */
    private static IMPropsConfigReader EXTRASOPCLUID_CFG = new IMPropsConfigReader (IMEnvBase.getEnv("CONF") + "/viewerNotifySOPClasses.prp",
                                                                                    IMEnvBase.getEnv("DOWNLOAD_HOME") + "/viewerNotifySOPClasses.prp");
}
