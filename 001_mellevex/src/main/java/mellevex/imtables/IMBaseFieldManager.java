package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Field metadata from the database: the fields table ($FIELDSTBL, Dcfields: COLID, UINAME,
 * DBNAME, VR, MAXLEN, DICOMTAG, CUSTOMFIELD, DEFSORT, MODFLAG; ordered by ID) joined with the
 * tables table ($TABLESTBL, Dctables: TABLENAME, COLID), and the column types of the VRs from the
 * types table ($TYPESTBL, Dctypes: VR, DBTYPE). A colid given on several rows of the fields table
 * (a date and a time column) has its column names joined by ',', its VRs and DICOM tags by '_'
 * (e.g. "THEDATE,THETIME", "DA_TM", "0008,0020_0008,0030"). Colids starting with 'x' are
 * calculated fields (CalculatedFieldDescriptor).
 * <p>
 * A manager covers the fields of its tables (all fields without tables); DEFAULTFIELDMANAGER
 * covers all and serves the static lookups. The fields are read when the manager is made, or on
 * first use if the database could not be read then.
 */
public class IMBaseFieldManager extends FieldManager
{
    public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager((String[]) null);

    private static Map<String, String> s_dbTypes;

    /** Tables whose fields the manager covers; null: all fields. */
    protected String[] m_tableNames;
    /** Colids the manager covers besides those of its tables. */
    protected String[] m_extraFields;
    /** Mode handed to IMType.getFilter for the filters of this manager's lists. */
    protected int m_filterMode = -20;
    /** FieldDescriptor (DBFieldDescriptor or others) by colid; null until read. */
    @SuppressWarnings("rawtypes")
    protected Map m_fieldDescriptors;
    /** The colids in their configured order. */
    protected String[] m_fields;

    private String m_fieldsTblName = IMEnvBase.getEnv("FIELDSTBL");
    private String m_typesTblName = IMEnvBase.getEnv("TYPESTBL");
    private final Map<String, CalculatedFieldDescriptor> m_calculated = new HashMap<String, CalculatedFieldDescriptor>();

    protected IMBaseFieldManager()
    {
    }

    /** @param tableNames the tables whose fields are covered (null: all) */
    public IMBaseFieldManager(String[] tableNames)
    {
        m_tableNames = tableNames;
        initFieldManager(m_fieldsTblName, m_typesTblName);
    }

    //----------------------------------------------------------------------
    // loading

    /** Reads the fields of the manager's tables and extra fields. */
    @SuppressWarnings("unchecked")
    protected void initFieldManager(String fieldsTblName, String typesTblName)
    {
        m_fieldsTblName = fieldsTblName;
        m_typesTblName = typesTblName;
        String tablesTbl = IMEnvBase.getEnv("TABLESTBL") == null ? "Dctables" : IMEnvBase.getEnv("TABLESTBL");
        String orClause = createOrClauseFromTableNames();
        String sql = "select * from (select f.ID, f.COLID, f.UINAME, f.DBNAME, f.VR, f.MAXLEN, f.DICOMTAG, f.CUSTOMFIELD,"
            + " f.DEFSORT, f.MODFLAG, t.TABLENAME from " + fieldsTblName + " f left join " + tablesTbl
            + " t on f.COLID=t.COLID) x" + ("".equals(orClause) ? "" : " where " + orClause) + " order by ID";
        Map<String, String> dbTypes = getDbTypes(typesTblName);
        Map<String, Object[]> acc = new LinkedHashMap<String, Object[]>();
        PreparedStatement ps = null;
        try
        {
            ps = IMEnv.getDB().prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                String colid = rs.getString("COLID");
                if (colid == null)
                    continue;
                Object[] a = acc.get(colid);
                if (a == null)
                {
                    // dbnames, vrs, tags, tables, uiname, customfield, defsort, modflag, maxlen
                    a = new Object[]{new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(),
                        new HashSet<String>(), rs.getString("UINAME"), rs.getString("CUSTOMFIELD"),
                        rs.getString("DEFSORT"), rs.getString("MODFLAG"), Integer.valueOf(rs.getInt("MAXLEN"))};
                    acc.put(colid, a);
                }
                addOnce((List<String>) a[0], rs.getString("DBNAME"));
                addOnce((List<String>) a[1], rs.getString("VR"));
                addOnce((List<String>) a[2], rs.getString("DICOMTAG"));
                String table = rs.getString("TABLENAME");
                if (table != null)
                    ((Set<String>) a[3]).add(table);
            }
            ps.close();
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("IMBaseFieldManager.initFieldManager", sql + ": " + Helper.throwable2String(e));
            if (ps != null)
                try { ps.close(); } catch (SQLException e2) { }
            return;
        }
        Map<String, FieldDescriptor> descriptors = new LinkedHashMap<String, FieldDescriptor>();
        for (Map.Entry<String, Object[]> e : acc.entrySet())
        {
            Object[] a = e.getValue();
            List<String> vrs = (List<String>) a[1];
            String vr = join(vrs, "_");
            String dbtype = vrs.isEmpty() ? "CHAR" : dbTypes.get(vrs.get(0));
            if (dbtype == null)
                dbtype = builtinDbType(vrs.get(0));
            int maxlen = ((Integer) a[8]).intValue();
            descriptors.put(e.getKey(), new DBFieldDescriptor(join((List<String>) a[0], ","), dbtype,
                (String) a[4], vr, join((List<String>) a[2], "_"), (String) a[5], (String) a[6], (String) a[7],
                (Set<String>) a[3], "" + maxlen, maxlen));
        }
        m_fields = descriptors.keySet().toArray(new String[0]);
        m_fieldDescriptors = descriptors;
    }

    /**
     * @return the condition selecting the rows of the manager's tables from the fields table
     *         joined with the tables table, or "" for all rows
     */
    protected String createOrClauseFromTableNames()
    {
        String orClause = "";
        for (int i = 0; m_tableNames != null && i < m_tableNames.length; i++)
            orClause += " or TABLENAME='" + m_tableNames[i] + "'";
        return "".equals(orClause) ? "" : "(" + orClause.substring(4) + ")";
    }

    private static synchronized Map<String, String> getDbTypes(String typesTblName)
    {
        if (s_dbTypes == null || s_dbTypes.isEmpty())
        {
            Map<String, String> types = new HashMap<String, String>();
            PreparedStatement ps = null;
            try
            {
                ps = IMEnv.getDB().prepareStatement("select VR, DBTYPE from " + typesTblName);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                    types.put(rs.getString("VR"), rs.getString("DBTYPE"));
                ps.close();
            }
            catch (SQLException e)
            {
                Helper.DEBUG("IMBaseFieldManager.getDbTypes", "no types table " + typesTblName + ": " + e);
                if (ps != null)
                    try { ps.close(); } catch (SQLException e2) { }
            }
            s_dbTypes = types;
        }
        return s_dbTypes;
    }

    /** Column type of a VR the types table does not list. */
    private static String builtinDbType(String vr)
    {
        if (Arrays.asList("IS", "US", "UL", "SL", "SS", "SV", "UV").contains(vr))
            return "INT";
        if (Arrays.asList("DS", "FL", "FD").contains(vr))
            return "FLOAT";
        return "CHAR";
    }

    private static void addOnce(List<String> list, String value)
    {
        if (value != null && value.length() > 0 && !list.contains(value))
            list.add(value);
    }

    private static String join(List<String> list, String sep)
    {
        StringBuffer sb = new StringBuffer();
        for (String s : list)
            sb.append(sb.length() == 0 ? "" : sep).append(s);
        return sb.toString();
    }

    @SuppressWarnings("rawtypes")
    private Map descriptors()
    {
        if (m_fieldDescriptors == null)
            initFieldManager(m_fieldsTblName, m_typesTblName);
        return m_fieldDescriptors == null ? Collections.EMPTY_MAP : m_fieldDescriptors;
    }

    /** @return the descriptor of a colid (calculated ones made on demand), or null */
    FieldDescriptor getFieldDescriptor(String colid)
    {
        if (colid == null)
            return null;
        FieldDescriptor fd = (FieldDescriptor) descriptors().get(colid);
        if (fd == null && colid.startsWith("x") && colid.length() > 1)
        {
            synchronized (m_calculated)
            {
                CalculatedFieldDescriptor cfd = m_calculated.get(colid);
                if (cfd == null || !cfd.isUpToDate())
                {
                    try
                    {
                        cfd = new CalculatedFieldDescriptor(colid);
                        m_calculated.put(colid, cfd);
                    }
                    catch (RuntimeException e)
                    {
                        Helper.DEBUG("IMBaseFieldManager.getFieldDescriptor", "no calculated field " + colid + ": " + e);
                        m_calculated.remove(colid);
                        return null;
                    }
                }
                fd = cfd;
            }
        }
        return fd;
    }

    //----------------------------------------------------------------------
    // fields and tables

    public String[] getFields()
    {
        descriptors();
        if (m_fields == null)
            m_fields = (String[]) descriptors().keySet().toArray(new String[0]);
        return m_fields;
    }

    /** @return the colids of the manager's fields that the table holds */
    public Set<String> getFields(String table)
    {
        Set<String> result = new LinkedHashSet<String>();
        for (String colid : getFields())
        {
            FieldDescriptor fd = getFieldDescriptor(colid);
            if (fd != null && fd.m_tableNames != null && fd.m_tableNames.contains(table))
                result.add(colid);
        }
        return result;
    }

    /** @return the colids of all fields the table holds */
    public static Set<String> getColidSet(String table)
    {
        return DEFAULTFIELDMANAGER.getFields(table);
    }

    /** @return the first of the manager's tables, or null */
    public String getTableName(String name)
    {
        return (m_tableNames == null || m_tableNames.length == 0) ? null : m_tableNames[0];
    }

    public String[] getTableNames()
    {
        return m_tableNames;
    }

    /** @return the tables holding the field (empty if it is unknown) */
    public Set<String> getTableNames(String colid)
    {
        FieldDescriptor fd = getFieldDescriptor(colid);
        return (fd == null || fd.m_tableNames == null) ? new HashSet<String>() : new HashSet<String>(fd.m_tableNames);
    }

    public static Set<String> staticGetTableNames(String colid)
    {
        return DEFAULTFIELDMANAGER.getTableNames(colid);
    }

    /**
     * @return pairs {colid of table1, colid of table2} of fields sharing a column name (the same
     *         colid in both tables, or two colids naming the same column)
     */
    public static String[][] getCommonFields(String table1, String table2)
    {
        List<String[]> result = new ArrayList<String[]>();
        Set<String> fields2 = getColidSet(table2);
        for (String c1 : getColidSet(table1))
        {
            Set<String> cols1 = columns(staticGetDbName(c1));
            for (String c2 : fields2)
            {
                Set<String> cols2 = columns(staticGetDbName(c2));
                cols2.retainAll(cols1);
                if (c1.equals(c2) || !cols2.isEmpty())
                    result.add(new String[]{c1, c2});
            }
        }
        return result.toArray(new String[0][]);
    }

    private static Set<String> columns(String dbName)
    {
        Set<String> set = new HashSet<String>();
        if (dbName != null)
            for (String s : dbName.split(","))
                if (s.trim().length() > 0)
                    set.add(s.trim().toUpperCase());
        return set;
    }

    //----------------------------------------------------------------------
    // field properties

    public String getVR(String colid)
    {
        FieldDescriptor fd = getFieldDescriptor(colid);
        return fd == null ? null : fd.m_vr;
    }

    /** @return "CHAR", "INT" or "FLOAT" ("CHAR" for an unknown field) */
    public String getDbType(String colid)
    {
        FieldDescriptor fd = getFieldDescriptor(colid);
        return (fd == null || fd.m_dbtype == null) ? "CHAR" : fd.m_dbtype;
    }

    /** @return the column name(s), several ones separated by ',', or null if unknown */
    public String getDbName(String colid)
    {
        FieldDescriptor fd = getFieldDescriptor(colid);
        return fd == null ? null : fd.m_dbname;
    }

    public String getUiName(String colid)
    {
        FieldDescriptor fd = getFieldDescriptor(colid);
        return (fd == null || fd.m_uiname == null || fd.m_uiname.length() == 0) ? colid : fd.m_uiname;
    }

    public String getHeaderName(String colid)
    {
        return getUiName(colid);
    }

    /** @return the DICOM tag(s) "gggg,eeee", several joined by '_', or null */
    public String getDicomTag(String colid)
    {
        FieldDescriptor fd = getFieldDescriptor(colid);
        return (fd instanceof DBFieldDescriptor) ? ((DBFieldDescriptor) fd).getDicomTag() : null;
    }

    /** @return the custom (private) field name, or null */
    public String getCustomField(String colid)
    {
        FieldDescriptor fd = getFieldDescriptor(colid);
        return (fd instanceof DBFieldDescriptor) ? ((DBFieldDescriptor) fd).getCustomField() : null;
    }

    /** @return the field length (MAXLEN) as text, or null */
    public String getLength(String colid)
    {
        FieldDescriptor fd = getFieldDescriptor(colid);
        return (fd instanceof DBFieldDescriptor) ? ((DBFieldDescriptor) fd).getLength() : null;
    }

    public static String staticGetDbName(String colid)
    {
        return DEFAULTFIELDMANAGER.getDbName(colid);
    }

    /** @return the column names of the colids, in their order */
    public static List<String> staticGetDbName(List<String> colids)
    {
        List<String> result = new ArrayList<String>();
        for (String colid : colids)
            result.add(staticGetDbName(colid));
        return result;
    }

    public static String staticGetUiName(String colid)
    {
        return DEFAULTFIELDMANAGER.getUiName(colid);
    }

    /** @return true if the field's values are text */
    public static boolean staticIsChar(String colid)
    {
        return "CHAR".equals(DEFAULTFIELDMANAGER.getDbType(colid));
    }

    public static boolean staticIsCalculated(String colid)
    {
        return DEFAULTFIELDMANAGER.getFieldDescriptor(colid) instanceof CalculatedFieldDescriptor;
    }

    /** @return the SQL expression of a calculated field, in brackets, or null */
    public static String staticGetSqlExpression(String colid)
    {
        FieldDescriptor fd = DEFAULTFIELDMANAGER.getFieldDescriptor(colid);
        return (fd instanceof CalculatedFieldDescriptor) ? "(" + ((CalculatedFieldDescriptor) fd).m_expression.getSQL() + ")" : null;
    }

    public String getSelectColumns(String colid)
    {
        FieldDescriptor fd = getFieldDescriptor(colid);
        if (fd instanceof CalculatedFieldDescriptor)
            return "(" + ((CalculatedFieldDescriptor) fd).m_expression.getSQL() + ") as " + fd.m_dbname;
        return (fd == null || isOutside(fd)) ? null : fd.m_dbname;
    }

    public String getSqlExpression(String colid)
    {
        FieldDescriptor fd = getFieldDescriptor(colid);
        if (fd instanceof CalculatedFieldDescriptor)
            return "(" + ((CalculatedFieldDescriptor) fd).m_expression.getSQL() + ")";
        return (fd == null || isOutside(fd)) ? null : fd.m_dbname;
    }

    /** @return true for an extra field (e.g. RSRC) that none of the manager's tables holds */
    private boolean isOutside(FieldDescriptor fd)
    {
        return m_tableNames != null && fd.m_tableNames != null && Collections.disjoint(fd.m_tableNames, Arrays.asList(m_tableNames));
    }

    /** @return the colids sorted by their UI names, ignoring case */
    public String[] sortFieldsByUiName(String[] colids)
    {
        String[] result = colids.clone();
        Arrays.sort(result, new Comparator<String>()
        {
            public int compare(String a, String b)
            {
                return getUiName(a).compareToIgnoreCase(getUiName(b));
            }
        });
        return result;
    }

    //----------------------------------------------------------------------
    // values and filters

    /** @return true if the value passes the filter (by the field's type) */
    public boolean isMatching(String colid, String filter, String value, boolean desc)
    {
        return IMType.getTypeFor(colid, getVR(colid)).isMatching(filter, value, desc);
    }

    public int getFilterMode()
    {
        return m_filterMode;
    }

    /**
     * The filters' SQL conditions, each " AND (...)", in colid order. Filters of fields unknown
     * here, without a column or not filterable are left out.
     */
    public String createFilterClause(Properties filters, String[] skipFields)
    {
        if (filters == null)
            return "";
        List<String> skip = skipFields == null ? new ArrayList<String>() : Arrays.asList(skipFields);
        Set<String> colids = new TreeSet<String>();
        for (Enumeration<?> e = filters.propertyNames(); e.hasMoreElements();)
            colids.add((String) e.nextElement());
        StringBuffer sb = new StringBuffer();
        for (String colid : colids)
        {
            String filter = filters.getProperty(colid);
            if (skip.contains(colid) || filter == null || filter.length() == 0 || !isFilterable(colid))
                continue;
            sb.append(getFilterAndClause(filter, colid, ""));
        }
        return sb.toString();
    }

    /**
     * @param qualifier a table name (or alias) to put before the column names, or ""
     * @return " AND " and the filter's condition on the field's column(s), or "" if there is none
     */
    public String getFilterAndClause(String filter, String colid, String qualifier)
    {
        String column = getSqlExpression(colid);
        if (column == null || column.length() == 0 || filter == null)
            return "";
        if (qualifier != null && qualifier.length() > 0 && !column.startsWith("("))
        {
            StringBuffer sb = new StringBuffer();
            for (String c : column.split(","))
                sb.append(sb.length() == 0 ? "" : ",").append(qualifier).append('.').append(c.trim());
            column = sb.toString();
        }
        String clause = IMType.getTypeFor(colid, getVR(colid)).filterSQLClauseAND(column, filter);
        if (clause == null || clause.length() == 0 || "1".equals(clause.trim()))
            return "";
        return " AND " + clause;
    }

    /** @return the value made fit for one "colid:value" line (peer transfer) */
    public String displayProcessable(String value, String colid)
    {
        return Helper.encodeProcessable(value == null ? "" : value);
    }
}
