package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The relevant (prior) studies of a study: the other studies of its patient (PAID), from the
 * local database first, then (unless local only) from the archives (ArchivesResult: query/retrieve
 * devices and peers), each study once, sorted by the sort in force. getRecordSource tells "LOCAL"
 * for a local study, else the archive (RSRC) holding it.
 */
public class RelevantResult extends LimitedMergeResult
{
    protected String m_studyUID;

    /**
     * @param session the session
     * @param studyUID the study whose priors are listed
     * @param fieldManager the fields (an IMBaseFieldManager of the studies table; null: that one)
     * @param tableParams fields, sort and further filters
     * @param requiredFields fields fetched besides those shown
     * @param limit the most studies asked of each source (0: no limit)
     * @param localOnly true: the local database only
     */
    public RelevantResult(IMSession session, String studyUID, FieldManager fieldManager, TableParams tableParams,
        String[] requiredFields, int limit, boolean localOnly)
    {
        this(studyUID, fieldManager == null ? new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"),
            IMEnvBase.getEnv("TYPESTBL"), IMEnvBase.getEnv("STUDYTBL")) : fieldManager,
            patientParams(studyUID, tableParams), requiredFields, limit, localOnly);
    }

    private RelevantResult(String studyUID, FieldManager fm, TableParams tp, String[] requiredFields, int limit, boolean localOnly)
    {
        super(sources(fm, tp, requiredFields, limit, localOnly), fm, tp, new String[]{"SYUI"});
        m_studyUID = studyUID;
        m_requiredFields = requiredFields;
    }

    private static Result[] sources(FieldManager fm, TableParams tp, String[] requiredFields, int limit, boolean localOnly)
    {
        List<Result> sources = new ArrayList<Result>();
        sources.add(new LimitedSQLResult(fm, tp, requiredFields, limit));
        if (!localOnly)
            sources.add(new ArchivesResult(new ArchivesFieldManager(ArchivesFieldManager.ALL_ARCHIVES), tp, requiredFields, true));
        return sources.toArray(new Result[0]);
    }

    /** @return the parameters with a filter on the study's patient, all rows on one page */
    private static TableParams patientParams(String studyUID, TableParams tableParams)
    {
        TableParams tp = new TableParams();
        if (tableParams != null)
        {
            tp.setFields(tableParams.getFields());
            tp.setSort(tableParams.getSort());
            tp.setFilters(tableParams.getFilters());
        }
        Properties filters = tp.getFilters();
        filters.setProperty("PAID", "\"" + getPatientID(studyUID) + "\"");
        tp.setFilters(filters);
        tp.setPageSize(0);
        return tp;
    }

    private static String getPatientID(String studyUID)
    {
        String column = IMBaseFieldManager.staticGetDbName("PAID");
        if (column == null || column.length() == 0)
            column = "PID";
        PreparedStatement ps = null;
        try
        {
            ps = IMEnv.getDB().prepareStatement("select " + column + " from "
                + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
            ps.setString(1, studyUID);
            ResultSet rs = ps.executeQuery();
            String pid = rs.next() ? rs.getString(1) : null;
            ps.close();
            return pid == null ? "" : pid;
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("RelevantResult.getPatientID", Helper.throwable2String(e));
            return "";
        }
        finally
        {
            Helper.closeStatement(ps);
        }
    }

    /** @return the study the priors are of */
    public String getStudyUID()
    {
        return m_studyUID;
    }

    /** Leaves out the study itself. */
    protected boolean nextRow()
    {
        while (super.nextRow())
            if (!m_studyUID.equals(getFieldValue("SYUI", "")))
                return true;
        return false;
    }

    public String getRecordSource()
    {
        if (m_current <= 0)
            return "LOCAL";
        return getFieldValue("RSRC", "ARCHIVE");
    }

    public String[] getIDFields()
    {
        return new String[]{"SYUI"};
    }
}
