package mellevex.dicom;

import mellevex.archive.Archive;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.PriorToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.LockMgr;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Registers one DICOM object of a study (the work of cases.Dcreg and cases.StorescpReg).
 * <ul>
 * <li>A received file lands in $STUDY_DATA/&lt;study&gt;/&lt;file&gt; (the DICOM receiver puts it
 * there and adds its OBJECTFILE reference, "dcreg" or "storescp_reg", before queueing the
 * task); it is moved into the study folder (RepositoryHandler DATA). A reindexed (existing)
 * file is already there.</li>
 * <li>The object gets its row in OBJECTTBL (STYIUID = the study folder, FNAME = the file name,
 * DIRTY=1 until StudySynchronizer has sent it) and holds the OBJECTFILE reference "database";
 * the file holds the STUDYDIR reference named by the file.</li>
 * <li>The study's worklist row (STUDYTBL, FOLDER='') is made from the first object and filled
 * by the later ones; it holds the STUDYDB reference "database". A report object (PbR) sets the
 * study status MAINST and has one REPORTTBL row per interpretation.</li>
 * <li>A new study gets its storestate: this server owns it (one from a peer, a parent or child,
 * is owned by that peer and staged here), ProcessMode Process (Database on a database-only
 * server), SourceDevice the device it came from.</li>
 * <li>A new study from the DICOM receiver (m_retrievePriors) gets its priors retrieved; a PbR
 * whose values the archived study lacks gets archive.ApplyChanges.</li>
 * </ul>
 * The columns filled are those of the fields table (FIELDSTBL) listed for the table in
 * TABLESTBL, with the values DicomFile reads through their DICOMTAG or CUSTOMFIELD.
 */
public class RegisterDicomFile
{
    public static Syslog
        m_genLogger = new Syslog("dcreg", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    /** One registration of a study at a time in this process */
    static final LockMgr
        sm_studyLocks = new LockMgr();

    /** Columns of the study row not taken from the objects' values */
    static final String[]
        STUDY_COMPUTED = { "STYIUID", "FOLDER", "Dcstudy_D", "MAINST", "CHANGED", "MODALITY",
                           "RCVDATE", "RCVTIME", "MINSOPIUID", "NUMSERIES", "NUMOBJECTS",
                           "NUMIMAGES", "SUMSIZE" };

    IMScriptContext
        m_ctx;
    String
        m_study,
        m_file,
        m_receivedFrom,
        m_user;
    boolean
        m_reindex,
        m_locked = false,
        m_newStudy = false;
    /** A new study gets its priors retrieved (a study received from a device or peer) */
    public boolean
        m_retrievePriors = false;
    DicomParser
        m_parser = null;
    DicomFile
        m_dicomFile = null;

    /**
     * @param ctx task context (child tasks are queued through it), may be null
     * @param study study instance UID, the name of the study folder
     * @param file name of the object file
     * @param receivedFrom device the study came from, or null
     * @param user user who asked for it, or null
     * @param reindex the file is in the study folder already (register it again)
     */
    public RegisterDicomFile(IMScriptContext ctx, String study, String file,
                             String receivedFrom, String user, boolean reindex)
    {
        m_ctx = ctx;
        m_study = study;
        m_file = file;
        m_receivedFrom = (receivedFrom == null || receivedFrom.length() == 0) ? null : receivedFrom;
        m_user = user;
        m_reindex = reindex;
    }

    /**
     * @return 0
     * @throws RegisterException with the task's exit code when the file can't be registered
     */
    public int registerDicomFile()
        throws RegisterException
    {
        String
            dataDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);

        if (dataDir == null || m_file == null || m_file.length() == 0 || m_file.startsWith(".")
            || m_file.indexOf('/') != -1)
            throw new RegisterException(RegisterException.INVALID_NAME,
                "Invalid study or file name: " + m_study + "/" + m_file);

        File
            target = new File(dataDir, m_file),
            source = m_reindex ? target
                               : new File(IMEnvBase.getEnv("STUDY_DATA") + "/" + m_study + "/" + m_file);

        // A file moved by an earlier run that failed later on is registered where it is.
        if (!source.isFile() && target.isFile())
            source = target;
        if (!source.isFile())
            throw new RegisterException(RegisterException.NO_FILE, "No file " + source);

        m_genLogger.syslog(7, "Registering " + source + " as " + m_study + "/" + m_file
                              + (m_user == null ? "" : " for " + m_user));
        parse(source);

        sm_studyLocks.lock(m_study);
        m_locked = true;
        try
        {
            StoreState
                state = prepareStudy();

            store(source, target);
            registerInDatabase(state, target);
        }
        finally
        {
            releaseLock();
        }

        if (m_newStudy && m_retrievePriors)
            startPriorRetrieval();
        StudySynchronizer.startTask(m_ctx, m_study, false);
        if (m_dicomFile instanceof ReportDicomFile
            && !Archive.startApplyChanges(m_ctx, m_study, target.getAbsolutePath()))
            m_genLogger.syslog(3, "Could not queue the archive's changes of " + m_study + "/" + m_file);
        m_genLogger.syslog(6, "Registered " + m_study + "/" + m_file);
        return 0;
    }

    void parse(File source)
        throws RegisterException
    {
        m_parser = new DicomParser(source.getAbsolutePath());

        boolean
            ok;

        try
        {
            ok = m_parser.parse();
        }
        catch (IOException exc)
        {
            throw new RegisterException(RegisterException.STORE_ERROR,
                "Reading " + source + " failed: " + exc.getMessage(), exc);
        }
        catch (InterruptedException exc)
        {
            throw new RegisterException(RegisterException.STORE_ERROR,
                "Reading " + source + " was interrupted", exc);
        }
        if (!ok || null == m_parser.getDataset().getElementValue(0x0008, 0x0018))
            throw new RegisterException(RegisterException.NOT_DICOM,
                source + " is not a DICOM object");
        m_dicomFile = DicomFile.createDicomFile(m_parser);
    }

    /**
     * Makes the study folder and, for a new study, its storestate.
     */
    StoreState prepareStudy()
        throws RegisterException
    {
        if (null == RepositoryHandler.createDirectory(RepositoryHandler.DATA, m_study, false))
            throw new RegisterException(RegisterException.STORE_ERROR,
                "Could not create the study folder of " + m_study);

        StoreState
            state = new StoreState(m_study);

        try
        {
            if (!state.load())
            {
                String
                    processMode = "Process",
                    owner = null;

                try
                {
                    DotcomDevice
                        self = DotcomConfig.selfDevice();

                    if (self != null && self.isDbOnly())
                        processMode = "Database";
                    if (self != null && self.getNeighbors().contains(m_receivedFrom))
                        owner = m_receivedFrom;
                }
                catch (IMException exc)
                {
                    Helper.DEBUG("RegisterDicomFile", "No dotcom configuration: " + exc.getMessage());
                }

                Vector<String>
                    args = new Vector<String>();

                args.add(owner == null ? "--owner" : "--setowner");
                args.add(owner == null ? "yes" : owner);
                args.add("--processmode");
                args.add(processMode);
                if (m_receivedFrom != null)
                {
                    args.add("--source");
                    args.add(m_receivedFrom);
                }
                if (!state.modify(args))
                    throw new IMException("Invalid storestate change " + args);
            }
        }
        catch (IMException exc)
        {
            throw new RegisterException(RegisterException.STORE_ERROR,
                "Storestate of " + m_study + ": " + exc.getMessage(), exc);
        }
        return state;
    }

    /**
     * A new study gets its priors retrieved (prior.AutoRetrieve, by the rules of
     * $CONF/priorRetrieve.cfg) where its worklist row is: on a DB-only parent, which its
     * .info/doAutoRetrieve marker tells when StudySynchronizer sends the study's rows there; here
     * otherwise.
     */
    void startPriorRetrieval()
    {
        try
        {
            if (DotcomConfig.isParentDbOnly())
            {
                File
                    marker = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study), ".info/doAutoRetrieve");

                marker.getParentFile().mkdirs();
                if (!marker.createNewFile() && !marker.isFile())
                    m_genLogger.syslog(3, "Could not create " + marker);
                return;
            }
        }
        catch (IMException | IOException exc)
        {
            Helper.DEBUG("RegisterDicomFile", "No DB-only parent for " + m_study + ": " + exc.getMessage());
        }
        if (!PriorToolbox.startAutoRetrieve(m_ctx, m_study))
            m_genLogger.syslog(3, "Could not queue the prior retrieval of " + m_study);
    }

    /**
     * Puts the file into the study folder, held by its STUDYDIR reference.
     */
    void store(File source, File target)
        throws RegisterException
    {
        if (!ensureReference("STUDYDIR", m_study, m_file))
            throw new RegisterException(RegisterException.STORE_ERROR,
                "Could not add the STUDYDIR reference " + m_file + " of " + m_study);
        if (source.equals(target))
            return;
        try
        {
            Helper.renameTo(source, target, true);
        }
        catch (IOException exc)
        {
            throw new RegisterException(RegisterException.STORE_ERROR,
                "Moving " + source + " to " + target + " failed: " + exc, exc);
        }
        m_parser.m_fileName = target.getAbsolutePath();
    }

    /**
     * Adds the referrer unless the counter holds it already (a task run again must not count it
     * twice).
     */
    static boolean ensureReference(String type, String id, String referrer)
    {
        ReferenceCounter
            counter = new ReferenceCounter(type, id);

        try
        {
            counter.load();
            if (counter.copyReferrers().containsKey(referrer))
                return true;
        }
        catch (IOException exc)
        {
            Helper.ERRORLOG("RegisterDicomFile", "Reading " + type + "/" + id + ": " + exc.getMessage());
            return false;
        }
        return ReferenceCounter.createReference(type, id, referrer);
    }

    void registerInDatabase(StoreState state, File target)
        throws RegisterException
    {
        try
        {
            DataExtractor
                extractor = new MultiFileDataExtractor(new DicomFile[] { m_dicomFile }, state);

            registerObject(extractor, target);
            if (m_dicomFile instanceof ReportDicomFile)
                registerReport((ReportDicomFile) m_dicomFile);
            registerStudy(extractor, state);
        }
        catch (SQLException exc)
        {
            throw new RegisterException(RegisterException.DB_ERROR,
                "Registering " + m_study + "/" + m_file + " failed: " + Helper.throwable2String(exc), exc);
        }
        if (!updateStudyOnObjectTable(m_study))
            throw new RegisterException(RegisterException.DB_ERROR,
                "Updating study " + m_study + " failed");
        if (!ensureReference("OBJECTFILE", m_study + "/" + m_file, "database")
            || !ensureReference("STUDYDB", m_study, "database"))
            throw new RegisterException(RegisterException.STORE_ERROR,
                "Could not add the database references of " + m_study + "/" + m_file);
    }

    void registerObject(DataExtractor extractor, File target)
        throws SQLException
    {
        String
            table = IMEnvBase.getEnv("OBJECTTBL");
        Map<String, Object>
            values = new LinkedHashMap<String, Object>();

        for (String dbName : getDbNames(table))
            values.put(dbName, extractor.getValueForDbName(dbName));
        values.put("STYIUID", m_study);
        values.put("FNAME", m_file);
        values.put("IMGSIZE", Long.toString(target.length()));
        values.put("DIRTY", "1");

        PreparedStatement
            stmt = IMEnv.getDB().prepareStatement("delete from " + table + " where STYIUID=? and FNAME=?");

        stmt.setString(1, m_study);
        stmt.setString(2, m_file);
        stmt.executeUpdate();
        stmt.close();
        insert(table, values);
    }

    /**
     * One report row per interpretation (one "RESULT" row for a results item alone).
     */
    void registerReport(ReportDicomFile report)
        throws SQLException
    {
        String
            table = IMEnvBase.getEnv("REPORTTBL"),
            sopIUID = report.getValueForDbName("SOPIUID");
        PreparedStatement
            stmt = IMEnv.getDB().prepareStatement("delete from " + table + " where SRCSTUDY=? and SOPIUID=?");

        stmt.setString(1, m_study);
        stmt.setString(2, sopIUID);
        stmt.executeUpdate();
        stmt.close();

        int
            rows = report.getNumberOfInterpretations();

        if (rows == 0 && report.m_results != null)
            rows = 1;

        List<String>
            dbNames = getDbNames(table);

        try
        {
            for (int i = 0; i < rows; i++)
            {
                Map<String, Object>
                    values = new LinkedHashMap<String, Object>();

                report.setCurrentItem(ReportDicomFile.INTERPRETATION_ITEM, i);
                for (String dbName : dbNames)
                    values.put(dbName, report.getValueForDbName(dbName));
                values.put("SRCSTUDY", m_study);
                values.put("SOPIUID", sopIUID);
                insert(table, values);
            }
        }
        finally
        {
            report.setCurrentItem(ReportDicomFile.DATASET, 0);
        }
    }

    void registerStudy(DataExtractor extractor, StoreState state)
        throws SQLException
    {
        String
            table = IMEnvBase.getEnv("STUDYTBL");
        Connection
            db = IMEnv.getDB();
        PreparedStatement
            stmt = db.prepareStatement("select * from " + table + " where STYIUID=? and FOLDER=''");

        stmt.setString(1, m_study);

        ResultSet
            rs = stmt.executeQuery();
        Map<String, String>
            current = null;

        if (rs.next())
        {
            ResultSetMetaData
                md = rs.getMetaData();

            current = new LinkedHashMap<String, String>();
            for (int i = 1; i <= md.getColumnCount(); i++)
                current.put(md.getColumnName(i), rs.getString(i));
        }
        rs.close();
        stmt.close();

        Map<String, Object>
            values = new LinkedHashMap<String, Object>();
        String
            modality = extractor.getValueForDbName("MODALITY"),
            rcvDate = extractor.getValueForDbName("RCVDATE"),
            rcvTime = extractor.getValueForDbName("RCVTIME");
        boolean
            isReport = m_dicomFile instanceof ReportDicomFile;

        for (String dbName : getDbNames(table))
        {
            if (isComputed(dbName))
                continue;

            String
                value = extractor.getValueForDbName(dbName);

            // An existing row only gets the values it lacks (edits are kept).
            if (value == null || value.length() == 0)
                continue;
            if (current != null && current.get(dbName) != null && current.get(dbName).length() > 0)
                continue;
            values.put(dbName, value);
        }

        if (current == null)
        {
            m_newStudy = true;
            values.put("STYIUID", m_study);
            values.put("FOLDER", "");
            values.put("Dcstudy_D", "Deleted".equals(state.getAttribute("ProcessMode")) ? "yes" : "no");
            if (!isReport && modality != null && modality.length() > 0)
                values.put("MODALITY", modality);
            if (rcvDate != null && rcvDate.length() > 0)
            {
                values.put("RCVDATE", rcvDate);
                values.put("RCVTIME", rcvTime);
            }
            String
                mainState = calcMainState(null);

            if (mainState != null)
                values.put("MAINST", mainState);
            insert(table, values);
            return;
        }

        if (!isReport && modality != null && modality.length() > 0)
        {
            String
                merged = mergeModalities(current.get("MODALITY"), modality);

            if (!merged.equals(current.get("MODALITY")))
                values.put("MODALITY", merged);
        }
        // The study shows when it last received an object.
        if (rcvDate != null && rcvDate.length() > 0)
        {
            String
                oldDateTime = current.get("RCVDATE") + "_" + current.get("RCVTIME"),
                newDateTime = rcvDate + "_" + rcvTime;

            if (current.get("RCVDATE") == null || newDateTime.compareTo(oldDateTime) > 0)
            {
                values.put("RCVDATE", rcvDate);
                values.put("RCVTIME", rcvTime);
            }
        }

        String
            mainState = calcMainState(current.get("MAINST"));

        if (mainState != null && !mainState.equals(current.get("MAINST")))
            values.put("MAINST", mainState);
        if (!values.isEmpty())
            update(table, values, m_study);
    }

    static boolean isComputed(String dbName)
    {
        for (int i = 0; i < STUDY_COMPUTED.length; i++)
            if (STUDY_COMPUTED[i].equalsIgnoreCase(dbName))
                return true;
        return false;
    }

    /**
     * The study status: a report object's own status (raised to the status of its first
     * interpretation); another object's status only for a new study.
     *
     * @return the new MAINST, or null to keep the current one
     */
    String calcMainState(String currentValue)
    {
        Integer
            value = parseInt(m_dicomFile.getValueForDbName("MAINST"));

        if (m_dicomFile instanceof ReportDicomFile)
        {
            int
                status = ((ReportDicomFile) m_dicomFile).getReportStatus();

            if (status > 0 && (value == null || status > value.intValue()))
                value = Integer.valueOf(status);
        }
        else if (currentValue != null)
            return null;
        return (value == null) ? null : value.toString();
    }

    /** "CT\MR" and "MR" stay "CT\MR"; "CT" and "SR" give "CT\SR" */
    static String mergeModalities(String current, String added)
    {
        if (current == null || current.length() == 0)
            return added;

        String[]
            parts = current.split("\\\\");

        for (int i = 0; i < parts.length; i++)
            if (parts[i].equals(added))
                return current;
        return current + "\\" + added;
    }

    static Integer parseInt(String value)
    {
        if (value == null)
            return null;
        try
        {
            // A multi-valued IS counts with its first value.
            return Integer.valueOf(value.split("\\\\")[0].trim());
        }
        catch (NumberFormatException exc)
        {
            return null;
        }
    }

    /**
     * The DBNAMEs of the fields TABLESTBL lists for the table.
     */
    static List<String> getDbNames(String table)
        throws SQLException
    {
        PreparedStatement
            stmt = IMEnv.getDB().prepareStatement(
                "select distinct f.DBNAME from " + IMEnvBase.getEnv("FIELDSTBL") + " f, "
                + IMEnvBase.getEnv("TABLESTBL") + " t where f.COLID=t.COLID and t.TABLENAME=?");

        stmt.setString(1, table);

        ResultSet
            rs = stmt.executeQuery();
        List<String>
            names = new ArrayList<String>();

        while (rs.next())
            if (rs.getString(1) != null && rs.getString(1).length() > 0)
                names.add(rs.getString(1));
        rs.close();
        stmt.close();
        return names;
    }

    /**
     * Column name (upper case) -> { SQL type, size } of the table.
     */
    static Map<String, int[]> getColumns(String table)
        throws SQLException
    {
        PreparedStatement
            stmt = IMEnv.getDB().prepareStatement("select * from " + table + " where 1=0");
        ResultSet
            rs = stmt.executeQuery();
        ResultSetMetaData
            md = rs.getMetaData();
        Map<String, int[]>
            columns = new LinkedHashMap<String, int[]>();

        for (int i = 1; i <= md.getColumnCount(); i++)
            columns.put(md.getColumnName(i).toUpperCase(),
                        new int[] { md.getColumnType(i), md.getPrecision(i) });
        rs.close();
        stmt.close();
        return columns;
    }

    /**
     * The value as the column takes it: a number for a numeric column (null if it is none), text
     * cut to the column size.
     */
    static Object convert(Object value, int[] column)
    {
        if (value == null)
            return null;

        String
            text = value.toString();

        switch (column[0])
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                try
                {
                    return Long.valueOf(text.split("\\\\")[0].trim());
                }
                catch (NumberFormatException exc)
                {
                    return null;
                }
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                try
                {
                    return Double.valueOf(text.split("\\\\")[0].trim());
                }
                catch (NumberFormatException exc)
                {
                    return null;
                }
            default:
                if (column[1] > 0 && text.length() > column[1])
                    return text.substring(0, column[1]);
                return text;
        }
    }

    /**
     * Inserts the non-null values of the table's columns (the others keep their defaults).
     */
    static void insert(String table, Map<String, Object> values)
        throws SQLException
    {
        Map<String, int[]>
            columns = getColumns(table);
        List<String>
            names = new ArrayList<String>();
        List<Object>
            params = new ArrayList<Object>();

        for (Map.Entry<String, Object> e : values.entrySet())
        {
            int[]
                column = columns.get(e.getKey().toUpperCase());
            Object
                value = (column == null) ? null : convert(e.getValue(), column);

            if (value == null || names.contains(e.getKey()))
                continue;
            names.add(e.getKey());
            params.add(value);
        }

        StringBuilder
            sql = new StringBuilder("insert into " + table + " (" + String.join(",", names) + ") values (");

        for (int i = 0; i < names.size(); i++)
            sql.append(i == 0 ? "?" : ",?");
        sql.append(")");
        execute(sql.toString(), params);
    }

    /**
     * Sets the values in the study's worklist row (FOLDER='').
     */
    static void update(String table, Map<String, Object> values, String study)
        throws SQLException
    {
        Map<String, int[]>
            columns = getColumns(table);
        StringBuilder
            sql = new StringBuilder("update " + table + " set ");
        List<Object>
            params = new ArrayList<Object>();

        for (Map.Entry<String, Object> e : values.entrySet())
        {
            int[]
                column = columns.get(e.getKey().toUpperCase());

            if (column == null)
                continue;
            sql.append(params.isEmpty() ? "" : ",").append(e.getKey()).append("=?");
            params.add(convert(e.getValue(), column));
        }
        if (params.isEmpty())
            return;
        sql.append(" where STYIUID=? and FOLDER=''");
        params.add(study);
        execute(sql.toString(), params);
    }

    static void execute(String sql, List<Object> params)
        throws SQLException
    {
        PreparedStatement
            stmt = IMEnv.getDB().prepareStatement(sql);

        try
        {
            for (int i = 0; i < params.size(); i++)
                stmt.setObject(i + 1, params.get(i));
            stmt.executeUpdate();
        }
        finally
        {
            stmt.close();
        }
    }

    /**
     * Brings the study rows (all rows of the study, folder links included) in line with its
     * objects: NUMSERIES, NUMOBJECTS, NUMIMAGES (objects with rows and columns), SUMSIZE and
     * MINSOPIUID (the smallest UID of an object that is no report); report rows of objects that
     * are gone are deleted.
     *
     * @return false when the database could not be updated
     */
    public static boolean updateStudyOnObjectTable(String study)
    {
        String
            objects = IMEnvBase.getEnv("OBJECTTBL"),
            reports = IMEnvBase.getEnv("REPORTTBL");

        try
        {
            List<Object>
                params = new ArrayList<Object>();

            params.add(study);
            params.add(study);
            execute("delete from " + reports + " where SRCSTUDY=? and SOPIUID not in"
                    + " (select SOPIUID from " + objects + " where STYIUID=? and SOPIUID is not null)",
                    params);

            params.clear();
            for (int i = 0; i < 7; i++)
                params.add(study);
            execute("update " + IMEnvBase.getEnv("STUDYTBL") + " set"
                    + " NUMSERIES=(select count(distinct SERIUID) from " + objects + " where STYIUID=?),"
                    + " NUMOBJECTS=(select count(*) from " + objects + " where STYIUID=?),"
                    + " NUMIMAGES=(select count(*) from " + objects + " where STYIUID=? and IROWS<>0 and ICOLUMNS<>0),"
                    + " SUMSIZE=(select coalesce(sum(IMGSIZE),0) from " + objects + " where STYIUID=?),"
                    + " MINSOPIUID=(select min(SOPIUID) from " + objects + " where STYIUID=? and SOPIUID not in"
                    + " (select SOPIUID from " + reports + " where SRCSTUDY=? and SOPIUID is not null))"
                    + " where STYIUID=?",
                    params);
            return true;
        }
        catch (SQLException exc)
        {
            m_genLogger.syslog(3, "Updating study " + study + " from its objects failed: "
                                  + Helper.throwable2String(exc));
            return false;
        }
    }

    void releaseLock()
    {
        if (m_locked)
        {
            sm_studyLocks.release(m_study);
            m_locked = false;
        }
    }

    /**
     * Frees the parsed data (and the study lock, if still held).
     */
    public void cleanup()
    {
        releaseLock();
        if (m_dicomFile != null)
            m_dicomFile.cleanup();
        m_dicomFile = null;
        m_parser = null;
    }
}
