package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.SQLFilter;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The rows of a DB layout (a DBLayoutDataSource: main table and joined tables) as a table result:
 * select &lt;main IDs&gt; from &lt;main table joined to the tables the query needs&gt; where
 * &lt;filters&gt; order by ... limit ...; the subclasses give the join syntax (natural or strict) and
 * where the values of a row come from.
 * <p>generateKeys: the main ID fields are the result's ID fields (fetched with every row).
 * flatten: one row per main record (DISTINCT), also when a joined table has several records.
 */
public abstract class DBLDSWrapperSqlResult extends SQLResult
{
    protected final DBLayoutDataSource m_dataSource;
    /** Values of the record of the current row by colid (see fillRecord). */
    protected Map<String, String[]> m_actRecord = new HashMap<String, String[]>();
    /** Colids of the main table's ID fields. */
    protected List<String> m_mainIDFieldIDs;
    /** Colids whose columns need their table in SQL; null until computed. */
    protected Set<String> m_fields2BQualified = null;

    private final boolean m_bGenerateKeys;
    private final boolean m_bFlatten;
    private final List<QueryPart> m_whereParts = new ArrayList<QueryPart>();

    /**
     * @throws IMException if there is no data source
     */
    public DBLDSWrapperSqlResult(TableDescriptor tableDescriptor, DBLayoutDataSource dataSource) throws IMException
    {
        this(tableDescriptor, dataSource, true, true);
        if (dataSource == null)
        {
            throw new IMException("No data source for the layout result.");
        }
    }

    public DBLDSWrapperSqlResult(TableDescriptor tableDescriptor, DBLayoutDataSource dataSource, boolean generateKeys, boolean flatten)
    {
        super(tableDescriptor);
        m_dataSource = dataSource;
        m_bGenerateKeys = generateKeys;
        m_bFlatten = flatten;
        m_mainIDFieldIDs = dataSource == null ? new Vector<String>() : DBLayoutFactory.getFieldIDs(dataSource.getIDField());
        if (m_fieldManager == null && dataSource != null)
        {
            m_fieldManager = new IMBaseFieldManager(dataSource.getAllTables().toArray(new String[0]));
            m_sqlFilter = new SQLFilter(m_fieldManager);
        }
        if (dataSource != null)
        {
            m_sqlTable = dataSource.getMainTable();
        }
    }

    //////////////////////////////////////////////////////////////////////// from clauses

    /**
     * Adds table and the tables it is joined below (main table first) to tables, each once.
     */
    public static void addTable(DBLayoutDataSource ds, List<String> tables, String table)
    {
        if (table == null || !ds.getAllTables().contains(table) || tables.contains(table))
        {
            return;
        }
        String parent = ds.getParentOf(table);
        if (parent != null)
        {
            addTable(ds, tables, parent);
        }
        tables.add(table);
    }

    /**
     * @param joined tables (String) or sets of tables (Collection of String) the query needs;
     *               null for none
     * @return the tables to join, in the data source's join order, the main table first
     */
    private static List<String> getJoinedTables(List<?> joined, DBLayoutDataSource ds)
    {
        List<String> tables = new Vector<String>();
        tables.add(ds.getMainTable());
        for (int i = 0; joined != null && i < joined.size(); i++)
        {
            Object o = joined.get(i);
            if (o instanceof String)
            {
                addTable(ds, tables, (String) o);
            }
            else if (o instanceof Collection)
            {
                for (Object t : (Collection<?>) o)
                {
                    addTable(ds, tables, (String) t);
                }
            }
        }
        List<String> ordered = new Vector<String>();
        for (String t : ds.getAllTables())
        {
            if (tables.contains(t))
            {
                ordered.add(t);
            }
        }
        return ordered;
    }

    /**
     * @return the name a table's columns are qualified with: the alias of its SQL form, else its
     *         name
     */
    public static String getTableAlias(DBLayoutDataSource ds, String table)
    {
        String form = ds.getTableSqlform(table);
        int where = form.toLowerCase().lastIndexOf(" as ");
        return where < 0 ? table : form.substring(where + 4).trim();
    }

    /**
     * "main natural left join t1 natural left join t2 ..." of the needed tables.
     *
     * @param joined see getJoinedTables
     */
    public static String createNaturalFromClause(List<?> joined, DBLayoutDataSource ds)
    {
        StringBuffer from = new StringBuffer();
        for (String t : getJoinedTables(joined, ds))
        {
            from.append(from.length() == 0 ? "" : " natural left join ").append(ds.getTableSqlform(t));
        }
        return from.toString();
    }

    /**
     * "main left join t1 on main.C=t1.C left join ..." of the needed tables, each joined to its
     * parent on its join colids.
     *
     * @param joined see getJoinedTables
     */
    public static String createStrictFromClause(List<?> joined, DBLayoutDataSource ds)
    {
        StringBuffer from = new StringBuffer();
        for (String t : getJoinedTables(joined, ds))
        {
            if (from.length() == 0)
            {
                from.append(ds.getTableSqlform(t));
                continue;
            }
            String parent = getTableAlias(ds, ds.getParentOf(t));
            String child = getTableAlias(ds, t);
            StringBuffer on = new StringBuffer();
            for (String colid : ds.getJoinColids(t))
            {
                String col = IMBaseFieldManager.staticGetDbName(colid);
                on.append(on.length() == 0 ? "" : " and ").append(parent + "." + col + "=" + child + "." + col);
            }
            from.append(" left join " + ds.getTableSqlform(t) + (on.length() == 0 ? " on 1=1" : " on " + on));
        }
        return from.toString();
    }

    protected abstract String createFromClause(List<Set<String>> joinedtablesList);

    //////////////////////////////////////////////////////////////////////// query

    /**
     * Colids whose columns are written with their table (none for natural joins).
     */
    public Set<String> getFields2BQualified()
    {
        return m_fields2BQualified == null ? new HashSet<String>() : m_fields2BQualified;
    }

    /**
     * @return the select items of a colid's columns, qualified with its table if needed
     */
    private String getColumns(String colid)
    {
        String cols = m_fieldManager.getSelectColumns(colid);
        if (cols == null || cols.length() == 0)
        {
            return null;
        }
        if (cols.startsWith("(") || !getFields2BQualified().contains(colid))
        {
            return cols;
        }
        String alias = getTableAlias(m_dataSource, m_dataSource.getTableFor(colid));
        StringBuffer sb = new StringBuffer();
        for (String c : cols.split(","))
        {
            sb.append(sb.length() == 0 ? "" : ",").append(alias + "." + c.trim() + " as " + c.trim());
        }
        return sb.toString();
    }

    /**
     * @return true if the layout has the colid (or it is calculated)
     */
    private boolean isKnown(String colid)
    {
        return m_dataSource.getTableFor(colid) != null || IMBaseFieldManager.staticIsCalculated(colid);
    }

    private QueryPart createSelect(Collection<String> colids, boolean distinct)
    {
        Set<String> items = new LinkedHashSet<String>();
        Set<String> tables = new HashSet<String>();
        for (String colid : colids)
        {
            String cols = isKnown(colid) ? getColumns(colid) : null;
            if (cols == null)
            {
                continue;
            }
            items.add(cols);
            String table = m_dataSource.getTableFor(colid);
            if (table != null)
            {
                tables.add(table);
            }
        }
        StringBuffer sb = new StringBuffer(distinct ? "DISTINCT " : "");
        int n = 0;
        for (String item : items)
        {
            sb.append(n++ == 0 ? "" : ",").append(item);
        }
        return new QueryPart(n == 0 ? sb + "*" : sb.toString(), tables);
    }

    private List<String> getSortColids()
    {
        List<String> colids = new Vector<String>();
        String[] sort = m_tableParams.getSort();
        for (int i = 0; sort != null && i < sort.length; i++)
        {
            if (sort[i] != null && sort[i].length() > 2)
            {
                colids.add(sort[i].substring(2));
            }
        }
        return colids;
    }

    /**
     * @return the main IDs and the sort fields (DISTINCT if flattened)
     */
    protected QueryPart createSelectClause()
    {
        Set<String> colids = new LinkedHashSet<String>(m_mainIDFieldIDs);
        colids.addAll(getSortColids());
        return createSelect(colids, m_bFlatten);
    }

    /**
     * @return all fields of the result (shown, required, ID and hidden ones)
     */
    protected QueryPart createFullSelectClause(boolean distinct)
    {
        List<String> colids = new Vector<String>();
        for (String f : getFields(m_tableParams.getFields()))
        {
            colids.add(f);
        }
        return createSelect(colids, distinct);
    }

    /**
     * @return the filter conditions (each " AND ...") with the tables they need
     */
    protected QueryPart createWhereQueryPart()
    {
        IMBaseFieldManager fm = m_fieldManager instanceof IMBaseFieldManager ? (IMBaseFieldManager) m_fieldManager : IMBaseFieldManager.DEFAULTFIELDMANAGER;
        StringBuffer where = new StringBuffer();
        Set<String> tables = new HashSet<String>();
        Properties filters = m_tableParams.getFilters();
        Set<String> colids = new TreeSet<String>();
        for (Enumeration<?> e = filters == null ? null : filters.propertyNames(); e != null && e.hasMoreElements();)
        {
            colids.add((String) e.nextElement());
        }
        for (String colid : colids)
        {
            String filter = filters.getProperty(colid);
            if (filter == null || filter.length() == 0 || !isKnown(colid) || !m_fieldManager.isFilterable(colid))
            {
                continue;
            }
            String table = m_dataSource.getTableFor(colid);
            String qualifier = getFields2BQualified().contains(colid) ? getTableAlias(m_dataSource, table) : "";
            where.append(fm.getFilterAndClause(filter, colid, qualifier));
            if (table != null)
            {
                tables.add(table);
            }
        }
        return new QueryPart(where.toString(), tables);
    }

    protected QueryPart createOrderQueryPart()
    {
        StringBuffer order = new StringBuffer();
        Set<String> tables = new HashSet<String>();
        String[] sort = m_tableParams.getSort();
        for (int i = 0; sort != null && i < sort.length; i++)
        {
            if (sort[i] == null || sort[i].length() < 3)
            {
                continue;
            }
            String colid = sort[i].substring(2);
            if (!isKnown(colid) || !m_fieldManager.isSortable(colid))
            {
                continue;
            }
            String expr = m_fieldManager.getSqlExpression(colid);
            if (expr == null || expr.length() == 0)
            {
                continue;
            }
            String direction = sort[i].startsWith("d_") ? " DESC" : "";
            for (String p : expr.startsWith("(") ? new String[]{expr} : expr.split(","))
            {
                order.append(order.length() == 0 ? " ORDER BY " : ",").append(p.trim()).append(direction);
            }
            String table = m_dataSource.getTableFor(colid);
            if (table != null)
            {
                tables.add(table);
            }
        }
        return new QueryPart(order.toString(), tables);
    }

    /**
     * Adds a part (e.g. " OR (...)") after the filter conditions of the where clause.
     */
    public void addToWhereClause(QueryPart part)
    {
        m_whereParts.add(part);
    }

    protected void createQuery()
    {
        m_queryParams.clear();
        QueryPart select = createSelectClause();
        QueryPart where = createWhereQueryPart();
        QueryPart order = createOrderQueryPart();
        List<Set<String>> joined = new ArrayList<Set<String>>();
        joined.add(select.m_neededTables);
        joined.add(where.m_neededTables);
        joined.add(order.m_neededTables);
        StringBuffer added = new StringBuffer();
        for (QueryPart part : m_whereParts)
        {
            joined.add(part.m_neededTables);
            added.append(part.m_queryPart);
        }
        String body = " from " + createFromClause(joined) + " where 1=1" + where + added;
        m_selectQuery = "select " + select + body + order + createLimitClause();
        String count = "*";
        if (select.m_queryPart.startsWith("DISTINCT ") && m_mainIDFieldIDs.size() > 0)
        {
            String mainAlias = getTableAlias(m_dataSource, m_dataSource.getMainTable());
            StringBuffer ids = new StringBuffer();
            for (String col : IMBaseFieldManager.staticGetDbName(m_mainIDFieldIDs))
            {
                ids.append(ids.length() == 0 ? "" : ",").append(mainAlias + "." + col);
            }
            count = "DISTINCT " + ids;
        }
        m_countQuery = "select count(" + count + ")" + body;
        DEBUG("query: " + m_selectQuery);
    }

    //////////////////////////////////////////////////////////////////////// rows

    /** @return the main ID fields if keys are generated, else null */
    public String[] getIDFields()
    {
        return m_bGenerateKeys ? m_mainIDFieldIDs.toArray(new String[0]) : null;
    }

    public void setRequiredFields(String[] requiredFields)
    {
        m_requiredFields = requiredFields;
    }

    /** The value of the row's column(s) of the field, as read by the query. */
    protected String getSuperFieldValue(String fieldname, String def)
    {
        return super.getFieldValue(fieldname, def);
    }

    protected List<String> getSuperFieldValue(List<String> fieldnames, String def)
    {
        List<String> values = new Vector<String>();
        for (String f : fieldnames)
        {
            values.add(getSuperFieldValue(f, def));
        }
        return values;
    }

    protected String getFieldValue(String fieldname, String def)
    {
        String[] values = getFieldValues(fieldname);
        return (values == null || values.length == 0) ? def : values[0];
    }

    /**
     * @return the values of the fields on the current row, in their order
     */
    public List<String> getFldsVal(List<String> fields, String def)
    {
        List<String> values = new Vector<String>();
        for (String f : fields)
        {
            values.add(getValue(f, def));
        }
        return values;
    }

    /**
     * Reads all values of the result's fields for the main record with these IDs (one query over
     * all needed tables; a field of a table with several records gets several values) into
     * m_actRecord.
     *
     * @param bStrict true: strict joins, else natural ones
     */
    protected void fillRecord(List<String> mainIDs, boolean bStrict)
    {
        m_actRecord.clear();
        if (mainIDs == null || mainIDs.size() == 0 || mainIDs.size() != m_mainIDFieldIDs.size())
        {
            return;
        }
        List<String> colids = new Vector<String>();
        for (String f : getFields(m_tableParams.getFields()))
        {
            if (isKnown(f))
            {
                colids.add(f);
            }
        }
        QueryPart select = createSelect(colids, false);
        List<Set<String>> joined = new ArrayList<Set<String>>();
        joined.add(select.m_neededTables);
        String from = bStrict ? createStrictFromClause(joined, m_dataSource) : createNaturalFromClause(joined, m_dataSource);
        String mainAlias = getTableAlias(m_dataSource, m_dataSource.getMainTable());
        StringBuffer sql = new StringBuffer("select " + select + " from " + from + " where ");
        for (int i = 0; i < m_mainIDFieldIDs.size(); i++)
        {
            sql.append((i > 0 ? " and " : "") + mainAlias + "." + IMBaseFieldManager.staticGetDbName(m_mainIDFieldIDs.get(i)) + "=?");
        }
        Map<String, List<String>> values = new HashMap<String, List<String>>();
        PreparedStatement ps = null;
        try
        {
            ps = IMEnv.getDB().prepareStatement(sql.toString());
            for (int i = 0; i < mainIDs.size(); i++)
            {
                ps.setString(i + 1, mainIDs.get(i));
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                for (String colid : colids)
                {
                    String v = readValue(rs, colid);
                    if (v == null)
                    {
                        continue;
                    }
                    if (!values.containsKey(colid))
                    {
                        values.put(colid, new Vector<String>());
                    }
                    if (!values.get(colid).contains(v))
                    {
                        values.get(colid).add(v);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("DBLDSWrapperSqlResult.fillRecord", sql + ": " + Helper.throwable2String(e));
        }
        finally
        {
            Helper.closeStatement(ps);
        }
        for (Map.Entry<String, List<String>> e : values.entrySet())
        {
            m_actRecord.put(e.getKey(), e.getValue().toArray(new String[0]));
        }
    }

    /**
     * @return the value of the colid's column(s) in the row, several joined by '_', null if none
     */
    private String readValue(ResultSet rs, String colid) throws SQLException
    {
        String db = m_fieldManager.getDbName(colid);
        if (db == null || db.length() == 0)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        boolean any = false;
        for (String c : db.split(","))
        {
            String v = rs.getString(c.trim());
            any |= v != null;
            sb.append(v == null ? "" : v).append('_');
        }
        return any ? sb.substring(0, sb.length() - 1) : null;
    }

    /**
     * @return the main ID values of the current row, URL-encoded and joined by ','
     */
    public String getRowID()
    {
        StringBuffer sb = new StringBuffer();
        for (String v : getSuperFieldValue(m_mainIDFieldIDs, ""))
        {
            sb.append(sb.length() == 0 ? "" : ",").append(Helper.URLEncode(v));
        }
        return sb.toString();
    }

    public String getLayoutType()
    {
        return m_dataSource.getLayoutType();
    }
}
