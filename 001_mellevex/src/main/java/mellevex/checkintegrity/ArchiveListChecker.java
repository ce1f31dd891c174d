/*
 * Works out whether a study ought to be archived by rebuilding, from timestamped backup records of
 * the system archive filter, which filter was in force over which stretch of time, and then
 * testing the study against those filters. load turns the backup directory into an ordered list of
 * ArchiveList intervals kept in m_archiveFilters, and the check methods need that list filled
 * first. checkInDB and checkStaticData each derive the study's date/time, find the interval that
 * covers it and evaluate that interval's filter, either through a database query or against field
 * values passed in. checkInArchive serves a peer's request: it first compares an archived object
 * byte for byte using an external script, falls back to the filter check, and writes the answer as
 * #RESULT, #CODE and #MESSAGE lines. The intervals, the debug writer and the last error code
 * belong to each instance, while the static date format is shared and locked on every use.
 */
package mellevex.checkintegrity;

import mellevex.actions.UserList;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.MultipartRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArchiveListChecker
{
    /**
     * Its canonize output is later parsed with DATE_FORMAT in dateTimeMatches, so an unparsable
     * result ends a check with STUDY_DATE_MISSING.
     */
    static final IMTypeDA_TM TYPE_DA_TM = new IMTypeDA_TM();
    /**
     * SimpleDateFormat keeps mutable state and is shared by every instance, so each format and
     * parse call locks on it; it works in the default time zone, while interval bounds are epoch
     * milliseconds.
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Must match the whole table list, so the leading and trailing ".*" let the word Dcobject
     * appear anywhere, and DOTALL lets that span line breaks; isMatching joins the object table
     * only when it matches.
     */
    static final Pattern OBJ_PATTERN = Pattern.compile(".*\\bDcobject\\b.*",Pattern.DOTALL);

    /**
     * Filled by load in time order: the first interval starts at 0, each later one starts at the
     * timestamp that closed the one before it, and the last one is open (end 0); load only appends
     * and never clears it.
     */
    Vector<ArchiveList> m_archiveFilters = new Vector<ArchiveList>();

    /**
     * Set only on the error returns of load; every successful path leaves it unchanged.
     */
    ErrorCode m_errorCode = ErrorCode.OK;

    /**
     * One parsed backup record name; ordering uses File.compareTo, which compares pathnames as
     * text, so timestamps sort in time order only when they have the same number of digits ("999"
     * sorts after "1000").
     */
    class FilterName implements Comparable<FilterName> {

        File m_file;
        /**
         * The fourth name token; load acts on "created" and "deleted" and skips every other type.
         */
        String m_type;
        /**
         * Epoch milliseconds from the third name token, used as the boundary between two
         * intervals.
         */
        long m_dateTime;

        FilterName(File file, String type, long dateTime) {
            m_file = file;
            m_type = type;
            m_dateTime = dateTime;
        }

        public int compareTo(FilterName other) {
            return m_file.compareTo(other.m_file);
        }
    }


    /**
     * Returns null for any name that is not exactly backup, archive, a number, a type and rec, so
     * load skips other files; for example "backup.archive.1000.created.rec" gives dateTime 1000
     * and type "created", while a trailing ".bak" gets null; StringTokenizer drops empty tokens,
     * so "backup..archive.1000.created.rec" is accepted as well.
     */
    FilterName parse(File file) {

//      expected name: backup.archive.<dateTime>.<type>.rec

        String filename, type, dateTimeStr;
        long dateTime = 0;
        StringTokenizer st;

        filename = file.getName();

        st = new StringTokenizer(filename,".");

        if ((!st.hasMoreTokens()) || (!"backup".equals(st.nextToken())))
            return null;

        if ((!st.hasMoreTokens()) || (!"archive".equals(st.nextToken())))
            return null;

        if (!st.hasMoreTokens())
            return null;

        dateTimeStr = st.nextToken();

        try {
            // parseLong also accepts a sign, so "-5" gets through here; a non-numeric token such
            // as "x1" makes the whole name rejected.
            dateTime = Long.parseLong(dateTimeStr);
        } catch (NumberFormatException nfe) {
            return null;
        }

        if (!st.hasMoreTokens())
            return null;

        type = st.nextToken();

        if ((!st.hasMoreTokens()) || (!"rec".equals(st.nextToken())))
            return null;

        // A sixth token rejects the name, so "rec" has to be the last part.
        if (st.hasMoreTokens())
            return null;

        return new FilterName(file,type,dateTime);
    }

    /**
     * check result values
     */
    public enum CheckResult {
        /**
         * m_name always equals the constant's own name; checkInArchive sends getName as the #CODE
         * for the results it does not map itself.
         */
        STUDY_NOT_REGISTERED ("STUDY_NOT_REGISTERED", "Study is not registered to the worklist"),
        STUDY_DATE_MISSING ("STUDY_DATE_MISSING", "Study Date could not be calculated"),
        STUDY_MATCHES_ARCHIVE_FILTER ("STUDY_MATCHES_ARCHIVE_FILTER",
                "Study matches to archive filter; should be archived"),
        STUDY_DOES_NOT_MATCH ("STUDY_DOES_NOT_MATCH", "Study does not match to archive filters; should not be archived"),
        UNSUPPORTED_FILTER ("UNSUPPORTED_FILTER", "Matching against unsupported archive filter");


        String m_name;
        String m_message;
        CheckResult(String name, String message) {
            m_name = name;
            m_message = message;
        }

        public String getMessage() {
            return m_message;
        }

        public String getName() {
            return m_name;
        }
    }

    /**
     * error code values
     */
    public enum ErrorCode {
        /**
         * Each message is what checkInArchive sends as #MESSAGE when load fails.
         */
        OK ("OK"),
        NO_BACKUP_DIR ("No backup directory exists for previous archive filters"),
        NO_BACKUP_FILTERS ("No backup archive filters exist"),
        BACKUP_DIR_CORRUPTED ("Archive filter backup directory looks corrupted"),
        BACKUP_FILE_CORRUPTED ("Archive filter backup file looks corrupted");


        String m_errorMessage;
        ErrorCode(String errorMessage) {
            m_errorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return m_errorMessage;
        }
    }

    /**
     * Null turns every debug call into a no-op; the static checkInArchive may set it to the
     * response writer, and then the debug lines come before the #RESULT line.
     */
    Writer m_debugOut = null;

    /**
     * check mode
     */
    public enum Mode {MATCH_ANY_SINCE_DATE, MATCH_EXACT_DATE};

    /**
     * constructs ArchiveListChecker
     */
    public ArchiveListChecker() {
    }

    /**
     * constructs ArchiveListChecker
     * @param debugOut to be used for debug output
     */
    public ArchiveListChecker(Writer debugOut) {
        this();
        setDebugOut(debugOut);
    }

    /**
     * sets writer to be used for debug messages
     * @param debugOut to be used for debug output
     */
    public void setDebugOut(Writer debugOut) {
        m_debugOut = debugOut;
    }
    
    /**
     * Adds the newline itself, and a failed write is ignored, so debug output can never stop a
     * check.
     */
    void debug(String message) {
        if (null == m_debugOut)
            return;
        try {
            m_debugOut.write(message);
            m_debugOut.write("\n");
        }
        catch (IOException ioex) {
            //ignore debug write failure
        }

    }


    /**
     * reads archive filters
     * @return one of the following
     * ErrorCode.OK if read succeeded
     * ErrorCode.NO_BACKUP_DIR if no backup directory has been found
     * ErrorCode.NO_BACKUP_FILTERS if no filters backups have been found
     * ErrorCode.BACKUP_DIR_CORRUPTED if backup directory found inconsistent
     * ErrorCode.BACKUP_FILE_CORRUPTED if filter backup found inconsistent
     */
     public ErrorCode load() {

        // Reads the backup records in name order and turns them into intervals; each record closes
        // the current last interval at its timestamp and opens the next one, and after the loop
        // every interval that holds a file must read as a non-empty property set.
        File archiveFilterFile, backupDir;
        File[] filters;
        UserList ul;

        Vector<FilterName> v;
        FilterName[] filterNames = null;
        ArchiveList al = null;

        // The @system ".archive" list gives the path of the current filter file, which every
        // interval still open after a "created" record points to.
        ul = new UserList();
        ul.setUser("@system"); // system user is always checked.
        ul.setList(".archive");

        archiveFilterFile = new File(ul.getListFileName());
        backupDir = new File(IMEnvBase.getEnv("USERS_DATA") + "/@system/filters/backup");

        // With no backup directory but a current filter, the filter's history cannot be rebuilt,
        // so this is an error; with neither, one filter-less interval covers all time.
        if (!backupDir.exists())
        {
            if (archiveFilterFile.exists()) {
                m_errorCode = ErrorCode.NO_BACKUP_DIR;
                return m_errorCode;
            }
            // no backup, but the initial, the current filter is placed
            m_archiveFilters.add(new ArchiveList(null,0,0));
            return ErrorCode.OK;
        }

        // listFiles returns null if the path is not a directory or cannot be read, and that is
        // handled the same way as an empty directory.
        filters = backupDir.listFiles();

        if (filters != null)
        {
            v = new Vector<FilterName>();

            for (int i = 0; i < filters.length; i++ ) {
                // Subdirectories and names that parse rejects are skipped, so only well-formed
                // records decide the timeline.
                if (!filters[i].isFile())
                    continue;
                FilterName fn = parse(filters[i]);
                if (fn != null)
                    v.add(fn);
            }

            filterNames = v.toArray(new FilterName[0]);
        }

        // Same rule as for a missing directory: a current filter without any backup records is an
        // error, and otherwise a single filter-less interval is used.
        if ((filterNames == null) || (filterNames.length == 0))
        {
            if (archiveFilterFile.exists()) {
                m_errorCode = ErrorCode.NO_BACKUP_FILTERS;
                return m_errorCode;
            }
            // no backup filter, but the initial, the current filter is placed
            m_archiveFilters.add(new ArchiveList(null,0,0));
            return ErrorCode.OK;
        }

        //sort

        Arrays.sort(filterNames);

        // date-time created is placed by prev none/active

        al = new ArchiveList(null,0,0);
        // The timeline starts with a filter-less interval from 0 until the first record closes it.
        m_archiveFilters.add(al);

        // For example, records at 1000 (created, "a new filter was placed"), 2000 (created, "this
        // filter was replaced") and 3000 (deleted) give [0,1000) no filter, [1000,2000) file of
        // 2000, [2000,3000) file of 3000 and [3000, open) no filter; a closed interval is
        // repointed to the backup file because that file keeps the content that was in force then.
        for (int i = 0; i < filterNames.length; i++ ) {

            if ("deleted".equals(filterNames[i].m_type)) {

                // A delete needs a filter in the current interval; if there is none, the records
                // contradict each other.
                if (al.getFileName() == null) {
                    m_errorCode = ErrorCode.BACKUP_DIR_CORRUPTED;
                    return m_errorCode;
                }

                // filter deleted

                al.setDateTimeTo(filterNames[i].m_dateTime);
                // The deleted record keeps the content of the removed filter, so the closing
                // interval now reads it instead of the current filter file.
                al.setFile(filterNames[i].m_file);

                // new none/active filter

                al = new ArchiveList(null,filterNames[i].m_dateTime,0);
                // From the deletion onward no filter is in place.
                m_archiveFilters.add(al);

            }
            else if ("created".equals(filterNames[i].m_type)) {

                // Only the first line is read, to tell which kind of change the record holds; a
                // first line that starts with neither known prefix leaves the timeline unchanged.
                String line0 = null;
                try {
                    BufferedReader br = new BufferedReader(new FileReader(filterNames[i].m_file));
                    line0 = br.readLine();
                    br.close();
                } catch (IOException ioe) {
                    // unreadable backup file is reported as corrupted below
                }

                // An empty or unreadable record cannot be classified, so load stops with
                // BACKUP_FILE_CORRUPTED.
                if (null == line0) {
                    m_errorCode = ErrorCode.BACKUP_FILE_CORRUPTED;
                    return m_errorCode;
                }
                else if (line0.startsWith("# a new filter was placed by ")) {

                    // Placing a new filter is only consistent when the current interval has no
                    // filter.
                    if (al.getFileName() != null) {
                        m_errorCode = ErrorCode.BACKUP_DIR_CORRUPTED;
                        return m_errorCode;
                    }

                    // new filter

                    al.setDateTimeTo(filterNames[i].m_dateTime);

                    // new active filter

                    al = new ArchiveList(archiveFilterFile,filterNames[i].m_dateTime,0);
                    // The new interval points to the current filter file for now; a later
                    // "replaced" or "deleted" record repoints it to that record's backup file.
                    m_archiveFilters.add(al);
                }
                else if (line0.startsWith("# this filter was replaced by ")) {

                    // A replacement needs a filter in the current interval.
                    if (al.getFileName() == null) {
                        m_errorCode = ErrorCode.BACKUP_DIR_CORRUPTED;
                        return m_errorCode;
                    }

                    // new filter

                    al.setDateTimeTo(filterNames[i].m_dateTime);
                    // The replaced content is kept in this record's file, which becomes the source
                    // for the interval being closed.
                    al.setFile(filterNames[i].m_file);

                    // new active filter

                    al = new ArchiveList(archiveFilterFile,filterNames[i].m_dateTime,0);
                    m_archiveFilters.add(al);
                }

            }
        }

        // Filter-less intervals always pass isValid, so only intervals with a file can make this
        // fail.
        Iterator<ArchiveList> it = m_archiveFilters.iterator();
        while (it.hasNext()) {
            al = it.next();
            if (!al.isValid()) {
                m_errorCode = ErrorCode.BACKUP_FILE_CORRUPTED;
                return m_errorCode;
            }
        }

        return ErrorCode.OK;
    }

    /**
     * returns error code after load method call
     * @return appropriate error code
     */
    public ErrorCode getErrorCode() {
        return m_errorCode;
    }


    /**
     * return fields used by all the filters
     * @return set of field names
     */
    public Set<String> getFilterFields() {
        // The union of field names from the filters of all intervals, compound parts included;
        // empty when no interval holds a filter, which checkInArchive reads as "no filter ever in
        // place".
        Set<String> filterFields;
        Iterator<ArchiveList> it;

        filterFields = new HashSet<String>();

        it = m_archiveFilters.iterator();
        while (it.hasNext()) {
            it.next().addFilterFields(filterFields);
        }
        return filterFields;
    }

    /**
     * checks the archive filters against the study
     * @param studyIuid UID of study to be checked
     * @param mode one of the following
     * Mode.MATCH_ANY_SINCE_DATE to match the study against any filter applied since study acquisition time
     * Mode.MATCH_EXACT_DATE to match the study against the filter applied at acquisition time
     * @return one of the following
     * CheckResult.STUDY_NOT_REGISTERED if study is not in the local database of studies
     * CheckResult.STUDY_DATE_MISSING if study acquisition time was not found
     * CheckResult.STUDY_MATCHES_ARCHIVE_FILTER if the study matches to the filter applied at acquisition time
     * CheckResult.UNSUPPORTED_FILTER if an unsupported filter was met and no filter matched
     * CheckResult.STUDY_DOES_NOT_MATCH if the study matches to no filter applied at acquisition time
     * @throws SQLException if database error occurs
     * @throws IOException if an I/O error occurs
     */
    public CheckResult checkInDB(String studyIuid, Mode mode) throws SQLException, IOException {


        // Needs load to have run; reads the study row, takes the earliest acquisition time of its
        // objects, falls back to the study date and time, and then walks the intervals as Mode
        // describes.
        StringBuffer objColumns;
        ResultSet rset;
        PreparedStatement pstmt;
        String styDate, styTime, studyDateTime;

        boolean matched = false, filterUnsupported = false;

        debug("\n\nChecking " + studyIuid + " "
              + (Mode.MATCH_ANY_SINCE_DATE == mode ?
                  "against any filter since study acquisition"
                  : "against filter at study acquisition time"));

        Set filterFields = getFilterFields();
        objColumns = new StringBuffer(64);

        // Every filter field is mapped to its database name(s) and appended to the select list; a
        // mapping can be a comma list, which is appended as it stands; only STYDATE and STYTIME
        // are read by name, and the other columns appear only in the debug dump.
        Iterator it = filterFields.iterator();
        while (it.hasNext()) {
            String dbName = IMBaseFieldManager.staticGetDbName((String)it.next());
            if (null != dbName) {
                objColumns.append(",").append(dbName);
            }
        }

        // Table names come from the environment; the study UID is bound as a parameter.
        pstmt = IMEnv.getDB().prepareStatement
                ("select STYDATE,STYTIME "
                + objColumns.toString()
                + " from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?");
        pstmt.setString(1, studyIuid);
        rset = pstmt.executeQuery();

        // No row for the UID means the study is not known here, and no date lookup is tried.
        if (!rset.next()) {                        // not in the local registry
            rset.close();
            pstmt.close();
            return CheckResult.STUDY_NOT_REGISTERED;
        }

        styDate = rset.getString("STYDATE");
        styTime = rset.getString("STYTIME");

        studyDateTime = "";

        // The column dump runs only when a debug writer is set, so it costs nothing otherwise.
        if (m_debugOut != null) {
            ResultSetMetaData rsMD = rset.getMetaData();
            int colCount = rsMD.getColumnCount();
            int colIdx;
            for (colIdx = 1; colIdx <= colCount; colIdx++) {
                debug("    " + rsMD.getColumnName(colIdx)
                      + ": " + rset.getString(colIdx));
            }
            debug("");
        }

        rset.close();
        pstmt.close();


        // MIN of the concatenated "date_time" text gives the earliest acquisition, because
        // fixed-width digits compare as text in the same order as in time; objects with an empty
        // date are left out.
        pstmt = IMEnv.getDB().prepareStatement("select MIN(concat(PBACQDATE,'_',PBACQTIME)) "+
        "AS PBDT from " + IMEnvBase.getEnv("OBJECTTBL") +
        " where STYIUID=? AND PBACQDATE<>''");
        pstmt.setString(1, studyIuid);
        rset = pstmt.executeQuery();

        // With no result row studyDateTime stays "", and the study-level values are then used.
        if (rset.next())
            studyDateTime = TYPE_DA_TM.canonize(rset.getString("PBDT"));
        rset.close();
        pstmt.close();

        if ("".equals(studyDateTime)) {
            // With no usable acquisition and no study date the check cannot place the study in
            // time.
            if ((styDate == null) || ("".equals(styDate)))
                return CheckResult.STUDY_DATE_MISSING;

            // A missing time becomes "", so canonize gets "<date>_", which dateTimeMatches
            // completes with zeros.
            if (styTime == null)                         // studies without time
                styTime = "";

            studyDateTime = (styDate == null ? "" : TYPE_DA_TM.canonize(styDate+"_"+styTime));
        }

        debug("   Study Date/Time: "+studyDateTime);

        // Intervals are in time order, so the first one whose range holds the study date sets
        // matched; after that, the !matched test skips the date check for every later interval.
        for (int i = 0; i < m_archiveFilters.size(); i++) {

            ArchiveList al = m_archiveFilters.get(i);

            debug("   FILTER: "+al.getDateTimeFrom()
                    +" - "+al.getDateTimeTo()+"  ::  "+al.getFileName());

            try {
                if (!matched && !al.dateTimeMatches(studyDateTime))
                    continue;


                matched = true;

                debug("   Date/Time matches");

                // A compound filter with a missing or newer part cannot be judged; it is noted and
                // the walk continues, so a later filter can still match.
                if (!al.isSupported()) {
                    debug("     Filter is not supported");
                    filterUnsupported = true;
                }
                else if (al.isMatching(studyIuid)) {
                    debug("   Study matches");
                    return CheckResult.STUDY_MATCHES_ARCHIVE_FILTER;
                }

                // In exact mode only the interval covering the study date is tested, whether or
                // not it matched.
                if (Mode.MATCH_EXACT_DATE == mode) // test the 1st matching only
                    break;
            } catch (ParseException pex) {
                // A study date/time that DATE_FORMAT cannot parse is reported the same way as a
                // missing date.
                debug("   Study Date/Time: "+studyDateTime+" is invalid");
                return CheckResult.STUDY_DATE_MISSING;
            }
        } // end for

        // An unsupported filter changes the result only when no filter matched.
        if (filterUnsupported) {
            return CheckResult.UNSUPPORTED_FILTER;
        }

        // Also the result when no interval covers the date, which can only happen for a time
        // before epoch 0, where the first interval starts.
        return CheckResult.STUDY_DOES_NOT_MATCH;
    }

    /**
     * checks the archive filters against the given field values of a study
     * @param data field values keyed by database column name
     * @param mode check mode
     * @return check result
     */
    public CheckResult checkStaticData(Map<String, String> data, Mode mode)
        throws IOException, SQLException
    {
        // Same decision as checkInDB, but the date/time and the filter are taken from the map,
        // keyed by database column name, so it never returns STUDY_NOT_REGISTERED and never reads
        // the study tables.
        String styDate;
        String styTime;
        String acqDate;
        String acqTime;
        String styDataDateTime;
        boolean matched = false, filterUnsupported = false;

        debug("\n\nChecking static data "
              + (Mode.MATCH_ANY_SINCE_DATE == mode ?
                  "against any filter since study acquisition"
                  : "against filter at study acquisition time"));

        styDate = data.get("STYDATE");
        styTime = data.get("STYTIME");
        acqDate = data.get("PBACQDATE");
        acqTime = data.get("PBACQTIME");

        styDataDateTime = "";

        // An acquisition date alone is enough, and the missing time is filled with "" as in
        // checkInDB.
        if (null != acqDate) {
            //acqTime may be null, if so an empty string ("") generated
            styDataDateTime = TYPE_DA_TM.canonize(acqDate+"_"+(acqTime==null?"":acqTime));
        }

        // Falls back to STYDATE/STYTIME the same way checkInDB does when it finds no acquisition
        // time.
        if ("".equals(styDataDateTime)) {
            if ((styDate == null) || ("".equals(styDate))) {
                return CheckResult.STUDY_DATE_MISSING;
            }

            if (styTime == null) {
                styTime = "";
            }
            styDataDateTime = (styDate == null ? ""
                               : TYPE_DA_TM.canonize(styDate+"_"+styTime));
        }

        debug("   Study Date/Time: "+styDataDateTime);

        // The same interval walk as in checkInDB; only the filter test differs.
        for (int i = 0; i < m_archiveFilters.size(); i++) {

            ArchiveList al = m_archiveFilters.get(i);

            debug("   FILTER: "+al.getDateTimeFrom()
                    +" - "+al.getDateTimeTo()+"  ::  "+al.getFileName());

            try {
                if (!matched && !al.dateTimeMatches(styDataDateTime))
                    continue;

                matched = true;

                debug("   Date/Time matches");

                if (!al.isSupported()) {
                    debug("     Filter is not supported");
                    filterUnsupported = true;
                }
                else if (al.isStaticMatching(data)) {
                    debug("   Study matches");
                    return CheckResult.STUDY_MATCHES_ARCHIVE_FILTER;
                }

                if (Mode.MATCH_EXACT_DATE == mode) // test the 1st matching only
                    break;
            } catch (ParseException pex) {
                debug("   Study Date/Time: "+styDataDateTime+" is invalid");
                return CheckResult.STUDY_DATE_MISSING;
            }
        }

        if (filterUnsupported) {
            return CheckResult.UNSUPPORTED_FILTER;
        }

        return CheckResult.STUDY_DOES_NOT_MATCH;
    }


    /**
     * Answers a peer's ArchiveChecker (/checkintegrity/checkInArchive.jsp) in "#RESULT: ",
     * "#CODE: " and "#MESSAGE: " lines. With cObject: OK when this archive holds the object and its
     * canonized form (compareobjinfo.sh) is the one sent as cFile, or cIgnoreEditChanges is true;
     * else the archive filters decide: OK-FILTER when the study matches none of them, FAILED with
     * OBJECT_NOT_IN_DIR when it matches, PENDING with the filter fields as message when the study
     * is not registered here. Without cObject, the values sent after PENDING (cFieldsNum,
     * cField_i/cValue_i) are matched the same way. FAILED with NO_ARCHIVE_ON_SERVER when this
     * server has no archive; ERROR when the check fails.
     */
    public static void checkInArchive(MultipartRequest req, Writer out) throws IOException {
        // cFile carries the path of the peer's canonized object, which is compared in the instance
        // method and deleted in the finally block whatever the outcome.
        String dump = req.getParameter("cFile");
        // With cDebug set, the diagnostics go to the response itself, ahead of the result lines.
        ArchiveListChecker alc = new ArchiveListChecker("true".equals(req.getParameter("cDebug")) ? out : null);
        String[] answer;
        try {
            answer = alc.checkInArchive(req, req.getParameter("cStudy"), req.getParameter("cObject"), dump);
        } catch (Exception e) {
            // Any failure becomes an ERROR answer, with the stack trace flattened to one line so
            // it fits a single #MESSAGE line.
            answer = new String[] {"ERROR", null, Helper.throwable2String(e).replace('\n', ' ')};
        } finally {
            if (dump != null)
                new File(dump).delete();
        }
        // The answer is {result, code, message}; a null code or message leaves out its line.
        out.write("#RESULT: " + answer[0] + "\n");
        if (answer[1] != null)
            out.write("#CODE: " + answer[1] + "\n");
        if (answer[2] != null)
            out.write("#MESSAGE: " + answer[2] + "\n");
        out.flush();
    }

    /**
     * Returns {result, code, message}: the object check comes first, and the filters are loaded
     * and consulted only when the object is not found here or when only field values were sent.
     */
    String[] checkInArchive(MultipartRequest req, String study, String object, String dump) throws Exception {
        String archive = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive");
        // Only archive modes "yes", "external" and "readonly" count as having an archive.
        if (!"yes".equals(archive) && !"external".equals(archive) && !"readonly".equals(archive))
            return new String[] {"FAILED", "NO_ARCHIVE_ON_SERVER", "This server has no archive"};
        Map<String, String> data = null;
        if (object == null) {
            data = new HashMap<String, String>();
            // Reads the values the peer sends after a PENDING answer; a missing or non-numeric
            // cFieldsNum throws, and the caller then answers ERROR.
            int n = Integer.parseInt(req.getParameter("cFieldsNum"));
            for (int i = 0; i < n; i++)
                data.put(req.getParameter("cField_" + i), req.getParameter("cValue_" + i));
        } else {
            // Only rows with ARCHST=0 are considered, and the first one gives the archive
            // subfolder; the object then lies in ARCHIVE_DIR/<ARCHDIR>/<study>.
            PreparedStatement pstmt = IMEnv.getDB().prepareStatement("select ARCHDIR from "
                    + IMEnvBase.getEnv("ARCHIVETBL") + " where STYIUID=? and ARCHST=0");
            pstmt.setString(1, study);
            ResultSet rset = pstmt.executeQuery();
            String dir = rset.next() ? IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + rset.getString(1) + "/" + study : null;
            rset.close();
            pstmt.close();
            debug("Archive folder of " + study + ": " + dir);
            // A name containing '/' is never looked up, so the lookup stays inside the study
            // folder; an object that is not found falls through to the filter check, which says
            // whether it ought to be there.
            if (dir != null && object.indexOf('/') == -1 && new File(dir, object).isFile()) {
                if ("true".equals(req.getParameter("cIgnoreEditChanges")))
                    return new String[] {"OK", null, null};
                // The name embeds both study and object, so checks of different objects use
                // separate temporary files.
                File own = new File(IMEnvBase.getEnv("TMP"), "ci_archived." + study + "_" + object);
                String[] cmd = {IMEnvBase.getEnv("CHECKINTEGRITY_HOME") + "/compareobjinfo.sh",
                        "-t", own.getPath(), "-d", dir, "-o", object};
                // Counts as the same only when the script exits with 0, a peer dump exists and
                // both files are byte-identical; thanks to short-circuiting, the local file is
                // read only after a successful run.
                boolean same = Helper.runCommandEx(cmd, null).getExitCode() == 0 && dump != null
                        && Arrays.equals(Files.readAllBytes(own.toPath()), Files.readAllBytes(new File(dump).toPath()));
                own.delete();
                return same ? new String[] {"OK", null, null}
                        : new String[] {"FAILED", "OBJECT_CHANGED", "The archived object differs from " + object};
            }
        }
        // Loading happens only here, so direct object hits never depend on the state of the backup
        // directory.
        ErrorCode ec = load();
        if (ec != ErrorCode.OK)
            return new String[] {"ERROR", null, ec.getErrorMessage()};
        // Without field values checkInDB is used, also for a named object that is missing here.
        CheckResult result = (data == null) ? checkInDB(study, Mode.MATCH_ANY_SINCE_DATE)
                : checkStaticData(data, Mode.MATCH_ANY_SINCE_DATE);
        debug("Archive filter check of " + study + ": " + result.getName());
        if (result == CheckResult.STUDY_NOT_REGISTERED) {
            StringBuffer fields = new StringBuffer();
            // Field names are joined with single spaces in HashSet order, for example "MODALITY
            // STYDESCR", and the peer answers with their values.
            for (String field : getFilterFields())
                fields.append(fields.length() == 0 ? "" : " ").append(field);
            // without any filter fields no filter was in place, and every study is archived
            if (fields.length() > 0)
                return new String[] {"PENDING", null, fields.toString()};
            // No filter fields means every interval is filter-less, which always matches, so the
            // object ought to be archived.
            result = CheckResult.STUDY_MATCHES_ARCHIVE_FILTER;
        }
        // Not matching any filter explains why the object is missing, so this is a success.
        if (result == CheckResult.STUDY_DOES_NOT_MATCH)
            return new String[] {"OK-FILTER", null, result.getMessage()};
        if (result == CheckResult.STUDY_MATCHES_ARCHIVE_FILTER)
            return new String[] {"FAILED", "OBJECT_NOT_IN_DIR", result.getMessage()};
        // STUDY_DATE_MISSING and UNSUPPORTED_FILTER are passed on under their own names.
        return new String[] {"FAILED", result.getName(), result.getMessage()};
    }


//  TEST

    public static void main(String argv[]) throws IOException
    {

        // A description mixing quotes, backslashes, control characters and SQL wildcard and regex
        // characters, to exercise the value substitution in isStaticMatching.
        String descr = "mo\nd\ra'l\\i\0t\b\uFFFDr\t%_()*&.";

        // Study UIDs checked against the local study and object tables.
        String s[] = {
                    "7.77.888.6403153.27439655"
                    ,"7.77.888.20246338.73503241"
                    ,"7.77.888.7664479.57980223"
                    ,"7.77.888.52517248.86549919"
                    ,"7.77.888.45459544.85383924"
                    ,"7.77.888.34583133.62461560"
                    ,"7.77.888.57358450.41482071"
                    ,"7.77.888.762160.73386519"
                    ,"7.77.888.77243789.93179002"
                    ,"7.77.888.39108874.67512470"
                    ,"7.77.888.23258567.90683223"
                    ,"7.77.888.2065945.6853092"
                    ,"7.77.888.69028957.88220347"
                    ,"7.77.888.6986797.69454015"
                    ,"7.77.888.7285729.77869370"
                    ,"7.77.888.99393288.2284149"
                    ,"7.77.888.67040474.95781425"
                    ,"7.77.888.36259631.32722237"
            };

            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(System.out));
            // Debug output goes to standard output, so every query and decision is printed.
            ArchiveListChecker alc = new ArchiveListChecker(out);
            ErrorCode rc;

            // The checks need the intervals, so a load failure ends the run.
            rc = alc.load();
            if (rc != ErrorCode.OK) {
                System.err.println(rc.getErrorMessage());
                return;
            }

            try {

                Map data = new HashMap();

                data.put("STYDESCR", descr);
                // A null value is included to show how a missing field is substituted.
                data.put("MODALITY", null);
                data.put("PBACQDATE", "20100527");
                data.put("PBACQTIME", "112200");

                CheckResult result = alc.checkStaticData(data, Mode.MATCH_ANY_SINCE_DATE);
                out.write("   RESULT: " + result.getName()
                          + "\t\t" + result.getMessage() + "\n");

            } catch (Throwable thr) {
                System.err.println(Helper.throwable2String(thr));
            }


            // Each UID is checked in both modes, so the two results can be compared side by side.
            for (int i = 0; i < s.length; i++) {
                try {
                    CheckResult result = alc.checkInDB(s[i], Mode.MATCH_ANY_SINCE_DATE);
                    out.write("   RESULT: " + result.getName()
                              + "\t\t" + result.getMessage() + "\n");

                } catch (Exception e) {
                  System.err.println("Exception caught: "+Helper.throwable2String(e));
                }

                try {

                    // ArchiveListChecker.Mode.MATCH_EXACT_DATE -> archive filter at the date-time of the study creation is tested

                    CheckResult result = alc.checkInDB(s[i], Mode.MATCH_EXACT_DATE);
                    out.write("   RESULT: " + result.getName()
                              + "\t\t" + result.getMessage() + "\n");
                } catch (Exception e) {
                  System.err.println("Exception caught: "+Helper.throwable2String(e));
                }

                try {
                  out.write("\n==========================================\n");
                } catch (IOException ioe) {
                  ioe.printStackTrace();
                }
            }

         try {
           out.write("###########\n");
           out.write("###########\n");
         } catch (IOException ioe) {
           ioe.printStackTrace();
         }

         // Maps every filter field to its database columns, splitting comma lists, to get the keys
         // to fetch for the static checks below.
         Set filterFields = alc.getFilterFields();

         Set fields = new HashSet();
         Iterator it = filterFields.iterator();
         while (it.hasNext())
         {
           String field = (String)it.next();
           String dbFields = IMBaseFieldManager.staticGetDbName(field);
           StringTokenizer st = new StringTokenizer(dbFields == null ? "" : dbFields,",");
           while (st.hasMoreTokens())
             fields.add(st.nextToken());
           try {
             out.write("###########  FILTER FIELD :: "+field+" ["+dbFields+"]"+"\n");
           } catch (IOException ioe) {
             ioe.printStackTrace();
           }
         }

         try {
           out.write("###########\n");
           out.write("###########\n");
         } catch (IOException ioe) {
           ioe.printStackTrace();
         }

         try {
           out.write("##################################################\n");
           out.write("##################################################\n\n");

           out.write(" Checking against static data taken from database\n\n");

           it = fields.iterator();
           while (it.hasNext())
           {
             String dbField = (String)it.next();
             out.write("  DATABASE FIELD :: "+dbField+"\n");
           }

           out.write("\n##################################################\n");
           out.write("##################################################\n\n");
         } catch (IOException ioe) {
             ioe.printStackTrace();
         }

         for (int i = 0; i < s.length; i++) {

           Map data = null;

           try {
             // Fetches the study's values from the database, so checkStaticData can be compared
             // with checkInDB for the same study.
             data = mellevex.checkintegrity.ArchiveChecker.
               getFieldValuesFromDb(s[i], fields);
           } catch (Exception e) {
             System.err.println(
                                "Exception caught while getting study data for "+s[i]+": "+Helper.throwable2String(e));
             continue;
           }

           if (data == null) {
             System.err.println("getFieldValuesFromDb() returned null for "+s[i]);
             continue;
           }

           try {
               CheckResult result = alc.checkStaticData(data, Mode.MATCH_ANY_SINCE_DATE);
               out.write("   RESULT: " + result.getName()
                         + "\t\t" + result.getMessage() + "\n");
          
           } catch (Exception e) {
             System.err.println("Exception caught: "+Helper.throwable2String(e));
           }

           try {
               CheckResult result = alc.checkStaticData(data, Mode.MATCH_EXACT_DATE);
               out.write("   RESULT: " + result.getName()
                         + "\t\t" + result.getMessage() + "\n");
          
           } catch (Exception e) {
             System.err.println("Exception caught: "+Helper.throwable2String(e));
           }

           try {
             out.write("\n==========================================\n");
           } catch (IOException ioe) {
             ioe.printStackTrace();
           }
         }

         try {
           out.write("##################################################\n");
           out.write("##################################################\n\n");

           out.write(" Checking against static data taken from files\n\n");

           it = fields.iterator();
           while (it.hasNext())
           {
             String dbField = (String)it.next();
             out.write("  DATABASE FIELD :: "+dbField+"\n");
           }

           out.write("\n##################################################\n");
           out.write("##################################################\n\n");
         } catch (IOException ioe) {
             ioe.printStackTrace();
         }

         for (int i = 0; i < s.length; i++) {

           Map data = null;

           try {
             // The same comparison with values read from the study's files.
             data = mellevex.checkintegrity.ArchiveChecker.
               getFieldValuesFromFiles(s[i], fields);
           } catch (Exception e) {
             System.err.println(
                                "Exception caught while getting study data for "+s[i]+": "+Helper.throwable2String(e));
             continue;
           }

           if (data == null) {
             System.err.println("getFieldValuesFromDb() returned null for "+s[i]);
             continue;
           }

           try {
               CheckResult result = alc.checkStaticData(data, Mode.MATCH_ANY_SINCE_DATE);
               out.write("   RESULT: " + result.getName()
                         + "\t\t" + result.getMessage() + "\n");
          
           } catch (Exception e) {
             System.err.println("Exception caught: "+Helper.throwable2String(e));
           }

           try {
               CheckResult result = alc.checkStaticData(data, Mode.MATCH_EXACT_DATE);
               out.write("   RESULT: " + result.getName()
                         + "\t\t" + result.getMessage() + "\n");
          
           } catch (Exception e) {
             System.err.println("Exception caught: "+Helper.throwable2String(e));
           }

           try {
             out.write("\n==========================================\n");
           } catch (IOException ioe) {
             ioe.printStackTrace();
           }
         }

        try {
            // Closing flushes the buffered output; without it the last results could be lost.
            out.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }

    /**
     * archive filter valid within a date/time range;
     * a null file means no filter was in place
     */
    class ArchiveList {

        /**
         * Null means no filter was in force; an open interval points to the current filter file
         * and a closed one to the backup record holding its content.
         */
        private File m_file;
        /**
         * Inclusive start in epoch milliseconds, 0 for the very beginning.
         */
        private final long m_dateTimeFrom;
        /**
         * Exclusive end in epoch milliseconds, 0 while the interval is still open; load sets it
         * once, when a record closes the interval.
         */
        private long m_dateTimeTo;

        ArchiveList(File file, long dateTimeFrom, long dateTimeTo) {
            m_file = file;
            m_dateTimeFrom = dateTimeFrom;
            m_dateTimeTo = dateTimeTo;
        }

        String getFileName() {
            return m_file == null ? null : m_file.getName();
        }

        void setFile(File file) {
            m_file = file;
        }

        /**
         * "ACTIVE" and "INITIAL" appear only in debug output, in place of a 0 bound.
         */
        String getDateTimeTo() {
            if (m_dateTimeTo == 0)
                return "ACTIVE";
            synchronized (DATE_FORMAT) { return DATE_FORMAT.format(new Date(m_dateTimeTo)); }
        }

        void setDateTimeTo(long dateTimeTo) {
            m_dateTimeTo = dateTimeTo;
        }

        String getDateTimeFrom() {
            if (m_dateTimeFrom == 0)
                return "INITIAL";
            synchronized (DATE_FORMAT) { return DATE_FORMAT.format(new Date(m_dateTimeFrom)); }
        }

        /**
         * Parses the properties file, and an empty result counts as corrupted; a filter-less
         * interval has nothing to read.
         */
        boolean isValid() {
            if (m_file == null)
                return true;
            IMProperties props = new IMProperties();
            props.recRead(m_file.getAbsolutePath());
            return !props.isEmpty();
        }

        // a compound filter is supported only if all its parts exist and are not newer than the filter
        boolean isSupported() {
            if (m_file == null)
                return true;
            IMProperties props = new IMProperties();
            props.recRead(m_file.getAbsolutePath());
            // The property lists one part name per line; without it the filter is a plain one and
            // is always supported.
            String compoundLists = props.getProperty("cCompoundLists");
            if (compoundLists == null)
                return true;

            debug("           Checking compound filter: " + m_file.getAbsolutePath());

            StringTokenizer st = new StringTokenizer(compoundLists, "\n");
            while (st.hasMoreTokens()) {
                String part = st.nextToken();
                debug("             Checking compound list part: " + part);
                UserList ul = new UserList();
                ul.setUser("@system");
                ul.setList(part);
                // Part names resolve through the @system user list, the same way load finds the
                // current filter.
                File partFile = new File(ul.getListFileName());
                if (!partFile.isFile()) {
                    debug("                " + partFile.getAbsolutePath() + " does not exist");
                    return false;
                }
                // A part changed after the filter file no longer shows what the filter used, for
                // example filter modified at 100 and part at 120 fails.
                if (m_file.lastModified() < partFile.lastModified()) {
                    debug("                " + partFile.getAbsolutePath() + " date/time mismatch: "
                            + m_file.lastModified() + " < " + partFile.lastModified());
                    return false;
                }
            }
            return true;
        }

        /**
         * Collects the field names of the filter's "qf_" keys, so "qf_MODALITY" adds "MODALITY",
         * then recurses into each compound part by its list file name.
         */
        void addFilterFields(String fileName, Set<String> fields) {
            if (fileName == null)
                return;
            IMProperties props = new IMProperties();
            props.recRead(fileName);
            Enumeration keys = props.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                if (!key.startsWith("qf_"))
                    continue;
                fields.add(key.substring(3));
            }
            String compoundLists = props.getProperty("cCompoundLists");
            if (compoundLists == null)
                return;
            StringTokenizer st = new StringTokenizer(compoundLists, "\n");
            while (st.hasMoreTokens()) {
                String part = st.nextToken();
                UserList ul = new UserList();
                ul.setUser("@system");
                ul.setList(part);
                addFilterFields(ul.getListFileName(), fields);
            }
        }

        void addFilterFields(Set<String> fields) {
            if (m_file == null)
                return;
            // Uses the absolute path, so the same file is read whatever the working directory.
            addFilterFields(m_file.getAbsolutePath(), fields);
        }

        /**
         * Builds "select STYIUID from <study table> [natural left join <object table>] WHERE
         * STYIUID=?<clause>", so the study matches when at least one row passes the clause.
         */
        boolean isMatching(String studyIuid) throws SQLException {
            if (m_file == null)
                return true;
            // Element 0 is the condition text appended after the UID test; element 1 lists the
            // tables it refers to.
            String[] clauseWithTables = UserList.getFilterClauseWithTables("@system", m_file.getAbsolutePath());
            String clause = clauseWithTables[0];
            boolean objectsUsed = OBJ_PATTERN.matcher(clauseWithTables[1]).matches();

            StringBuffer query = new StringBuffer(256);
            query.append("select STYIUID from ").append(IMEnvBase.getEnv("STUDYTBL"));
            if (objectsUsed)
                query.append(" natural left join ").append(IMEnvBase.getEnv("OBJECTTBL"));
            query.append(" WHERE STYIUID=?");
            query.append(clause);

            debug("QUERY : " + query);

            PreparedStatement pstmt = IMEnv.getDB().prepareStatement(query.toString());
            pstmt.setString(1, studyIuid);
            ResultSet rset = pstmt.executeQuery();
            boolean found = rset.next();
            rset.close();
            pstmt.close();
            return found;
        }

        // substitutes the field values into the filter clause and lets the database evaluate it
        boolean isStaticMatching(Map<String, String> data) throws SQLException {
            if (m_file == null)
                return true;
            // Each column name in the clause, taken as a whole word, is replaced by its quoted and
            // SQL-encoded value; quoteReplacement keeps any "$" or "\" in a value from being read
            // as a group reference.
            String clause = UserList.getFilterClauseWithTables("@system", m_file.getAbsolutePath())[0];
            for (String field : data.keySet()) {
                String value = data.get(field);
                clause = clause.replaceAll("\\b" + field + "\\b",
                        "'" + Matcher.quoteReplacement(Helper.sqlEncode(value)) + "'");
            }
            // The clause is written to follow "WHERE STYIUID=?" in isMatching, so it opens with
            // its own connector, and substring(4) drops those four leading characters so the
            // condition stands alone in a select.
            String query = "select (" + clause.substring(4) + ") as N";

            debug("QUERY: " + query);

            PreparedStatement pstmt = IMEnv.getDB().prepareStatement(query);
            ResultSet rset = pstmt.executeQuery();
            rset.next();
            // A true condition reads as a positive integer, so N > 0 means the values match the
            // filter.
            boolean matches = 0 < rset.getInt("N");
            rset.close();
            pstmt.close();

            debug("QUERY RESULT: " + query + "  [" + matches + "]");

            return matches;
        }

        /**
         * The start bound is inclusive and the end exclusive: with from 1000 and to 2000, a study
         * at 1000 ms matches and one at 2000 ms belongs to the next interval, which starts there;
         * an open interval accepts every time from its start on.
         */
        boolean dateTimeMatches(String dateTime) throws ParseException {
            Date from = new Date(m_dateTimeFrom);
            // a study without time is canonized as "<date>_"
            Date studyDateTime;
            // The zeros complete a "<date>_" value to midnight, so a study without time falls into
            // the interval in force at the start of its day.
            synchronized (DATE_FORMAT) { studyDateTime = DATE_FORMAT.parse(dateTime.endsWith("_") ? dateTime + "000000" : dateTime); }
            if (studyDateTime.before(from))
                return false;
            if (m_dateTimeTo == 0)
                return true;
            return studyDateTime.before(new Date(m_dateTimeTo));
        }
    }
}
