package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A parsed DICOM object whose values are asked for by database column (DBNAME). The column's
 * DICOM tag (or custom field name) comes from the fields table (FIELDSTBL, columns DBNAME,
 * DICOMTAG "gggg,eeee", CUSTOMFIELD); a few columns are worked out here (THEDATE/THETIME,
 * PBACQDATE/PBACQTIME, MINSOPIUID, RCVDATE/RCVTIME).
 */
public abstract class DicomFile implements DataExtractor
{
    /** SOP classes handled as documents: Encapsulated PDF and Encapsulated CDA */
    static final String[]
        DOCUMENT_SOP_CLASSES = { "1.2.840.10008.5.1.4.1.1.104.1", "1.2.840.10008.5.1.4.1.1.104.2" };
    /** Modality of the private report objects (file names "PbR.*") */
    static final String
        REPORT_MODALITY = "PbR";

    static final DicomTag
        SOP_CLASS_UID = new DicomTag(0x0008, 0x0016),
        MODALITY = new DicomTag(0x0008, 0x0060);

    /**
     * Date and time pairs, in the order they are tried for THEDATE/THETIME: study, series,
     * acquisition, content, scheduled procedure step start (orders).
     */
    static final int[][]
        THE_DATE_TIME_TAGS = {
            { 0x0008, 0x0020, 0x0008, 0x0030 },
            { 0x0008, 0x0021, 0x0008, 0x0031 },
            { 0x0008, 0x0022, 0x0008, 0x0032 },
            { 0x0008, 0x0023, 0x0008, 0x0033 },
            { 0x0040, 0x0002, 0x0040, 0x0003 } };
    /** The pairs tried for PBACQDATE/PBACQTIME: acquisition, content, series, study */
    static final int[][]
        ACQ_DATE_TIME_TAGS = {
            { 0x0008, 0x0022, 0x0008, 0x0032 },
            { 0x0008, 0x0023, 0x0008, 0x0033 },
            { 0x0008, 0x0021, 0x0008, 0x0031 },
            { 0x0008, 0x0020, 0x0008, 0x0030 } };

    /** DBNAME -> DICOMTAG and DBNAME -> CUSTOMFIELD of the fields table, read once */
    static Properties
        sm_tags = null,
        sm_customFields = null;

    protected DicomParser
        m_parser;
    String
        m_theDate = null,
        m_theTime = null;
    boolean
        m_theDateTimeDone = false;

    protected DicomFile(DicomParser parser)
    {
        m_parser = parser;
    }

    /**
     * Picks the kind of object: a document (encapsulated PDF/CDA), a report (modality PbR or the
     * private results/interpretation sequences) or an image (everything else).
     */
    public static DicomFile createDicomFile(DicomParser parser)
    {
        DicomItem
            dataset = parser.getDataset();
        String
            sopClass = dataset.getElementValue(SOP_CLASS_UID, "");

        for (int i = 0; i < DOCUMENT_SOP_CLASSES.length; i++)
            if (DOCUMENT_SOP_CLASSES[i].equals(sopClass.trim()))
                return new DocumentDicomFile(parser);

        if (REPORT_MODALITY.equals(dataset.getElementValue(MODALITY, "").trim())
            || null != dataset.getElement(ReportDicomFile.RESULTS_SEQUENCE)
            || null != dataset.getElement(ReportDicomFile.INTERPRETATION_SEQUENCE))
            return new ReportDicomFile(parser);

        return new ImageDicomFile(parser);
    }

    static synchronized void loadMapping()
    {
        if (sm_tags != null)
            return;

        Properties
            tags = new Properties(),
            customFields = new Properties();

        try (PreparedStatement
                stmt = IMEnv.getDB().prepareStatement(
                    "select DBNAME, DICOMTAG, CUSTOMFIELD from " + IMEnvBase.getEnv("FIELDSTBL")
                    + " order by ID");
             ResultSet
                rs = stmt.executeQuery())
        {

            // A column named in several rows keeps the first tag (and custom field) it has.
            while (rs.next())
            {
                String
                    dbName = rs.getString(1),
                    tag = rs.getString(2),
                    customField = rs.getString(3);

                if (dbName == null || dbName.length() == 0)
                    continue;
                if (tag != null && tag.trim().length() > 0 && !tags.containsKey(dbName))
                    tags.setProperty(dbName, tag.trim());
                if (customField != null && customField.length() > 0 && !customFields.containsKey(dbName))
                    customFields.setProperty(dbName, customField);
            }
        }
        catch (SQLException exc)
        {
            // Not kept, so the next call tries again.
            Helper.ERRORLOG("DicomFile.loadMapping", Helper.throwable2String(exc));
            return;
        }
        sm_tags = tags;
        sm_customFields = customFields;
    }

    /**
     * @return the DICOM tag ("gggg,eeee") of the column in the fields table, or null
     */
    public String getTagForDbName(String dbName)
    {
        loadMapping();
        if (sm_tags == null || dbName == null)
            return null;
        return sm_tags.getProperty(dbName);
    }

    String getCustomFieldForDbName(String dbName)
    {
        loadMapping();
        if (sm_customFields == null || dbName == null)
            return null;
        return sm_customFields.getProperty(dbName);
    }

    /**
     * @param tagName "gggg,eeee"
     *
     * @return the value of the element in the dataset, or null
     */
    public String getValueForTag(String tagName)
    {
        return getValueForTagFromItem(m_parser.getDataset(), tagName);
    }

    /**
     * @return the value of the element tagName ("gggg,eeee") in the item, or null
     */
    public String getValueForTagFromItem(DicomItem item, String tagName)
    {
        DicomTag
            tag = DicomTag.parse(tagName);

        if (item == null || tag == null)
            return null;
        return item.getElementValue(tag);
    }

    public String getValueForDbName(String dbName)
    {
        if ("THEDATE".equals(dbName) || "THETIME".equals(dbName))
        {
            if (!m_theDateTimeDone)
                calcTheDateTime();
            return "THEDATE".equals(dbName) ? m_theDate : m_theTime;
        }

        if ("PBACQDATE".equals(dbName) || "PBACQTIME".equals(dbName))
        {
            String[]
                dateTime = findDateTime(new DicomFile[] { this }, ACQ_DATE_TIME_TAGS);

            if (dateTime == null)
                return null;
            return "PBACQDATE".equals(dbName) ? dateTime[0] : dateTime[1];
        }

        // The object's UID; the study keeps the smallest one of its objects.
        if ("MINSOPIUID".equals(dbName))
            return getValueForDbName("SOPIUID");

        // Received when the file was stored (its modification time).
        if ("RCVDATE".equals(dbName) || "RCVTIME".equals(dbName))
        {
            File
                file = new File(m_parser.getFileName());

            if (!file.exists())
                return null;
            return "RCVDATE".equals(dbName) ? Helper.longToDate(file.lastModified())
                                            : Helper.longToTime(file.lastModified());
        }

        String
            tag = getTagForDbName(dbName);

        if (tag != null)
            return getValueForTag(tag);

        String
            customField = getCustomFieldForDbName(dbName);

        if (customField != null)
            return m_parser.getDataset().getCustomField(customField);

        return null;
    }

    /**
     * THEDATE/THETIME of this object alone.
     */
    public void calcTheDateTime()
    {
        calcTheDateTime(new DicomFile[] { this });
    }

    /**
     * Sets THEDATE/THETIME of all the files to the first study date (then series, acquisition,
     * content, scheduled start date) found among them, with its time; null when none has one.
     */
    public static void calcTheDateTime(DicomFile[] files)
    {
        String[]
            dateTime = findDateTime(files, THE_DATE_TIME_TAGS);

        for (int i = 0; i < files.length; i++)
        {
            files[i].m_theDate = (dateTime == null) ? null : dateTime[0];
            files[i].m_theTime = (dateTime == null) ? null : dateTime[1];
            files[i].m_theDateTimeDone = true;
        }
    }

    /**
     * @return { date "yyyyMMdd", time "HHmmss" or null } of the first pair with a date, trying
     *         each pair in all files before the next pair; null when none has one
     */
    static String[] findDateTime(DicomFile[] files, int[][] pairs)
    {
        for (int p = 0; p < pairs.length; p++)
        {
            for (int i = 0; i < files.length; i++)
            {
                DicomItem
                    dataset = files[i].m_parser.getDataset();
                String
                    date = normalizeDate(dataset.getElementValueRecursively(pairs[p][0], pairs[p][1]));

                if (date != null)
                    return new String[] {
                        date,
                        normalizeTime(dataset.getElementValueRecursively(pairs[p][2], pairs[p][3])) };
            }
        }
        return null;
    }

    /** "yyyyMMdd" from a DA value (also the old "yyyy.MM.dd"), or null */
    static String normalizeDate(String value)
    {
        if (value == null)
            return null;

        String
            digits = value.replaceAll("[^0-9]", "");

        return digits.length() < 8 ? null : digits.substring(0, 8);
    }

    /** "HHmmss" from a TM value ("HHMM", "HHMMSS.ffffff", old "HH:MM:SS"), or null */
    static String normalizeTime(String value)
    {
        if (value == null)
            return null;

        String
            digits = value.trim();
        int
            dot = digits.indexOf('.');

        if (dot != -1)
            digits = digits.substring(0, dot);
        digits = digits.replaceAll("[^0-9]", "");
        if (digits.length() == 0)
            return null;
        digits = (digits + "000000").substring(0, 6);
        return digits;
    }

    /**
     * Drops the parsed data; the object can't answer values afterwards.
     */
    public void cleanup()
    {
        m_parser.getDataset().clear();
    }
}
