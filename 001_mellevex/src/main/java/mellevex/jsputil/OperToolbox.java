/*
 * Collects static helpers that web operations use to look up studies, display fields and forward
 * targets in the database. They also decide whether studies can be forwarded or deleted, read
 * DICOM header values by running the dcmdump tool, and render a list of studies as an HTML table.
 * Display labels and types for two column sets are read from the fields table once, when the class
 * loads. getPatientNames then uses them, together with getUncompressedSize (which calls getTags),
 * to build the table and its totals. Database access goes through IMEnv.getDB(), and table names
 * are resolved with IMEnvBase.getEnv.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/** A class with some miscellaneas (tool) methods used by several operations.<p>
 *
 */
public class OperToolbox {
    /**
     * Study-table columns shown when getPatientNames is called with addHeader true; index i here
     * matches index i of DISPLAYED_FIELD_NAMES and DISPLAYED_FIELD_TYPES.
     */
    private static String DISPLAYED_FIELDS[] = {"PNAME", "MODALITY", "MAINST", "THEDATE", "SUMSIZE"};
    /**
     * Filled by the static initializer with each column's UINAME; an entry is "" when the field is
     * not found and null when loading stopped before reaching it.
     */
    private static String DISPLAYED_FIELD_NAMES[];
    private static IMType DISPLAYED_FIELD_TYPES[];

    /**
     * Alternative column set used when addHeader is false: it adds PID and drops SUMSIZE, so no
     * size is summed for this set.
     */
    private static String DISPLAYED_FIELDS2[] = {"PNAME", "PID", "MODALITY", "MAINST", "THEDATE"};
    private static String DISPLAYED_FIELD_NAMES2[];
    private static IMType DISPLAYED_FIELD_TYPES2[];

    /**
     * Largest number of study uids bound into one "in (...)" query by getForwardableStudies.
     */
    private static final int BLOCKSIZE = 20;
    
    /**
     * DICOM tag keys in the "(gggg,eeee)" form; getTags strips the parentheses to pass them to
     * dcmdump, and they are also the keys of the Properties it returns.
     */
    public static final String TRANSFERSYNTAX = "(0002,0010)";
    public static final String COMPONENTSIZE = "(7fe0,0000)";
    public static final String ROWS = "(0028,0010)";
    public static final String COLUMNS = "(0028,0011)";
    public static final String SAMPLESPERPIXEL = "(0028,0002)";
    public static final String BITSALLOCATED = "(0028,0100)";
    public static final String NUMBEROFFRAMES = "(0028,0008)";
    
    static {
        /*-- initialize DISPLAYED_FIELD_NAMES and DISPLAYED_FIELD_TYPES --*/
        DISPLAYED_FIELD_NAMES = new String[DISPLAYED_FIELDS.length];
        DISPLAYED_FIELD_TYPES = new IMType[DISPLAYED_FIELDS.length];

        // i is declared outside the loop so that an exception at index i ends loading for the
        // whole set and leaves entries i and later unset.
        int i = 0;

        try {
            // Each display column is looked up by DBNAME; only the first matching row is used, and
            // its COLID and VR choose the IMType that formats the value.
            for ( ; i < DISPLAYED_FIELDS.length; ++i) {
                String query = "SELECT UINAME, COLID, VR FROM " + IMEnvBase.getEnv("FIELDSTBL")
                    + " WHERE DBNAME=\"" + DISPLAYED_FIELDS[i] + "\"";
                PreparedStatement stat = IMEnv.getDB().prepareStatement(query);
                try {
                ResultSet result = stat.executeQuery();

                if (result.next()) {
                    DISPLAYED_FIELD_NAMES[i] = result.getString("UINAME");
                    DISPLAYED_FIELD_TYPES[i] = IMType.getTypeFor(result.getString("COLID"), result.getString("VR"));
                } else {
                    DISPLAYED_FIELD_NAMES[i] = "";
                    DISPLAYED_FIELD_TYPES[i] = IMType.getTypeFor("", "");
                }

                result.close();
                } finally {
                    stat.close();
                }
            }
        } catch (Throwable e) {
            // remaining entries stay null
        }

        /*-- initialize DISPLAYED_FIELD_NAMES2 and DISPLAYED_FIELD_TYPES2 --*/
        DISPLAYED_FIELD_NAMES2 = new String[DISPLAYED_FIELDS2.length];
        DISPLAYED_FIELD_TYPES2 = new IMType[DISPLAYED_FIELDS2.length];

        i = 0;

        try {
            // Same lookup as above, for the second column set.
            for ( ; i < DISPLAYED_FIELDS2.length; ++i) {
                String query = "SELECT UINAME, COLID, VR FROM " + IMEnvBase.getEnv("FIELDSTBL")
                    + " WHERE DBNAME=\"" + DISPLAYED_FIELDS2[i] + "\"";
                PreparedStatement stat = IMEnv.getDB().prepareStatement(query);
                ResultSet result = stat.executeQuery();

                if (result.next()) {
                    DISPLAYED_FIELD_NAMES2[i] = result.getString("UINAME");
                    DISPLAYED_FIELD_TYPES2[i] = IMType.getTypeFor(result.getString("COLID"), result.getString("VR"));
                } else {
                    DISPLAYED_FIELD_NAMES2[i] = "";
                    DISPLAYED_FIELD_TYPES2[i] = IMType.getTypeFor("", "");
                }

                result.close();
                stat.close();
            }
        } catch (Throwable e) {
            // remaining entries stay null
        }
    }

    /**
     * Result of getPatientNames: the HTML table, the joined patient names and modalities for
     * logging, and the summed uncompressed byte size of the listed studies.
     */
    public static class InfoTable {
        String m_studiesTable;
        String m_logPatientNames;
        String m_logModalities;
        long m_uncompressedSize;

        /**
         * Package-private, so instances are only built inside this package, by getPatientNames.
         */
        InfoTable(String t, String n, String m, long size) {
            m_studiesTable = t;
            m_logPatientNames = n;
            m_logModalities = m;
            m_uncompressedSize = size;
        }

        public String getStudiesTable() {
            return m_studiesTable;
        }

        public String getLogPatientNames() {
            return m_logPatientNames;
        }

        public String getLogModalities() {
            return m_logModalities;
        }

        public long getUncompressedSize() {
            return m_uncompressedSize;
        }
    }

    /** Returns string representation of passed array.
     *
     */
    static String arrayToString(Object array[]) {
        // Builds "[a, b, c]" with ", " between elements and no trailing separator; an empty array
        // gives "[]" and a null element throws.
        String result = "[";

        for (int i = 0; i < array.length; ++i) {
            result += array[i].toString() + (i < array.length - 1 ? ", " : "");
        }

        result += "]";

        return result;
    }

    /**  Extracts parameters with names beginning with <I>prefix</I> into
     *   {@link java.util.Properties Properties}.
     */
    public static Properties makeProp(IMSession env, String prefix) {
        Properties result = new Properties();
        // The prefix length is taken once so each matching parameter name can be cut to the part
        // after the prefix.
        int length = prefix.length();

        Enumeration names = env.request.getParameterNames();

        while (names.hasMoreElements()) {
            String name = (String)(names.nextElement());

            if (name.startsWith(prefix)) {
                // For prefix "opt_", a parameter opt_color=red becomes the property color=red; a
                // parameter named exactly "opt_" becomes the empty key.
                result.setProperty(name.substring(length), env.request.getParameter(name));
            }
        }

        return result;
    }

    /**
     * Per-study row styling for getPatientNames: the color class replaces the default background,
     * and message and hover are used only when both are non-null.
     */
    public static class RowHighlight {

        String m_colorClass;
        String m_message;
        String m_hover;

        public RowHighlight(String colorClass, String message, String hover) {
            m_colorClass = colorClass;
            m_message = message;
            m_hover = hover;
        }
        public String getColorClass() {
            return m_colorClass;
        }
        public String getMessage() {
            return m_message;
        }
        public String getHover() {
            return m_hover;
        }
    }

    /**
     * Splits study uids into those that may be forwarded and those that may not; both lists are
     * Vectors that keep insertion order.
     */
    public static class CheckedStudies {
        Collection<String> m_goodStudies = new Vector<String>();
        Collection<String> m_badStudies = new Vector<String>();

        CheckedStudies() {
        }

        /**
         * The add methods are package-private, so only this toolbox fills a CheckedStudies.
         */
        void addBadStudy(String uid) {
            m_badStudies.add(uid);
        }

        void addGoodStudy(String uid) {
            m_goodStudies.add(uid);
        }

        public boolean hasBadStudy() {
            return !m_badStudies.isEmpty();
        }

        public boolean hasGoodStudy() {
            return !m_goodStudies.isEmpty();
        }

        public Collection<String> getBadStudies() {
            return m_badStudies;
        }

        public Collection<String> getGoodStudies() {
            return m_goodStudies;
        }

        /**
         * True when the uid has already been classified either way; getForwardableStudies uses it
         * to find uids the query did not return.
         */
        public boolean contains(String uid) {
            return (m_badStudies.contains(uid) || m_goodStudies.contains(uid));
        }
    }

    /**
     * Classifies uids in blocks of at most BLOCKSIZE. A study is good only if its row exists, its
     * STYIUID equals SRCSTUDY and MAINST is a number ≥ 0; everything else is bad.
     */
    public static CheckedStudies getForwardableStudies(String uids[]) {
        CheckedStudies result = new CheckedStudies();
        
        /* Split uid arrays into small blocks. */
        int g = 0;
        String block[] = new String[BLOCKSIZE];
        // Full blocks are peeled off while more than BLOCKSIZE remain. With 45 uids, blocks 0–19
        // and 20–39 are handled here and 40–44 by the query below; with exactly 40, the last 20
        // stay for the query below.
        for (; (uids.length - g) > BLOCKSIZE; g += BLOCKSIZE) {
            System.arraycopy(uids, g, block, 0, BLOCKSIZE);
            
            // A block has exactly BLOCKSIZE entries, so the recursive call's loop does not run and
            // it goes straight to the single query.
            CheckedStudies studies = getForwardableStudies(block);
            result.m_goodStudies.addAll(studies.m_goodStudies);
            result.m_badStudies.addAll(studies.m_badStudies);
        }

        String query = "select STYIUID, MAINST, SRCSTUDY from " +
            IMEnvBase.getEnv("STUDYTBL") + " where STYIUID in (";

        // One "?" per remaining uid, separated by ", ", so 5 leftover uids give "in (?, ?, ?, ?,
        // ?)".
        for (int i = g; i < uids.length; ++i) {
            query += "?" + (i < (uids.length-1) ? ", " : "");
        }

        query += ")";

        try {
            PreparedStatement stat = IMEnv.getDB().prepareStatement(query);
            try {
            for (int i = g; i < uids.length; ++i) {
                // JDBC parameters are 1-based and counted from the start of the leftover range, so
                // uids[g] binds to parameter 1.
                stat.setString(i - g + 1, uids[i]);
            }
            ResultSet res = stat.executeQuery();
            
            while (res.next()) {
                String uid = res.getString("STYIUID");
                String mainst = res.getString("MAINST");

                // A MAINST that is not numeric throws NumberFormatException, which is not caught
                // here and leaves the method.
                if (uid.equals(res.getString("SRCSTUDY")) && 
                    mainst != null && Long.parseLong(mainst) >= 0L) { 
                    result.addGoodStudy(uid);
                } else {
                    result.addBadStudy(uid);
                }
            }

            res.close();
            } finally {
                stat.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException("SQLException throwed");
        }

        /* We consider not returned studies as "bad" */
        for (int i = g; i < uids.length; ++i) {
            // Uids missing from the study table count as bad; contains also stops a uid that the
            // query returned as good from being added again as bad.
            if (!result.contains(uids[i])) {
                result.addBadStudy(uids[i]);
            }
        }

        return result;
    }

    /**
     * Returns normally only if the target row exists, HOST, PORT, TYPE, AE and PROTOCOL are all
     * non-empty, and TYPE is "P", "C" or "D"; otherwise throws IMException.
     */
    public static void checkforwardHost(String id) throws IMException {
        String query = "select HOST,PORT,TYPE,AE,PROTOCOL from " +
                        IMEnvBase.getEnv("TARGETTBL") + " where ID=?";
        try {
            PreparedStatement stat = IMEnv.getDB().prepareStatement(query);
            try {
            stat.setString(1, id);
            ResultSet rs = stat.executeQuery();

            // A null column makes length() throw NullPointerException, which the catch below also
            // reports as an invalid host.
            if (!rs.next() || 
                rs.getString("HOST").length()<=0 ||
                rs.getString("PORT").length()<=0 ||
                rs.getString("TYPE").length()<=0 ||
                rs.getString("AE").length()<=0 ||
                rs.getString("PROTOCOL").length()<=0) {
                throw new IMException("Invalid forward host");
            }

            String type = rs.getString("TYPE");
            // IMExceptions thrown inside the try are neither SQLException nor
            // NullPointerException, so they pass through the catches unchanged.
            if (!"P".equals(type) && !"C".equals(type)
                && !"D".equals(type)) {
                throw new IMException("Invalid forward host");
            }
            } finally {
                stat.close();
            }

        } catch (SQLException e) {
           throw new IMException("Database error");
        } catch (NullPointerException e) {
           throw new IMException("Invalid forward host");
        }
    }

    /**
     * A study is deletable unless its StoreState attribute DontDelete is exactly "yes"; any other
     * value, including none, allows deletion.
     */
    public static boolean isStudyDeletable(String uid)
        throws IMException {
        StoreState ss = new StoreState(uid);
        ss.load();
        
        return !"yes".equals(ss.getAttribute("DontDelete"));
    }

    public static boolean isOrder(String uid) {
        boolean isOrder = false;
        // The "0" default means a missing study row, or any failure, reads as not an order.
        String mainst = "0";

        try {
            String query = "select MAINST from " +
                IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?";

            PreparedStatement stat = IMEnv.getDB().prepareStatement(query);
            stat.setString(1, uid);
            ResultSet rs = stat.executeQuery();

            if (rs.next()) {
                mainst = rs.getString("MAINST");
            }

            rs.close();
            stat.close();
        } catch (Throwable ignorable) {
        }

        // Orders are recognised by a negative MAINST, tested on the text as a leading "-"; a null
        // MAINST is not an order.
        if (mainst != null && mainst.startsWith("-")) {
            isOrder = true;
        }

        return isOrder;
    }

    /**
     * True only if every uid has a study row with MAINST below -5 and is deletable per
     * isStudyDeletable; an empty array gives true because the loop never runs.
     */
    public static boolean isDeletableOrders(String uids[]) {
        boolean isDeletableOrder = false;

        try {
            String query = "select STYIUID from " +
                IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=? and MAINST<-5";

            PreparedStatement stat = IMEnv.getDB().prepareStatement(query);
            try {

            for (int i = 0; i < uids.length; ++i) {
                stat.setString(1, uids[i]);
                ResultSet rs = stat.executeQuery();

                if (!rs.next()) {
                    rs.close();
                    // The Throwable is only a way out of the loop to the catch below, which turns
                    // any failure into false.
                    throw new Throwable();
                }

                if (!isStudyDeletable(uids[i])) {
                    rs.close();
                    throw new Throwable();
                }

                rs.close();
            }
            } finally {
                stat.close();
            }

            // Reached only when no uid failed a check.
            isDeletableOrder = true;
        } catch (Throwable ignorable) {
        }

        return isDeletableOrder;
    }

    /**
     * True only when the study row exists and isStudyDeletable allows deletion; a missing row or
     * any error gives false.
     */
    public static boolean canDeleteStudy(String uid) {
        boolean canDelete = false;

        try {
            String query = "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") +
                " where STYIUID=?";
                
            PreparedStatement stat = IMEnv.getDB().prepareStatement(query);
            try {
            stat.setString(1, uid);
            ResultSet rs = stat.executeQuery();

            // A missing row jumps to the catch and leaves canDelete false.
            if (!rs.next()) {
                throw new Throwable();
            }

            canDelete = isStudyDeletable(uid);
            } finally {
                stat.close();
            }
        } catch (Throwable ignorable) {
        }

        return canDelete;
    }

    /**
     * Collects all field rows for one column id, in ID order, and stores them in four Properties
     * keyed by colname. The UI name comes from the last row; DBNAMEs are joined with ",", VRs with
     * "_" and DICOM tags with "|".
     */
    public static void colinfo(String colname, Properties un, Properties dbn,
        Properties vr, Properties dt) {
        String name = "", query;
        String dbNames="", vrs="", dicomTags="";

        try {
            query = "select UINAME,DBNAME,VR,DICOMTAG from " +
                    IMEnvBase.getEnv("FIELDSTBL") + " WHERE COLID=?" +
                " ORDER BY ID";

            PreparedStatement stat = IMEnv.getDB().prepareStatement(query);
            stat.setString(1, colname);
            ResultSet rs = stat.executeQuery();

            // Each value gets a leading separator; two rows with DBNAME A and B and VR PN and LO
            // build ",A,B" and "_PN_LO".
            while (rs.next()) {
                dbNames += "," + rs.getString("DBNAME");
                dicomTags += "|" + rs.getString("DICOMTAG");
                vrs += "_" + rs.getString("VR");
                name = rs.getString("UINAME");
            }

            rs.close();
            stat.close();
            // Dropping the first character removes the leading separator; with no rows, vrs is
            // empty, substring(1) throws and the catch leaves all four maps untouched.
            vrs = vrs.substring(1);
            dbNames = dbNames.substring(1);

            // A single row with an empty DICOMTAG leaves just "|", which is replaced by the column
            // id in brackets, such as "[PNAME]".
            if ("|".equals(dicomTags)) {
                dicomTags = "[" + colname + "]";
            } else {
                dicomTags = dicomTags.substring(1);
            }
            
            // The four values are set only after all strings are built, so a failure while reading
            // rows sets none of them.
            un.setProperty(colname, name);
            dbn.setProperty(colname, dbNames);
            vr.setProperty(colname, vrs);
            dt.setProperty(colname, dicomTags);
            
        } catch (Throwable e) {
        }
    }

    /**
      * Get DICOM properties of file. Properties are identified
      * by tag string.
      *
      * @return Properties filled with tag properties.
      */
    public static Properties getTags(String fileName) {
        // Runs dcmdump on the file, asking for each tag in tags, and maps each output line's first
        // token (the tag) to its third token (the value); on any failure an empty Properties is
        // returned.
        String res = "";
        Properties prop = new Properties();
        String tags[] = { 
            TRANSFERSYNTAX,
            COMPONENTSIZE, 
            ROWS, 
            COLUMNS, 
            SAMPLESPERPIXEL, 
            BITSALLOCATED, 
            NUMBEROFFRAMES
        };

        try {
            // Command layout: the tool path, then a "--search" and tag pair for each of the 7
            // tags, then the file, giving 1 + 14 + 1 = 16 entries.
            String[] cmd = new String[2 + 2 * tags.length];
            cmd[0] = IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmdump";

            for (int i = 0; i < tags.length; ++i) {
                cmd[(2 * i) + 1] = "--search";
                // Strips the parentheses, so "(0028,0010)" is passed as "0028,0010".
                cmd[(2 * i) + 2] = tags[i].substring(1, tags[i].length()-1);
            }

            cmd[cmd.length - 1] = fileName;

            res = Helper.runCommand(cmd, null);
            StringTokenizer st = new StringTokenizer(res, "\n");

            while (st.hasMoreTokens()) {
                StringTokenizer lst = new StringTokenizer(st.nextToken());
                // The second token of each line is skipped; a line with fewer than three tokens
                // throws, and the catch then discards all values read so far.
                String key = lst.nextToken();
                lst.nextToken();
                String val = lst.nextToken();
                
                // Only the frame count has its surrounding brackets removed, so it can be parsed
                // as a number by getUncompressedSize.
                if (key.equals("(0028,0008)")) {
                    if (val.startsWith("[")) {
                        val = val.substring(1);
                    }

                    if (val.endsWith("]")) {
                        val = val.substring(0, val.length() - 1);
                    }
                }
                
                prop.setProperty(key, val);
            }

            return prop;
        } catch (Throwable e) {
            Helper.DEBUG("OperToolbox.getTags", Helper.throwable2String(e));
            return new Properties();
        }
    }

    /** Estimates uncompressed file size of a DICOM file */
    public static long getUncompressedSize(String filePath) {
        // Starts from the on-disk length and, for files whose transfer syntax is not
        // "=LittleEndianExplicit" and which have a ROWS value, swaps in the computed pixel size;
        // any parse failure keeps the size reached so far.
        long fileSize = new File(filePath).length();
        
        try {
            Properties p = getTags(filePath);
            
            if (!"=LittleEndianExplicit".equals(p.getProperty(TRANSFERSYNTAX))) {
                String compressedSize = p.getProperty(COMPONENTSIZE);
                
                if (p.containsKey(ROWS)) {
                    // Pixel bytes are rows × columns × samples × bits ÷ 8, with frames defaulting
                    // to 1: 512 × 512 × 1 × 16 × 1 / 8 = 524288. Multiplying before dividing keeps
                    // bit counts below 8 from truncating to zero.
                    long uncompressedSize = Long.parseLong(p.getProperty(ROWS))*
                        Long.parseLong(p.getProperty(COLUMNS)) *
                        Long.parseLong(p.getProperty(SAMPLESPERPIXEL)) *
                        Long.parseLong(p.getProperty(BITSALLOCATED)) *
                        Long.parseLong(p.getProperty(NUMBEROFFRAMES, "1")) / (8);
                        
                    // With a stored component size, only the pixel part is replaced: a 100000-byte
                    // file with a component size of 80000 becomes 100000 − 80000 + 524288 =
                    // 544288.
                    if (compressedSize != null && compressedSize.length()>0) {
                        fileSize = fileSize - 
                            Long.parseLong(compressedSize) +
                            uncompressedSize;
                    } else {
                        fileSize = uncompressedSize;
                    }
                }
            }
        } catch (Throwable e) {
            // Errors are only logged, and the size reached so far is returned.
            Helper.DEBUG("OperToolbox.getUncompressedSize", Helper.throwable2String(e));
        }
        
        return fileSize;
    }
    
    /**
     * Same as the three-argument form with fullname false, so no sizes are computed.
     */
    public static InfoTable getPatientNames(String styuids[], IMSession env) 
        throws IOException, SQLException, IMException {
        return getPatientNames(styuids, env, false);
    }

    
    /**
     * Uses the first column set (addHeader true) and no row highlights.
     */
    public static InfoTable getPatientNames(String styuids[], IMSession env, boolean fullname) 
        throws IOException, SQLException, IMException {
        return getPatientNames(styuids, env, true, fullname, null);
    }

    /**
     * Renders one HTML table row per study uid found in the study table and collects patient
     * names, modalities and, when fullname is true, the summed uncompressed size. Uids with no row
     * are skipped without output.
     */
    public static InfoTable getPatientNames(String styuids[], IMSession env, boolean addHeader, boolean fullname,
        Map<String, RowHighlight> highLightInfo) 
        throws IOException, SQLException, IMException {

        // addHeader only chooses which column set and matching labels and types are used; a header
        // row is added in both cases.
        String[] displayedFieldNames = DISPLAYED_FIELD_NAMES;
        String[] displayedFields = DISPLAYED_FIELDS;
        IMType[] displayedFieldTypes = DISPLAYED_FIELD_TYPES;
        if (!addHeader) {
            displayedFieldNames = DISPLAYED_FIELD_NAMES2;
            displayedFields = DISPLAYED_FIELDS2;
            displayedFieldTypes = DISPLAYED_FIELD_TYPES2;
        }

        StringBuffer datatable = new StringBuffer();
        StringBuffer logpnames = new StringBuffer();
        StringBuffer logmods = new StringBuffer();
        long uncompressedSize = 0;
        
        datatable.append
            ("\n<table border=1 width=\"100%\" cellpadding=0 cellspacing=0>\n");
        

        StringBuffer header = new StringBuffer();
        for (int i = 0; i < displayedFieldNames.length; ++i) {
            // Builds ", Name1 , Name2 "; substring(1) below drops only the leading comma before
            // passing it to Helper.header3D.
            header.append(", ").append(displayedFieldNames[i]).append(" ");
        }
        datatable.append(Helper.header3D(header.substring(1)))
            .append("\n");

        if (styuids != null) {
            
           // PNAME and MODALITY are always selected, so the log values are available even if the
           // chosen column set lacks them.
           StringBuffer query = new StringBuffer();
           query.append("SELECT PNAME,MODALITY");
           for (int i = 0; i < displayedFields.length; ++i) {
               query.append("," + displayedFields[i]);
           }
           query.append(" FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?");
           String fileListQuery = "SELECT FNAME FROM " + 
                IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=?";
            
            PreparedStatement stat = IMEnv.getDB().prepareStatement(query.toString());
            PreparedStatement fileListStat = IMEnv.getDB().prepareStatement(fileListQuery);
            try {
            // Each study is handled in its own try, so one failing uid becomes an HTML comment and
            // the loop goes on with the next.
            for (int i = 0; i < styuids.length; i++) {
                String styuid = styuids[i];
                
                try {
                    stat.setString(1, styuid);
                    ResultSet resultSet = stat.executeQuery();

                    if (resultSet.next()) {
                        datatable.append("<!-- " + escapeHtml(styuid) + "-->\n");
                        
                        String bgClass = "BgLight";
                        // Highlights are looked up by uid; with no map or no entry the row keeps
                        // the "BgLight" class.
                        RowHighlight hl = (highLightInfo == null) ? null : highLightInfo.get(styuid);
                        
                        datatable.append("<!-- " + (hl != null) + "-->\n");
                        
                        if (hl != null && hl.getColorClass() != null) {
                            bgClass = hl.getColorClass();
                            datatable.append("<!-- has highlight : " + bgClass + "-->\n");
                        }

                        String rowText = "<TR";
                        
                        if (hl != null && hl.getMessage() != null && hl.getHover() != null) {
                            rowText += " onMouseOver=\"showFOB('" + hl.getHover() + "', event, '" + hl.getMessage() + "')\""
                                + " onMouseOut=\"hideFOB('" + hl.getHover() + "')\"";
                        }

                        datatable.append(rowText + ">");
                        for (int j = 0; j < displayedFieldTypes.length; ++j) {
                            String v = resultSet.getString(displayedFields[j]);

                            // SUMSIZE is replaced by the sum of getUncompressedSize over every
                            // object file of the study, located under the repository DATA
                            // directory; the sum is also added to the total in InfoTable.
                            if ("SUMSIZE".equals(displayedFields[j]) && fullname) {
                                // Get size in uncompressed form.
                                fileListStat.setString(1, styuid);
                                ResultSet fileListSet = fileListStat.executeQuery();
                                String path = RepositoryHandler.getLocation(RepositoryHandler.DATA, styuid);
                                long sz = 0;
                                
                                while (fileListSet.next()) {
                                    sz += getUncompressedSize(path + "/" + 
                                            fileListSet.getString("FNAME"));
                                }
                                
                                uncompressedSize += sz;
                                
                                v = "" + sz;
                            }
                            
                            // Each value is formatted by the IMType loaded for its column; an
                            // empty result becomes "&nbsp;" so the cell is still drawn.
                            String s = displayedFieldTypes[j].displayFieldText(v, null, null, null);
                            
                            if (s == null || s.equals("")) s = "&nbsp;";
                            datatable.append("<TD class=").append(bgClass).append(">");
                            if (env.isNetscape()) {
                                datatable.append("<font size=2>");
                            }
                            datatable.append("&nbsp;").append(s).append("&nbsp;");
                            if (env.isNetscape()) {
                                datatable.append("</font>");
                            }
                            datatable.append("</TD>");
                        }

                        datatable.append("</TR>\n");
                        
                        // Only for log.
                        String pname = IMType.getTypeFor("PN")
                            .displayText(resultSet.getString("PNAME"));
                        
                        // Values are joined with a leading backslash, which is stripped before the
                        // list is collapsed.
                        logpnames.append("\\").append(pname);
                        logmods.append("\\").append(resultSet.getString("MODALITY"));
                    }
                    resultSet.close();
                } catch (Throwable e) {
                    // An error after the row was opened leaves a partly written row followed by
                    // the escaped error text as a comment.
                    datatable.append("<!-- " + escapeHtml(Helper.throwable2String(e)) + " -->");
                }
            }
            } finally {
                stat.close();
                fileListStat.close();
            }
            
            datatable.append("</table>\n");
        }

        String lpnames = "";
        String lmods = "";
        
        if (logpnames.length() != 0) {
            // After the PN type's collapse, the remaining backslashes become "; " for the log
            // text.
            lpnames = Helper.replace(IMType.getTypeFor("PN").collapse(logpnames.substring(1)), "\\", "; ");
        } 
                    
        if (logmods.length() != 0) {
            lmods = IMType.getTypeForColid("MODY").collapse(logmods.substring(1));
        }
        
        return new InfoTable(datatable.toString(), lpnames, lmods, uncompressedSize);
    }

    /**
     * Replaces the five characters < > & " ' with entities, such as "a<b" becoming "a&lt;b"; null
     * stays null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns a capacity such as "2Gb" into bytes minus a fixed 30 MiB reserve; without an Mb, Gb or
     * Tb suffix the number is taken as bytes.
     */
    public static long getMaxCapacity(String capacity) {
        long ret = 1;

        try {
            if (capacity.endsWith("Mb")) {
                capacity = capacity.substring(0, capacity.length() - 2);
                ret = 1024 * 1024;
            } else if (capacity.endsWith("Gb")) {
                capacity = capacity.substring(0, capacity.length() - 2);
                ret = 1024 * 1024 * 1024;
            } else if (capacity.endsWith("Tb")) {
                capacity = capacity.substring(0, capacity.length() - 2);
                // The long literal keeps 1024^4 from overflowing int arithmetic; the Mb and Gb
                // products still fit in an int.
                ret = 1024L * 1024 * 1024 * 1024;
            }
             
            // "2Gb" gives 2 × 1073741824 − 31457280 = 2116026368, and fractions such as "1.5Gb"
            // are allowed. Small inputs can give a negative result, and a null or unparsable value
            // becomes a RuntimeException with no message.
            return (long)(ret * Double.parseDouble(capacity) - 30 * 1024 * 1024);
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }
    
}
