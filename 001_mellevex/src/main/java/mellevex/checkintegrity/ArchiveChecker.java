package mellevex.checkintegrity;

import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomParser;
import mellevex.dicom.MultiFileDataExtractor;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

//*****************************************************************************
/**
 * Performs all necessary checks to confirm correct archiving of an object.
 */
public class ArchiveChecker extends CIObject
{
    static HashSet<String> s_internalArchiveServers = null;
    static HashSet<String> s_externalArchiveServers = null;
    static String  s_legacyArchiveServer    = null;
    static boolean s_isInitialized          = false;
    static HashSet<String> s_validSettingsNoArchive = new HashSet<String>();
    static HashSet<String> s_validSettingsIgnoreEditChanges = new HashSet<String>();
    static {
        s_validSettingsNoArchive.add("assumeOK");
        s_validSettingsIgnoreEditChanges.add("true");
    }

    String         m_study;
    String         m_object;
    ErrorList      m_errorList;

    //*************************************************
    /**
     * Collects information on archive servers in internal/external hierarchy
     */
    static void init() throws IMException
    {
        // Runs once per process once the peers' configurations were collected; later constructors
        // reuse the sets and the legacy server found here.
        if (s_isInitialized) {
            return;
        }

        Map devs = DotcomConfig.getConfig().getDevices();
        for (Iterator it = devs.values().iterator(); it.hasNext();) {
            Object o = it.next();
            if (!(o instanceof DotcomDevice)) {
                continue;
            }
            DotcomDevice dev = (DotcomDevice) o;

            Properties as = dev.getArchiveSettings();
            if (as == null) {
                continue;
            }

            // Devices on the route to a database-only server are left out of both sets even when
            // their archive settings say "yes" or "external".
            if (DotcomConfig.getConfig().isDbOnlyServerOnRouteTo(
                    dev.getId())) {
                // do not care
                continue;
            } else {
                // normal device
                String val = as.getProperty("Archive");
                // Only "yes" and "external" are recognised; any other Archive value leaves the
                // device out. Each set stays null until it gets its first member, and callers test
                // null to mean "none configured".
                if ("yes".equals(val)) {
                    if (s_internalArchiveServers == null) {
                        s_internalArchiveServers = new HashSet<String>();
                    }
                    s_internalArchiveServers.add(dev.getId());
                } else if ("external".equals(val)) {
                    if (s_externalArchiveServers == null) {
                        s_externalArchiveServers = new HashSet<String>();
                    }
                    s_externalArchiveServers.add(dev.getId());
                }
            }
        }

        if (s_internalArchiveServers != null) {
            // Determine topmost (in case there are multiple ones on route)
            Stack toParent = DotcomConfig.getConfig().getRoute(
                    DotcomConfig.getConfig().getTopMostDevice(),
                    DotcomConfig.selfDevice());
            // Pops the route until the first device that is an internal archive server; that
            // device becomes the legacy server. If none is on the route, s_legacyArchiveServer
            // stays null.
            for (;;) {
                if (toParent.isEmpty()) {
                    break;
                }
                String topMostParent = (String) toParent.pop();
                if (s_internalArchiveServers.contains((topMostParent))) {
                    s_legacyArchiveServer = topMostParent;
                    break;
                }
            }
        }
        s_isInitialized = DotcomConfig.getConfig().isCollected();
        return;
    }

    //*************************************************
    /**
     * Checks whether the specified study consists of an order and no results.
     * @param studyUid the string with the UID of the study
     * @return a boolean value
     */
    public static boolean isOrder(String studyUid) throws IMException
    {
        String studyPath = RepositoryHandler.getLocation(
                RepositoryHandler.DATA, studyUid);
        // An order marker file under .info decides without reading any DICOM data.
        if (new File(studyPath + "/.info/order").exists()) {
            return true;
        }
        File studyDir = new File(studyPath);
        String [] fileNames = studyDir.list();
        if (fileNames == null) {
            return false;
        }

        String pbrFileName = null;
        // Dot files are skipped; any other file not starting with "PbR.", or a second PbR. file,
        // means the study holds results and is not an order.
        for (int i = 0; i < fileNames.length; i++) {
            if (fileNames[i].startsWith(".")) {
                continue;
            } else if (!fileNames[i].startsWith("PbR.")) {
                return false;
            } else {
                if (pbrFileName != null) {
                    return false;
                }
                pbrFileName = fileNames[i];
            }
        }
        // We have only PbR. file; use dicomparser
        DicomParser dicomParser = new DicomParser(studyDir+"/"+
                pbrFileName);
        try {
            dicomParser.parse(null);
        } catch (InterruptedException ex1) {
            throw new IMException("Interrupted exception "+
                    "has been caught while parsing "+pbrFileName+
                    ": " + ex1.toString());
        } catch (IOException ex2) {
            throw new IMException("IO exception "+
                    "has been caught while parsing "+pbrFileName+
                    ": "+ ex2.toString());
        }
        // Only the private element (0xF215,0x1002) of the single PbR. file decides: a value
        // starting with "-" marks the study as an order.
        String val = dicomParser.getDataset()
            .getElementValue(0xF215, 0x1002);
        if (val != null && val.startsWith("-")) {
            return true;
        }
        return false;
    }

    //*************************************************
    /**
     * Creates a new ArchiveChecker object with the specified vector
     * of errors, a Writer for logging, the study UID and object.
     * @param eList the list of found errors
     * @param writer a Writer for loggin
     * @param studyUid the string with the UID of the study
     * @param objectUid the string with the UID of the object
     * @exception IMException exception is thrown if there is error occured
     */
    public ArchiveChecker(    ErrorList eList,
                              Writer    writer,
                              String    studyUid,
                              String    objectUid) throws IMException
    {
        // init() runs on every construction but does its work only once, so the static server sets
        // are filled before any check.
        super(writer);
        init();
        m_errorList = eList;
        m_study     = studyUid;
        m_object    = objectUid;
    }

    //*************************************************
    /**
     * Stores new object canonized object to TMP directory.
     * @return a String value
     */
    public String makeObjdiffDump()
    {
        // The dump path is unique per study and object, e.g. TMP/ci_objdiff.S1_O2 for study S1 and
        // object O2; a non-zero script exit returns null.
        String dumpFilename =
            IMEnvBase.getEnv("TMP") + "/ci_objdiff." +
            m_study + "_" + m_object;
        String [] cmdLine = new String [] {
            IMEnvBase.getEnv("CHECKINTEGRITY_HOME")+"/compareobjinfo.sh",
            "-t", dumpFilename, "-d",
            RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study),
            "-o", m_object
        };
        if (Helper.runCommandEx(cmdLine, null).getExitCode() != 0) {
            return null;
        }
        return dumpFilename;
    }

    //*************************************************
    /**
     * Checks whether the object is archived correctly and return true if
     * it is or false otherwise.
     * @return a boolean value
     */
    public boolean isArchived() throws IOException, SQLException, IMException
    {
        //first check if object is an order or a lastResult (PbR)
        if ( ( m_object != null )  &&
             ( m_object.startsWith( "PbR." ) ) &&
             ( isOrder( m_study ) ) ) {
            return true;
        }
            
        if (s_internalArchiveServers == null &&
                s_externalArchiveServers == null) {
            if (!s_isInitialized) {
                // a peer's configuration could not be collected: its archive can't be asked
                m_errorList.add(new ArchiveError(m_study, m_object,
                                                 "ARCHIVE_SERVER_UNREACHABLE"));
                return false;
            }
            // No servers configured
            return handleNoArchiveConfigured();
        }

        // init() takes the legacy server only from internal servers. This second pass also falls
        // back to external servers, but only when no internal ones exist. The result is stored in
        // the static field and kept for all later checks.
        if (s_legacyArchiveServer == null) {
            DEBUG("No legacy Archive Server was found: START check code");
            if (s_internalArchiveServers != null) {
                DEBUG("There are internal Archive Servers configured in the " +
                        "hierarchy");
                DEBUG("Internal Archive Servers: " +
                        s_internalArchiveServers.toString());
                Stack toParent = DotcomConfig.getConfig().getRoute(
                        DotcomConfig.getConfig().getTopMostDevice(),
                        DotcomConfig.selfDevice());
                DEBUG("Checking route");
                while (!toParent.isEmpty()) {
                    String dev = (String) toParent.pop();
                    DEBUG("Next device on route: " + dev);
                    if (s_internalArchiveServers.contains(dev)) {
                        DEBUG(dev + " has an internal archive");
                        s_legacyArchiveServer = dev;
                        break;
                    }
                }
                DEBUG("End route");
            } else if (s_externalArchiveServers != null) {
                DEBUG("There are external Archive Servers configured in the " +
                        "hierarchy");
                DEBUG("External Archive Servers: " +
                        s_externalArchiveServers.toString());
                Stack toParent = DotcomConfig.getConfig().getRoute(
                        DotcomConfig.getConfig().getTopMostDevice(),
                        DotcomConfig.selfDevice());
                DEBUG("Checking route");
                while (!toParent.isEmpty()) {
                    String dev = (String) toParent.pop();
                    DEBUG("Next device on route: " + dev);
                    if (s_externalArchiveServers.contains(dev)) {
                        DEBUG(dev + " has an external archive");
                        s_legacyArchiveServer = dev;
                        break;
                    }
                }
                DEBUG("End route");
            } else {
                DEBUG("Neither internal nor external archive servers " +
                        "configured");
            }
            DEBUG("No legacy Archive Server was found: END check code");
        }

        // The archive server comes from the study's stored state, not from configuration, so it
        // must also be in one of the configured sets to be checked.
        StoreState state = new StoreState(m_study);
        state.load();
        String  archiveServer = state.getArchiveServer();
        DEBUG("Archive Server is: " + archiveServer);

        // "@TOP" in the store state means "use the legacy archive server", which may still be null
        // here and then leads to NO_ARCHIVE_DEVICE_SET.
        if ("@TOP".equals(archiveServer)) {
            archiveServer = s_legacyArchiveServer;
        }
        if (archiveServer == null) {
            m_errorList.add(new ArchiveError(m_study, m_object,
                                             "NO_ARCHIVE_DEVICE_SET"));
            return false;
        }
        if (s_internalArchiveServers != null &&
                s_internalArchiveServers.contains(archiveServer)) {
            return checkInInternalArchive(archiveServer);
        }
        if (s_externalArchiveServers != null &&
                s_externalArchiveServers.contains(archiveServer)) {
            return checkInInternalArchive(archiveServer);
        }
        // Should not happen
        m_errorList.add(new ArchiveError(m_study, m_object,
                                         "UNRECOGNIZED_ARCHIVE_DEVICE"));
        return false;
    }

    //*************************************************
    /**
     * Handles the case when no archive is configured.
     * @return a boolean value
     */
    boolean handleNoArchiveConfigured() throws IOException
    {
        // Only "assumeOK" is accepted as a value. Anything else records NO_ARCHIVE_CONFIGURED and
        // reports the object as not archived.
        String setting = m_errorList.getSetting(
                "ArchiveChecker.NoArchiveConfigured",
                s_validSettingsNoArchive);
        if ("assumeOK".equals(setting)) {
            DEBUG("Config setting for ArchiveChecker.NoArchiveConfigured" +
                    " is 'assumeOK'.");
            DEBUG("Treat " + m_object + " as if correctly archived");
            return true;
        }
        m_errorList.add(new ArchiveError(m_study, m_object,
                                         "NO_ARCHIVE_CONFIGURED"));
        return false;
    }

    //*************************************************
    /**
     * Checks the object in the archive of the specified archive server by
     * sending its canonized form over HTTP to the next device toward it.
     * @return true if the check is successful, false otherwise
     * @exception IOException if it is the case
     * @exception SQLException if it is the case
     * @exception IMException if it is the case
     */
    boolean checkInInternalArchive(String archiveServer) throws IOException,
            SQLException, IMException
    {
        DEBUG("checkInInternalArchive started [" + archiveServer + "]");
        String destDevice = archiveServer;
        String nextDevice = null;
        nextDevice = destDevice;
        boolean isLocalArchive = false;
        // When this device is the archive server itself, no routing or target table lookup is done
        // and the request goes to this server's address (SERVERIP, where its web server listens).
        if (!nextDevice.equals(DotcomConfig.selfId())) {
            nextDevice =
                DotcomConfig.getConfig().getServerNameTowards(destDevice);
        } else {
            isLocalArchive = true;
        }

        DEBUG("Next device toward archive server is " + nextDevice);
        if (nextDevice == null) {
            throw new IMException("Finding route toward archive server [" +
                    destDevice + "] failed");
        }

        DEBUG("Create canonized object");
        // The canonized dump must exist before the request, because its path is sent as cFile; a
        // failed dump aborts the check with an exception rather than an error entry.
        String tmpfile = makeObjdiffDump();
        if (tmpfile == null) {
            DEBUG("An error occured while creating canonized object");
            throw new IMException("An error occured while creating " +
                    "canonized object");
        }

        PreparedStatement st = null;
        ResultSet rs = null;
        String hostname = null;
        boolean isSSL = false;

        if (isLocalArchive) {
            hostname = IMEnvBase.getEnv("SERVERIP");
        } else {
            st=IMEnv.getDB().prepareStatement(
                        "select HOST, PROTOCOL from " +
                        IMEnvBase.getEnv("TARGETTBL") + " where ID=?");
            try {
            st.setString(1, nextDevice);
            // Only the first matching target table row is used. PROTOCOL "S" selects https and
            // HTTPS_PORT; any other value selects http and HTTP_PORT.
            rs = st.executeQuery();
            if (rs.next()) {
                hostname = rs.getString("HOST");
                String protocol = rs.getString("PROTOCOL");
                isSSL = "S".equals(protocol);
            }
            rs.close();
            } finally {
                st.close();
            }
        }

        if (hostname == null) {
            throw new IMException("Target table contains no information on " +
                    nextDevice);
        }

        MultipartRequest req = new MultipartRequest();
        Properties headers = new Properties();
        // The Content-Type header must come from the same request object, because it carries the
        // multipart boundary used in the body.
        headers.setProperty("Content-Type", req.getContentType());
        req.addParam("cStudy", m_study, 0);
        req.addParam("cObject", m_object, 0);
        req.addParam("cFile", tmpfile, 1);
        // cDebug is only sent when this checker has debug output, so the peer adds debug lines
        // that are logged as RESPONSE lines.
        if (m_debugOut != null) {
            req.addParam("cDebug", "true", 0);
        }
        String setting = m_errorList.getSetting(
                "ArchiveChecker.IgnoreEditChanges",
                s_validSettingsIgnoreEditChanges);
        // Only the value "true" is valid for IgnoreEditChanges, and only then is
        // cIgnoreEditChanges sent.
        if ("true".equals(setting)) {
            req.addParam("cIgnoreEditChanges", "true", 0);
        }
        String protocol = isSSL? "https": "http";
        String portS =
            isSSL? IMEnvBase.getEnv("HTTPS_PORT"):
            IMEnvBase.getEnv("HTTP_PORT");
        // A missing or non-numeric port variable leaves the port at -1, which is passed on
        // unchanged.
        int port = -1;
        try {
            port = Integer.parseInt(portS);
        } catch (Throwable ex3) {};

        // The returned string is the response body, not a URL; each line is scanned for "#RESULT:
        // ", "#CODE: " and "#MESSAGE: " prefixes.
        String url = Dotcom.getMultipartURL(
                protocol,
                hostname,
                port,
                "/checkintegrity/checkInArchive.jsp",
                req.getMultipartBody(),
                headers,
                null);
        if (url == null) {
            throw new IMException("HTTP request for checking object in "+
                "archive returned null");
        }
        Helper.writeTextFile(tmpfile, null);

        DEBUG("check in archive response: ");
        String result = null;
        String code = null;
        String message = null;

        BufferedReader reader = new BufferedReader(
                new StringReader(url));
        String sLine;
        // Each tagged line may appear at most once, and a repeat aborts the check. Lines without a
        // known prefix are only logged.
        while ((sLine = reader.readLine()) != null) {
            DEBUG("RESPONSE: " + sLine);
            if (sLine.startsWith("#RESULT: ")) {
                if (result != null) {
                    throw new IMException("Multiple #RESULT: in HTTP response");
                }
                result = sLine.substring("#RESULT: ".length());
            } else if (sLine.startsWith("#CODE: ")) {
                if (code != null) {
                    throw new IMException("Multiple #CODE: in HTTP response");
                }
                code = sLine.substring("#CODE: ".length());
            } else if (sLine.startsWith("#MESSAGE: ")) {
                if (message != null) {
                    throw new IMException("Multiple #MESSAGE: in HTTP response");
                }
                message = sLine.substring("#MESSAGE: ".length());
            }
        }
        reader.close();

        if (result == null) {
            throw new IMException("HTTP response contains no result");
        }
        // OK-FILTER is counted as archived only when the UsingLocalDb setting is "assumeOK";
        // otherwise LOCAL_DB_MISMATCH_ARCHIVE_FILTER is recorded.
        if ("OK-FILTER".equals(result)) {
            String errCode = "LOCAL_DB_MISMATCH_ARCHIVE_FILTER";
            setting = m_errorList.getSetting(
                    "ArchiveChecker.ArchiveList.UsingLocalDb",
                    s_validSettingsNoArchive);
            if ("assumeOK".equals(setting)) {
                DEBUG("Config setting for " +
                        "ArchiveChecker.ArchiveList.UsingLocalDb" +
                        " is 'assumeOK'.");
                DEBUG("Treat " + m_study + "/" + m_object +
                        " as if correctly archived");
                return true;
            }
            m_errorList.add(new ArchiveError(m_study, m_object, errCode));
            return false;
        } else if ("OK".equals(result)) {
            DEBUG("Object is archived correctly");
            return true;
        } else if ("ERROR".equals(result)) {
            throw new IMException("HTTP response returned error: " +
                    message);
        } else if ("PENDING".equals(result)) {
            // Check if the object matches archive filter on the peer.
            return checkArchiveFiltersOnPeer(protocol, hostname, port, message);
        } else if (!"FAILED".equals(result)) {
            throw new IMException("HTTP response returned invalid " +
                    "result: " + result);
        } else {
            // A FAILED result must carry a code, and that code becomes the error entry.
            // NO_ARCHIVE_ON_SERVER instead raises an exception, because the server was chosen as
            // an archive.
            if (code == null) {
                throw new IMException("HTTP response contains no " +
                        "code for FAILED response");
            }
            if ("NO_ARCHIVE_ON_SERVER".equals(code)) {
                // This should not happen, but..
                throw new IMException("Assumed archive server reported " +
                        "'no archive configured'");
            }
            m_errorList.add(new ArchiveError(m_study, m_object, code));
            return false;
        }
    }

    //*************************************************
    /**
     * Returns the ranking number corresponding to the specified modality.
     * @param modality String modality
     * @return integer value corresponding to the study modality
     */
    static int modalityToNum(String modality)
    {
        // A higher rank is preferred when choosing the file to read: other modalities 40, SC 30,
        // PbR 20, PbD and SRt 10.
        if ("PbD".equals(modality) || "SRt".equals(modality))
            return 10;
        if ("PbR".equals(modality))
            return 20;
        if ("SC".equals(modality))
            return 30;
        return 40;
    }

    //*************************************************
    /**
     * Parses the specified DICOM object and return DicomFile
     * @param filepath path to the target file
     * @return the parsed DICOM file
     */
    static DicomFile readDicomFile(String filepath)
        throws IOException
    {
        DicomParser p = new DicomParser(filepath);
        try {
            // A parse that returns false and an interrupted parse are both reported as
            // IOException, so callers handle a single exception type.
            if (!p.parse())
                throw new IOException("parsing DICOM file " + filepath +
                        " failed");
        } catch (InterruptedException ex) {
            throw new IOException("parsing DICOM file " + filepath +
                    " interrupted");
        }
        return DicomFile.createDicomFile(p);
    }

    //*************************************************
    /**
     * Returns the database values of the fields specified in the Set for the
     * given study UID.
     * @param studyUid the UID of the study for which to return the field values
     * @param fields the list of fields for which to return values
     * @return the map with field names and corresponding values for the study
     */
    static Map<String, String> getFieldValuesFromDb(String studyUid,
            Set<String> fields)
        throws SQLException
    {
        StringBuffer queryFields = new StringBuffer(64);
        // PBDT is the minimum of date and time joined by '_', e.g. "20200102_0930". Because both
        // parts have fixed width, the string minimum is the earliest acquisition.
        queryFields.append(
            "MIN(concat(PBACQDATE,'_',PBACQTIME)) AS PBDT,STYDATE,STYTIME");
        for (Iterator it = fields.iterator(); it.hasNext();) {
             queryFields.append(",").append((String)it.next());
        }

        StringBuffer query = new StringBuffer(256);
        query.append("select ").append(queryFields).append(" from ").
            append(IMEnvBase.getEnv("STUDYTBL"));
        query.append(" natural left join ").
            append(IMEnvBase.getEnv("OBJECTTBL"));
        // Object rows with an empty PBACQDATE are excluded. A study with no such rows returns no
        // row, and the method returns null so the caller falls back to the files.
        query.append(" WHERE STYIUID=?").
            append(" AND PBACQDATE<>''");
        query.append(" GROUP BY STYIUID");

        PreparedStatement st = IMEnv.getDB().
            prepareStatement(query.toString());
        try {
        st.setString(1, studyUid);
        ResultSet rs = st.executeQuery();
        if (!rs.next()) {
            rs.close();
            return null; // not found
        }
        // A TreeMap keeps the keys sorted, so the cField_n numbering in the peer request is the
        // same for the same field set.
        TreeMap m = new TreeMap();
        for (Iterator it = fields.iterator(); it.hasNext();) {
            String k = (String)it.next();
            m.put(k, rs.getString(k));
        }

        String val, stydate, stytime, pbdt;

        val = rs.getString("STYDATE");
        stydate = val;
        val = rs.getString("STYTIME");
        stytime = val;
        pbdt = rs.getString("PBDT");
        // STYTIME is only put when STYDATE is present.
        if (stydate != null) {
            m.put("STYDATE", stydate);
            if (stytime != null) {
                m.put("STYTIME", stytime);
            }
        }
        if (pbdt != null) {
            // PBDT is split at the first '_' back into PBACQDATE and PBACQTIME. Without a '_',
            // neither key is added.
            int n = pbdt.indexOf('_');
            if (n != -1) {
                m.put("PBACQDATE", pbdt.substring(0, n));
                try {
                    m.put("PBACQTIME", pbdt.substring(n+1));
                } catch (Throwable ex) {};
            }
        }
        rs.close();
        return m;
        } finally {
            st.close();
        }
    }

    //*************************************************
    /**
     * Retrieves the file for the highest ranked modality for the specified
     * study and returns the field values for the fields named in the
     * argument Set.
     * @param study the UID of the study for which to return the field values
     * @param fields the list of fields for which to return values
     * @return the map with field names and corresponding values from the files
     */
    static Map<String, String> getFieldValuesFromFiles(String study,
            Set<String> fields)
        throws IMException, IOException
    {
        // Copy fields and ensure that required fields are also there
        HashSet<String> fields1 = new HashSet<String>(fields);
        // The date and time fields are always added, so the file source returns the same keys that
        // the database source derives from STYDATE, STYTIME and PBDT.
        fields1.add("STYDATE");
        fields1.add("STYTIME");
        fields1.add("PBACQDATE");
        fields1.add("PBACQTIME");

        String picked = null;
        String pickedS = null;
        int pickedNum = 0;
        String pbrFile = null;

        String dirpath = RepositoryHandler.getLocation(
                RepositoryHandler.DATA, study);
        File f = new File(dirpath);
        File[] files = f.listFiles();
        TreeMap ret = new TreeMap();

        // Directories and hidden files are ignored. Names are split at the first '.' into a
        // modality prefix and a suffix, e.g. "CT.20200101" gives "CT" and "20200101".
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isFile() || files[i].isHidden()) {
                continue;
            }
            String filename = files[i].getName();
            // The first PbR. file seen is always read as well, in addition to the picked file, and
            // is placed first in the array given to the extractor.
            if (filename.startsWith("PbR.")) {
                if (pbrFile == null) {
                    pbrFile = filename;
                }
            }
            int n = filename.indexOf('.');
            String modalityS = filename.substring(0, n);
            String modalityD = filename.substring(n+1);
            int modalityNum = modalityToNum(modalityS);
            // The highest-ranked modality wins. Among files of that rank, the lexicographically
            // smallest suffix, meaning the earliest date/time, is kept.
            if (modalityNum < pickedNum) {
                continue;
            }
            if (modalityNum > pickedNum) {
                picked = filename;
                pickedS = modalityD;
                pickedNum = modalityNum;
                continue;
            }
            // This is the same modality, compare dates
            if (modalityD.compareTo(pickedS) < 0) {
                // earlier date/time
                picked = filename;
                pickedS = modalityD;
                pickedNum = modalityNum;
                continue;
            }
        }

        Vector dics = new Vector();
        if (pbrFile != null) {
            dics.add(readDicomFile(dirpath+"/"+pbrFile));
        }
        if (picked != null) {
            dics.add(readDicomFile(dirpath+"/"+picked));
        }

        StoreState ss = new StoreState(study);
        ss.load();
        MultiFileDataExtractor dx = new MultiFileDataExtractor(
            (DicomFile[])dics.toArray(new DicomFile[0]), ss);

        // Now prepare return map
        for (Iterator it=fields1.iterator(); it.hasNext();) {
            String k = (String)it.next();
            ret.put(k, dx.getValueForDbName(k));
        }

        return ret;
    }

    //*************************************************
    /**
     * Checks if the archive filter of the specified host name, protocol and
     * port is a match for the specified study, taking first the field names
     * from filterFields and then the field values from the same study from the
     * local repository. Returns true if it is a match.
     * @param protocol String with the name of the protocol to use
     * @param hostname String with the name of the host
     * @param port port number
     * @param filterFields String with list of fields (as internal database
     *                     names separated by white spaces); may be null.
     * @return a boolean value
     */
    boolean checkArchiveFiltersOnPeer(String protocol,
            String hostname, int port, String filterFields)
    throws IMException, SQLException, IOException
    {
        HashSet<String> fields = new HashSet<String>();
        StringBuffer buf = new StringBuffer(128);

        if (filterFields != null) {
            for (StringTokenizer st = new StringTokenizer(filterFields);
                    st.hasMoreTokens(); ) {
                // Each filter token is translated to its database name, and the result may itself
                // be a comma-separated list, so every part becomes a separate field.
                String text = IMBaseFieldManager.staticGetDbName(
                        st.nextToken());

                for (StringTokenizer st1 = new StringTokenizer(text, ",");
                        st1.hasMoreTokens(); ) {
                    String name = st1.nextToken();
                    fields.add(name);
                    buf.append(",").append(name);
                }
            }
        }
        // An empty field list aborts instead of asking the peer to match an empty filter.
        if (fields.isEmpty()) {
            // Should not happen
           throw new IMException("List of archive filter fields is " +
                   "missing or empty");
        }

        // Database values are preferred. dbFlag records which source was used, because it selects
        // both the error code and the setting consulted on OK-FILTER.
        Map<String, String> fieldValues = getFieldValuesFromDb(m_study, fields);
        boolean dbFlag = true;
        if (fieldValues == null) {
            // Try retrieve values from at least last DICOM file
            fieldValues = getFieldValuesFromFiles(m_study, fields);
            dbFlag = false;
        }

        return checkArchiveFiltersOnPeer(protocol, hostname, port, fieldValues,
                dbFlag);
    }

    //*************************************************
    /**
     * Checks if the archive filter on the specified host, port and protocol is
     * a match for the field names and values.
     * @param protocol String with the name of the protocol to use
     * @param hostname String with the name of the host
     * @param port port number
     * @param fieldValues Map with pairs of field name-field values;
     * names are internal database field names.
     * @param dbFlag boolean
     * @return a boolean value
     */
    boolean checkArchiveFiltersOnPeer(String protocol,
            String hostname, int port,
            Map<String, String> fieldValues, boolean dbFlag)
    throws IMException, IOException
    {
        MultipartRequest req = new MultipartRequest();
        Properties headers = new Properties();
        headers.setProperty("Content-Type", req.getContentType());
        req.addParam("cStudy", m_study, 0);
        // The peer receives the field count plus numbered cField_n/cValue_n pairs, starting at 0;
        // the count must equal the number of pairs sent.
        req.addParam("cFieldsNum", ""+fieldValues.size(), 0);
        int cnt = 0;
        for (Iterator it = fieldValues.keySet().iterator(); it.hasNext();) {
            String name = (String)it.next();
            String value = fieldValues.get(name);

            req.addParam("cField_"+cnt, name, 0);
            req.addParam("cValue_"+cnt, value, 0);
            cnt++;
        }
        if (m_debugOut != null) {
            req.addParam("cDebug", "true", 0);
        }

        String url = Dotcom.getMultipartURL( protocol, hostname, port,
                "/checkintegrity/checkInArchive.jsp",
                req.getMultipartBody(), headers, null);
        if ( url == null ) {
            throw new IMException("HTTP request for checking archive filters "+
                    "in archive returned null");
        }

        String result = null;
        String code = null;
        String message = null;

        BufferedReader reader = new BufferedReader(new StringReader(url));
        String sLine;
        while ((sLine = reader.readLine()) != null) {
            DEBUG("RESPONSE: " + sLine);
            if (sLine.startsWith("#RESULT: ")) {
                if (result != null) {
                    throw new IMException("Multiple #RESULT: in HTTP response");
                }
                result = sLine.substring("#RESULT: ".length());
            } else if (sLine.startsWith("#CODE: ")) {
                if (code != null) {
                    throw new IMException("Multiple #CODE: in HTTP response");
                }
                code = sLine.substring("#CODE: ".length());
            } else if (sLine.startsWith("#MESSAGE: ")) {
                if (message != null) {
                    throw new IMException("Multiple #MESSAGE: in HTTP response");
                }
                message = sLine.substring("#MESSAGE: ".length());
            }
        }
        reader.close();

        if (result == null) {
            throw new IMException("HTTP response contains no result");
        }
        // OK-FILTER here means the caller's values, from the database or from the files depending
        // on dbFlag, did not match the peer's archive filter. It is accepted only with the
        // matching "assumeOK" setting.
        if ("OK-FILTER".equals(result)) {
            String errCode =
                dbFlag?
                "CALLER_DB_MISMATCH_ARCHIVE_FILTER":
                "CALLER_FILES_MISMATCH_ARCHIVE_FILTER";
            String setting = m_errorList.getSetting(
                    dbFlag?
                        "ArchiveChecker.ArchiveList.UsingCallerDb":
                        "ArchiveChecker.ArchiveList.UsingCallerFiles",
                    s_validSettingsNoArchive);
            if ("assumeOK".equals(setting)) {
                DEBUG("Config setting for " +
                        (dbFlag?
                            "ArchiveChecker.ArchiveList.UsingCallerDb":
                            "ArchiveChecker.ArchiveList.UsingCallerFiles") +
                        " is 'assumeOK'.");
                DEBUG("Treat " + m_study + "/" + m_object +
                        " as if correctly archived");
                return true;
            }
            m_errorList.add(new ArchiveError(m_study, m_object, errCode));
            return false;
        } else if ("ERROR".equals(result)) {
            throw new IMException("HTTP response returned error: " +
                    message);
        } else {
            // "FAILED" or any other result
            if (code == null) {
                throw new IMException("HTTP response contains no " +
                        "code for FAILED response");
            }
            if ("NO_ARCHIVE_ON_SERVER".equals(code)) {
                // This should not happen, but..
                throw new IMException("Assumed archive server reported " +
                        "'no archive configured'");
            }
            m_errorList.add(new ArchiveError(m_study, m_object, code));
            return false;
        }
    }
}
