package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.SQLResult;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The studies of a worklist: the primary study records (MAINST &gt;= 0; with a status filter
 * (STAT) the records of the states it names, orders too) of the worklist
 * (FOLDER '') or of the folder the request names (cFolder), passing the filters and the access
 * filters of the table parameters (a WorklistTableParams). A lookup result (e.g. the properties
 * of one study) takes every record passing the filters.
 */
public class WorklistResult extends SQLResult
{
    protected IMSession m_session;
    protected boolean m_isLookup;

    /**
     * @param session the session (its request may name the folder, cFolder)
     * @param td the table
     * @param isLookup true: any study record passing the filters, not only those of the worklist
     */
    public WorklistResult(IMSession session, TableDescriptor td, boolean isLookup)
    {
        super(td, new String[]{"SYUI"});
        m_session = session;
        m_isLookup = isLookup;
        if (m_sqlTable == null)
            m_sqlTable = IMEnvBase.getEnv("STUDYTBL");
    }

    protected String createSelectFields()
    {
        String fields = super.createSelectFields();
        if (!"*".equals(fields))
            fields += ",STYIUID";
        return fields;
    }

    protected String createWhereClause()
    {
        StringBuffer where = new StringBuffer(" WHERE 1=1");
        if (!m_isLookup)
        {
            String folder = (m_session == null || m_session.imRequest == null) ? "" : m_session.imRequest.getVal("cFolder", "");
            String status = m_tableParams.getFilters().getProperty("STAT", "");
            where.append(status.length() == 0 ? " AND MAINST>=0" : "").append(" AND FOLDER=?");
            m_queryParams.add(folder);
        }
        where.append(m_sqlFilter.createFilterClause(m_tableParams.getFilters()));
        if (m_tableParams instanceof WorklistTableParams)
            where.append(((WorklistTableParams) m_tableParams).getAccessFilterClause());
        return where.toString();
    }

    public String[] getIDFields()
    {
        return new String[]{"SYUI"};
    }

    /** @return true if the list shows its studies with their sub-records */
    public boolean isExpanded()
    {
        return (m_tableParams instanceof WorklistTableParams) && ((WorklistTableParams) m_tableParams).isExpanded();
    }

    /** @return the value of a column of the current row, as the database gives it (or null) */
    public String getPrefetchFieldValue(String column)
    {
        if (m_rs == null)
            return null;
        try
        {
            return m_rs.getString(column);
        }
        catch (SQLException e)
        {
            return null;
        }
    }

    /**
     * The sub-records of the current study: the records grouped under it (PSTYIUID), each as a
     * row of its field values by colid.
     * @param withFolders also records in folders (else those of the worklist only)
     */
    public SingleRowResult[] expandRow(IMSession session, boolean withFolders)
    {
        List<SingleRowResult> rows = new ArrayList<SingleRowResult>();
        String uid = getPrefetchFieldValue("STYIUID");
        if (uid == null)
            return new SingleRowResult[0];
        String table = IMEnvBase.getEnv("STUDYTBL");
        PreparedStatement ps = null;
        try
        {
            ps = IMEnv.getDB().prepareStatement("select * from " + table
                + " where PSTYIUID=? and STYIUID<>?" + (withFolders ? "" : " and FOLDER=''"));
            ps.setString(1, uid);
            ps.setString(2, uid);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                Properties values = new Properties();
                for (String colid : IMBaseFieldManager.getColidSet(table))
                {
                    String db = IMBaseFieldManager.staticGetDbName(colid);
                    if (db == null || db.length() == 0 || db.indexOf('(') >= 0)
                        continue;
                    StringBuffer v = new StringBuffer();
                    boolean any = false;
                    try
                    {
                        for (String c : db.split(","))
                        {
                            String s = rs.getString(c.trim());
                            any |= (s != null);
                            v.append('_').append(s == null ? "" : s);
                        }
                    }
                    catch (SQLException e)
                    {
                        continue;
                    }
                    if (any)
                        values.setProperty(colid, v.substring(1));
                }
                rows.add(new SingleRowResult(m_fieldManager, m_tableParams, values));
            }
            ps.close();
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("WorklistResult.expandRow", Helper.throwable2String(e));
        }
        finally
        {
            Helper.closeStatement(ps);
        }
        return rows.toArray(new SingleRowResult[0]);
    }
}
