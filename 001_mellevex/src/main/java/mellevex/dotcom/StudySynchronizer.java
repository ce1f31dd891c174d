/*
 * Pushes a study's rows to a parent server over HTTP and applies such pushes on the receiving
 * side. On the sending side, syncQuery takes a per-study lock and picks either every row (forced)
 * or only objects flagged DIRTY. makeRequest turns the rows of each table into numbered multipart
 * parameters, and sendMprToHost posts them to /dotcom/syncStudy.jsp on the target's host. Dirty
 * flags are cleared around the send and set again if any step fails, so the next non-forced sync
 * picks those objects up. storeRows reads the same numbered parameters back, with parseValues
 * splitting the value text, and writes the rows. startTask and runTask do this work only when
 * DotcomConfig.isParentDbOnly() holds.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.LockMgr;
import mellevex.util.MultipartRequest;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Utility class to send the synchronization queries.
 */
public class StudySynchronizer
{

    /**
     * Each entry is table:column, where the column identifies a row when storeRows replaces it.
     * makeRequest sends the tables in this order, and storeRows rejects any pair not listed here.
     */
    public final static String[] TableNameWithUniqAttr = {"Dcstudy:FOLDER" , "Dcobject:FNAME" , "Dcreport:SOPIUID"};

    /**
     * Keyed by study UID in syncQuery. A false result from lock within m_timeout aborts the sync.
     */
    static LockMgr lm = new LockMgr();
    /**
     * Milliseconds syncQuery waits for the study lock, reloaded by calcTimeout on every syncQuery
     * call.
     */
    static int m_timeout = 1000;
    /**
     * Reads SyncStudyTimeout from dotcom.cfg in the CONF directory, with default "1000". If the
     * read or the parse throws, m_timeout keeps whatever value it last had.
     */
    static void calcTimeout()
    {
        try {
            m_timeout = Integer.parseInt (
                IMEnv.getConfigProperty (IMEnvBase.getEnv("CONF") + 
                    "/dotcom.cfg" , "SyncStudyTimeout" , "1000"));
        } catch (Throwable t) { }
    }







   
    /**
     * Executes the synchronization query
     */
    public static void sendMprToHost(String targetID , 
                                     MultipartRequest mpr) 
                        throws SQLException , 
                               IOException , IMException 
    {
        // The target's host and protocol come from the table named by TARGETTBL. An unknown ID
        // closes the statement and raises IMException.
        PreparedStatement ps = IMEnv.getDB().prepareStatement (
                                "select HOST, PROTOCOL" +
                    " from " + IMEnvBase.getEnv("TARGETTBL") +
                    " where ID=?");
        ps.setString(1, targetID);
        ResultSet rs = ps.executeQuery();
        
        if (!rs.next())
        {
            rs.close();
            ps.close();
            throw new IMException("Device " + targetID + " is not found in the devices table");
        }
    
        String hostname = rs.getString("HOST");
        // Only PROTOCOL "S" selects HTTPS; any other value, including null, means plain HTTP.
        boolean useSSL = "S".equals(rs.getString("PROTOCOL"));
        rs.close();
        ps.close();

        String protocol = useSSL ? "https" : "http";
        // The port is read from this server's own HTTP_PORT or HTTPS_PORT environment, not from
        // the target's row, so every target is reached on the same port numbers.
        String portStr = useSSL ? IMEnvBase.getEnv("HTTPS_PORT") : IMEnvBase.getEnv("HTTP_PORT");
        // An unset or non-numeric port leaves -1, which is passed to IMRemoteHttpCommand
        // unchanged.
        int port = -1;
        try
        {
            port = Integer.parseInt(portStr);
        }
        catch(Throwable t) {}
        
        // cmd.call fills this with response metadata; HTTP_RESPONSE_CODE and HTTP_RESPONSE_MESSAGE
        // are read back below.
        Properties resproproperties = new Properties();

        String relativePath = "/dotcom/syncStudy.jsp";

        Properties properties = new Properties();
        properties.setProperty("Content-Type", mpr.getContentType());

        IMRemoteHttpCommand cmd = new IMRemoteHttpCommand(protocol , hostname, port, 
                                                        relativePath);
        // Two minutes for the HTTP exchange, separate from the lock timeout set by calcTimeout.
        cmd.setTimeout(120000);

        String res = cmd.call( mpr.getMultipartBody(), properties, resproproperties );
        // A missing or non-numeric response code stays 0 and counts as a connection failure. Any
        // other non-200 code reports the server's message, and even a 200 reply fails unless its
        // body contains "OK" somewhere.
        int status = 0;
        try
        {
            status = Integer.parseInt(resproproperties.getProperty("HTTP_RESPONSE_CODE"));
        }
        catch(Throwable t) {}
        if (status == 0)
            throw new IMException("Can't connect to reference server http status code :" + status);
        if (status != 200)
            throw new IMException( resproproperties.getProperty("HTTP_RESPONSE_MESSAGE", "") );
        if (res.indexOf("OK")==-1)
            throw new IMException("Database Only server failed");
    }



    /**
     * Creates the synchronization query request
     */
    private static MultipartRequest makeRequest(String studyIUID, String[] uniuids) throws SQLException
    {

        // With uniuids null, every row of every table is sent. An empty array still sends Dcstudy
        // but skips Dcobject and Dcreport entirely. A non-empty array limits those two tables to
        // the listed SOP UIDs.
        MultipartRequest mpr = new MultipartRequest();
        mpr.addParam("cStudy" , studyIUID , 0);

        // Counts only the tables actually added, so the suffixes run 0, 1, 2 without gaps even
        // when a table is skipped. storeRows loops over exactly cNumTables of them.
        int numTables = 0;

        for (int tIndex = 0; tIndex < TableNameWithUniqAttr.length; tIndex++)
        {
            String tableName = TableNameWithUniqAttr[tIndex].split(":")[0];
            String uniqAtr = TableNameWithUniqAttr[tIndex].split(":")[1];
            boolean sendTable = true;
            // Dcreport rows belong to a study through SRCSTUDY and the other tables through
            // STYIUID; storeRows makes the same choice.
            String studyField = "Dcreport".equals(tableName) ? "SRCSTUDY" : "STYIUID";
            String query = "select * from " + tableName + " where " + studyField + " = ?";
            boolean bindUids = false;
            if (uniuids!= null && !"Dcstudy".equals(tableName))
                if (uniuids.length == 0)
                    sendTable = false;
                else
                if ("Dcobject".equals(tableName) || "Dcreport".equals(tableName))
                {
                    // Placeholder 1 is the study, so UID u binds at u + 2. With two UIDs the query
                    // ends in "SOPIUID IN (?,?)".
                    query += " and SOPIUID " + createSOPIUIDWhereClausePart(uniuids);
                    bindUids = true;
                }
            if (sendTable)
            {
                int counter = 0;
                StringBuffer values = new StringBuffer(1024);
                StringBuffer uniqatrvalues = new StringBuffer(2048);
                Helper.DEBUG("StudySynchronizer Sending Query: " + query);
                PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
                ps.setString(1, studyIUID);
                if (bindUids)
                    for (int u = 0; u < uniuids.length; u++)
                        ps.setString(u + 2, uniuids[u]);
                ResultSet rs = ps.executeQuery();
                ResultSetMetaData md = rs.getMetaData();
                int fieldscount = md.getColumnCount();
                StringBuffer fields = new StringBuffer(1024);
                int ididx = -1;    //Remove the ID column from the query
                // The field list is built with a leading comma for each name. The ID column's
                // position is remembered so each row skips it too, and ID is neither listed nor
                // sent.
                for (int i = 1; i <= fieldscount; i++)
                {
                    String fieldname = md.getColumnName(i);
                    if (!fieldname.equals("ID"))
                        fields.append(",").append(fieldname);
                    else
                        ididx = i;        //Remove the ID column from the query
                }
                while (rs.next())
                {
                    // Each value gets a leading comma that substring(1) drops below. String-typed
                    // columns are written as quoted sqlEncode text, other non-null values bare,
                    // and SQL NULL as the bare word null. For example, a string x, a number 12 and
                    // a null column give 'x',12,null.
                    StringBuffer valuesbuf = new StringBuffer(1024);
                    for (int i = 1; i <= fieldscount; i++)
                        if (i != ididx)
                        {
                            String value = rs.getString(i);
                            if (md.getColumnClassName(i).equals("java.lang.String") && !rs.wasNull())
                                valuesbuf.append(",'").append(Helper.sqlEncode(value)).append("'");
                            else
                                if (!rs.wasNull())
                                valuesbuf.append(",").append(value);
                            else
                                valuesbuf.append(",").append("null");
                        }
                    // The unique column's values are collected one per line, in the same row order
                    // as the values. They are read with getString, so a null is appended as the
                    // text null.
                    uniqatrvalues.append("\n").append(rs.getString(uniqAtr));
                    // Rows are separated by newlines; the leading newline of the whole buffer is
                    // removed when the parameter is added.
                    values.append("\n").append(valuesbuf.toString().substring(1));
                    counter++;
                }
                rs.close();
                ps.close();
                Helper.DEBUG("StudySynchronizer fields: " + fields.toString().substring(1));
                // Every table sent gets all six numbered parameters, even with zero rows, so the
                // receiver finds each key it reads.
                mpr.addParam("cTableName" + numTables , tableName , 0);
                mpr.addParam("cTableRows" + numTables , "" + counter , 0);
                mpr.addParam("cUniqAttr" + numTables , uniqAtr , 0);
                mpr.addParam("cFields" + numTables , fields.toString().substring(1) , 0);
                // The substring(1) calls need at least one row, so a table without rows sends
                // empty strings instead.
                if (counter > 0)
                {
                    Helper.DEBUG("StudySynchronizer Uniqvalues: " + uniqatrvalues.toString().substring(1));
                    Helper.DEBUG("StudySynchronizer values: " + values.toString().substring(1));
                    mpr.addParam("cUniqValues" + numTables , uniqatrvalues.toString().substring(1) , 0);
                    mpr.addParam("cValues" + numTables , values.toString().substring(1) , 0);
                }
                else
                {
                    mpr.addParam("cUniqValues" + numTables , "" , 0);
                    mpr.addParam("cValues" + numTables , "" , 0);
                }
                numTables++;
            }
            else
                Helper.DEBUG("Not sending table " + tableName + " for study: " + studyIUID);
        }
        mpr.addParam("cNumTables" , "" + numTables , 0);                  //Write the number of tables
        return mpr;
    }













    /**
     * Executes the synchronization procedure
     */
    public static void syncQuery(String targetID,
                                     String studyIUID,
                                     boolean forced, boolean autoretrieve, String sources) throws SQLException, IMException
    {
        // The timeout is re-read on every call, so a change to dotcom.cfg applies from the next
        // sync on.
        calcTimeout();
        // The lock is taken before the try. A failed lock throws without reaching the finally,
        // which would release a lock this call does not hold.
        if (!lm.lock(studyIUID, m_timeout))
            throw new IMException("Can't get synchronization lock for study " 
                + studyIUID + " [" + m_timeout + " ms]");

        long time = System.currentTimeMillis();
        IMEnv.debugLog("Dotcom::syncQuery()");
        MultipartRequest mpr = null;
        String[] uniuids = null;
        try
        {
        // Forced mode clears every DIRTY flag of the study and then sends all rows. Otherwise only
        // flagged objects are sent. A study with none is skipped unless autoretrieve is set; in
        // that case only Dcstudy goes out, because the array is empty.
        if (forced)
        {
            setOrRemoveDirtyFlags(studyIUID, null, false);
            mpr = makeRequest(studyIUID, null);
        }
        else
        {
            uniuids = getDirtyObjects(studyIUID);
            if (uniuids.length != 0 || autoretrieve)
            {
                mpr = makeRequest(studyIUID, uniuids);
                // Flags are cleared only for the UIDs read above, after their rows were read;
                // objects outside that list keep their flag.
                setOrRemoveDirtyFlags(studyIUID, uniuids, false);
            }
        }
            if (mpr != null)
            {
                if (forced)
                    mpr.addParam("cForced", "yes", 0);

                if (sources != null)
                    mpr.addParam("cNumSources" , sources , 0);

                mpr.setBoundary("--[" + studyIUID + "]--");

                // A doAutoRetrieve file in the study's .info directory adds cAutoRetrieve, and the
                // file is deleted before the send. Later syncs therefore do not repeat the flag,
                // even if this send fails.
                String filename = RepositoryHandler.getLocation(RepositoryHandler.DATA , studyIUID) + "/.info/doAutoRetrieve";
                File f = new File(filename);
                if (f.exists())
                {
                    mpr.addParam("cAutoRetrieve", "true", 0);
                    f.delete();
                }
    
                sendMprToHost(targetID, mpr);
            }
            IMEnv.debugLog("Dotcom::syncQuery take: " + (System.currentTimeMillis() - time )) ;
        }
        catch (Exception ex)
        {
            // On any failure the flags are set again: for all the study's objects when forced,
            // otherwise for the UIDs read above. The exception is then rethrown as an IMException
            // that carries only its message.
            if (forced)
                setOrRemoveDirtyFlags(studyIUID, null, true);
            else
            if (uniuids!= null)
                setOrRemoveDirtyFlags(studyIUID, uniuids, true);
            throw new IMException(ex.getMessage());
        }
        finally
        {
            // Runs on success and on failure alike, once the lock is held.
            lm.release(studyIUID);
        }
    }

    /**
     * The DB-only parent's side of syncQuery (/dotcom/syncStudy.jsp): stores the rows a child
     * pushed, each replacing the study's row with the same unique attribute value; in forced mode,
     * which sends them all, they replace all the study's rows of the table. A study new here gets
     * a storestate with the child as its owner.
     *
     * @param child the pushing child, null when unknown
     */
    public static void storeRows(MultipartRequest mpr, String child) throws SQLException, IMException
    {
        String study = mpr.getParameter("cStudy");
        boolean forced = "yes".equals(mpr.getParameter("cForced"));
        int numTables = Integer.parseInt(mpr.getParameter("cNumTables"));
        for (int t = 0; t < numTables; t++)
        {
            String table = mpr.getParameter("cTableName" + t);
            String uniqAttr = mpr.getParameter("cUniqAttr" + t);
            String fields = mpr.getParameter("cFields" + t);
            List<String> fieldList = Arrays.asList(fields.split(","));
            int uniqIndex = fieldList.indexOf(uniqAttr);
            // The table:column pair must be listed in TableNameWithUniqAttr, the fields must be
            // word characters separated by commas, and they must include the unique column. Only
            // after these checks are the names put into the SQL text below. For example, Dcobject
            // with STYIUID,FNAME passes, while a field named A;B fails the pattern.
            if (!Arrays.asList(TableNameWithUniqAttr).contains(table + ":" + uniqAttr) || !fields.matches("\\w+(,\\w+)*") || uniqIndex < 0)
                throw new IMException("Invalid synchronization of table " + table + ": " + fields);
            String studyField = "Dcreport".equals(table) ? "SRCSTUDY" : "STYIUID";
            // Forced mode deletes all of the study's rows in the table once, before any insert.
            // Otherwise each row first deletes the row with the same unique value. Here <=> is
            // MySQL's null-safe equality, so a null unique value matches an existing null.
            PreparedStatement del = IMEnv.getDB().prepareStatement("delete from " + table + " where " + studyField + "=?"
                + (forced ? "" : " and " + uniqAttr + "<=>?"));
            PreparedStatement ins = IMEnv.getDB().prepareStatement("insert into " + table + " (" + fields + ") values ("
                + String.join(",", Collections.nCopies(fieldList.size(), "?")) + ")");
            try
            {
            // Parameter 1 is bound once for both modes; in non-forced mode, parameter 2 is bound
            // again for each row.
            del.setString(1, study);
            if (forced)
                del.executeUpdate();
            // A missing or empty cValues gives no rows, so the table then sees only the forced
            // delete, if any.
            for (List<String> row : parseValues(mpr.getParameter("cValues" + t)))
            {
                // Each row is checked against the field count before its delete. A mismatch aborts
                // storeRows, and statements already run for earlier rows and tables stay executed.
                if (row.size() != fieldList.size())
                    throw new IMException("Synchronized row of " + table + " with " + row.size() + " values for " + fieldList.size() + " fields");
                if (!forced)
                {
                    del.setString(2, row.get(uniqIndex));
                    del.executeUpdate();
                }
                for (int i = 0; i < row.size(); i++)
                    ins.setString(i + 1, row.get(i));
                ins.executeUpdate();
            }
            }
            finally
            {
                del.close();
                ins.close();
            }
        }
        StoreState state = new StoreState(study);
        // A false result from load means no storestate exists here yet. Only then, and only with a
        // known child, is one written with owner child and processmode Database.
        if (child != null && !state.load())
        {
            Vector<String> args = new Vector<String>(Arrays.asList("--setowner", child, "--processmode", "Database"));
            state.modify(args);
        }
    }

    /**
     * Reads the rows of a cValues parameter as makeRequest writes them: rows separated by
     * newlines, values by commas, each a quoted sqlEncoded string, null or a bare number.
     */
    static List<List<String>> parseValues(String values)
    {
        List<List<String>> rows = new ArrayList<List<String>>();
        // Null or empty input gives no rows, which matches the empty cValues that tables without
        // rows send.
        if (values == null || values.length() == 0)
            return rows;
        List<String> row = new ArrayList<String>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        boolean wasQuoted = false;
        // The loop runs one step past the end and treats it as a newline, so the last value and
        // row are flushed without a separate step.
        for (int i = 0; i <= values.length(); i++)
        {
            char c = (i < values.length()) ? values.charAt(i) : '\n';
            if (quoted)
            {
                // Inside quotes, a backslash takes the next character literally, so \' keeps a
                // quote in the value. A backslash that is the very last character is kept as is.
                if (c == '\\' && i + 1 < values.length())
                    value.append(values.charAt(++i));
                else if (c == '\'')
                    quoted = false;
                else
                    value.append(c);
            }
            else if (c == '\'')
                quoted = wasQuoted = true;
            else if (c == ',' || c == '\n')
            {
                // Only an unquoted null becomes Java null. For example, 'a',null,'null' gives the
                // row [a, null, "null"].
                row.add((wasQuoted || !"null".equals(value.toString())) ? value.toString() : null);
                value.setLength(0);
                wasQuoted = false;
                if (c == '\n')
                {
                    rows.add(row);
                    row = new ArrayList<String>();
                }
            }
            else
                value.append(c);
        }
        return rows;
    }

    private static String createSOPIUIDWhereClausePart(String[] uniuids)
    {
        // Builds placeholders only; for example, three UIDs give " IN (?,?,?)". An empty array
        // would give " IN ()", which both callers avoid by returning or skipping first.
        StringBuffer value = new StringBuffer(" IN (");
        for (int i = 0; i < uniuids.length; i++)
        {
            if (i > 0)
                value.append(",");
            value.append("?");
        }
        return value.append(")").toString();
    }

    private static void setOrRemoveDirtyFlags(String studyIUID, String[] uniuids, boolean dirty)
    {
        // uniuids null targets every object of the study, and an empty array does nothing. SQL
        // errors are logged and swallowed, so callers do not learn whether any flag changed.
        if (uniuids != null && uniuids.length == 0)
            return;
        try
        {
            String query = "update Dcobject set DIRTY=" + ((dirty) ? 1 : 0) + " where STYIUID = ?";
            if (uniuids!= null)
                query += " and SOPIUID " + createSOPIUIDWhereClausePart(uniuids);
            PreparedStatement st = IMEnv.getDB().prepareStatement(query);
            st.setString(1, studyIUID);
            if (uniuids!= null)
                for (int i = 0; i < uniuids.length; i++)
                    st.setString(i + 2, uniuids[i]);
            st.executeUpdate();
            st.close();
        }
        catch (SQLException ex)
        {
            Helper.ERRORLOG("StudySynchronizer.setOrRemoveDirtyFlags", "EXCEPTION: " + Helper.throwable2String(ex));
        }
    }

    private static String[] getDirtyObjects(String studyIUID)
    {
        try
        {
            // Returns the SOP UIDs of the study's objects with DIRTY=1 and skips null UIDs. On an
            // SQLException it logs the error and returns null, not an empty array.
            String query = "select SOPIUID from Dcobject where STYIUID = ? AND DIRTY=1";
            PreparedStatement st = IMEnv.getDB().prepareStatement(query);
            st.setString(1, studyIUID);
            ResultSet rs = st.executeQuery();
            List values = new ArrayList();
            Helper.DEBUG("getDirtyObjects query: " + query);
            while (rs.next())
            {
                String value = rs.getString(1);
                Helper.DEBUG("getDirtyObjects SOPIUID: " + value);
                if (value!= null)
                    values.add(value);
            }
            st.close();
            return (String[])values.toArray(new String[0]);
        }
        catch (SQLException ex)
        {
            Helper.ERRORLOG("StudySynchronizer.getDirtyObjects", "EXCEPTION: " + Helper.throwable2String(ex));
        }
        return null;
    }


    /**
     * Starts the synchronization task
     */
    public static void startTask(IMScriptContext scriptContext, String studyIUID, boolean forced)
    {
        startTask(scriptContext, studyIUID, forced, false);
    }

    /**
     * Starts the synchronization task
     */
    public static void startTask(IMScriptContext scriptContext, String studyIUID, boolean forced, boolean autoretrieve)
    {
        startTask(scriptContext, studyIUID, forced, autoretrieve, null);
    }

    /**
     * Starts the synchronization task
     */
    public static void startTask(IMScriptContext scriptContext, String studyIUID, boolean forced, boolean autoretrieve, String sources)
    {
        try
        {
            // When this check is false, the call does nothing.
            if (DotcomConfig.isParentDbOnly())
            {
                // The package of DOTCOM_HOME becomes the class prefix. For example,
                // $CLASSES_HOME/mellevex/dotcom with forced gives mellevex.dotcom.StudySynchronizerTask -f -s"uid".
                String dotcomHome = Helper.convertPathForJavaTask(IMEnvBase.getEnv("DOTCOM_HOME"));
                StringBuffer cmd = new StringBuffer();
                cmd.append(dotcomHome).append(".StudySynchronizerTask");
                if (forced)
                    cmd.append(" -f");
                if (autoretrieve)
                    cmd.append(" -y");
                // The study UID and sources are passed in double quotes as -s and -n; -f and -y
                // carry forced and autoretrieve.
                cmd.append(" -s").append("\"").append(studyIUID).append("\"");
                if (sources != null)
                    cmd.append(" -n").append("\"").append(sources).append("\"");
                // Without a caller's context, a new job is created to own the child task.
                if (scriptContext == null)
                    scriptContext = new IMScriptContext(new IMScriptContext.JobInfo(null, "Synchronize study data to worklist server"));
                scriptContext.createChildTask("STUDY_SYNCHRONIZER", cmd.toString(), "class");
            }
        }
        catch (IMException ex)
        {
            // An IMException from the config check or task creation is only debug-logged, and the
            // caller is not told.
            IMEnv.debugLog(ex.toString());
        }
    }


    /**
     * Attempts to execute the synchronization procedure directly and if some exception occurs the synchronization task is started
     */
    public static void runTask(IMScriptContext scriptContext, String studyIUID, boolean forced)
    {
        runTask(scriptContext, studyIUID, forced, false);
    }

    /**
     * Attempts to execute the synchronization procedure directly and if some exception occurs the synchronization task is started
     */
    public static void runTask(IMScriptContext scriptContext, String studyIUID, boolean forced, boolean autoretrieve)
    {
        try
        {
            // Runs syncQuery inline against selfParent and returns on success. Any Throwable from
            // syncQuery, or an IMException from the config lookup, falls through to startTask,
            // which queues the same work without sources. If the parent is not DB-only, startTask
            // then does nothing.
            if (DotcomConfig.isParentDbOnly())
                try
                {
                    syncQuery(DotcomConfig.selfParent(), studyIUID, forced, autoretrieve, null);
                    return;
                }
                catch (Throwable ex)
                {
                    Helper.DEBUG("StudySynchronizer.runTask", Helper.throwable2String(ex));
                }
        }
        catch (IMException ex)
        {
            IMEnv.debugLog(ex.toString());
        }
        startTask(scriptContext, studyIUID, forced, autoretrieve);
    }
}
