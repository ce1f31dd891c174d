package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The data of a DB layout: a main table and the tables joined to it (a tree, each table joined to
 * its parent on its ID fields, the join colids), and one record of the main table with the
 * records joined to it (a DBLDSEntry). A joined table's records belong to the parent record
 * sharing their values of the columns both tables have (as SQL's natural join does; for a strict
 * layout: of the join colids). Records of a table are addressed by the values of the table's ID
 * fields; the current one of each table is chosen by its repeat pointer.
 */
public class DBLayoutDataSource extends LayoutDataSource
{
    /** One table of the join tree. */
    private static class TableInfo
    {
        String m_parent;
        List<String> m_joinColids;
        final List<String> m_children = new ArrayList<String>();
        boolean m_bEditable = true;
        String m_sqlform;
        List<String[]> m_links;
    }

    protected final IMSession m_session;
    private final String m_layoutType;
    private String m_mainTable;
    private List<String> m_mainIDColids;
    private final Map<String, TableInfo> m_tables = new LinkedHashMap<String, TableInfo>();
    private final Map<String, Integer> m_repeatPointers = new HashMap<String, Integer>();
    private DBLDSEntry m_entry;

    public DBLayoutDataSource(IMSession session)
    {
        this(session, null, null, (List<String>) null, null, null);
    }

    public DBLayoutDataSource(IMSession session, DBLDSEntry entry, String mainTable, String idColid, List<String> rowID)
    {
        this(session, entry, mainTable, idColid, rowID, null);
    }

    public DBLayoutDataSource(IMSession session, DBLDSEntry entry, String mainTable, List<String> idColids, List<String> rowID)
    {
        this(session, entry, mainTable, idColids, rowID, null);
    }

    public DBLayoutDataSource(IMSession session, DBLDSEntry entry, String mainTable, String idColid, List<String> rowID, String layoutType)
    {
        this(session, entry, mainTable, idColid == null ? null : Collections.singletonList(idColid), rowID, layoutType);
    }

    /**
     * @param session    the session (may be null)
     * @param entry      the data to show, null to read them by rowID
     * @param mainTable  the main table
     * @param idColids   the ID fields of the main table (null: none)
     * @param rowID      the ID values of the record to read, null for none
     * @param layoutType the DB layout type, null if none
     */
    public DBLayoutDataSource(IMSession session, DBLDSEntry entry, String mainTable, List<String> idColids, List<String> rowID, String layoutType)
    {
        m_session = session;
        m_layoutType = layoutType;
        m_mainIDColids = idColids == null ? new Vector<String>() : new Vector<String>(idColids);
        setMainTable(mainTable);
        if (entry != null)
        {
            setEntry(entry);
        }
        else if (rowID != null)
        {
            setRowID(rowID);
        }
    }

    //////////////////////////////////////////////////////////////////////// tables

    public String getMainTable()
    {
        return m_mainTable;
    }

    public void setMainTable(String table)
    {
        m_mainTable = table;
        if (table != null && !m_tables.containsKey(table))
        {
            m_tables.put(table, new TableInfo());
        }
    }

    /** @return the main table */
    public String getTable()
    {
        return m_mainTable;
    }

    public String getLayoutType()
    {
        return m_layoutType;
    }

    public void addJoinTable(String parent, String child, String joinColid)
    {
        addJoinTable(parent, child, joinColid == null ? null : Collections.singletonList(joinColid));
    }

    /**
     * Joins child to parent on the join colids (null or empty: on all colids the two tables share).
     */
    public void addJoinTable(String parent, String child, List<String> joinColids)
    {
        TableInfo p = m_tables.get(parent);
        if (p == null)
        {
            throw new RuntimeException("addJoinTable: table " + parent + " is not in the data source.");
        }
        TableInfo c = new TableInfo();
        c.m_parent = parent;
        c.m_joinColids = joinColids == null ? new Vector<String>() : new Vector<String>(joinColids);
        m_tables.put(child, c);
        p.m_children.add(child);
    }

    /** @return the main table first, then the joined ones in the order they were joined */
    public Set<String> getAllTables()
    {
        return new LinkedHashSet<String>(m_tables.keySet());
    }

    public String getParentOf(String table)
    {
        TableInfo info = m_tables.get(table);
        return info == null ? null : info.m_parent;
    }

    /** @return the tables joined directly to table */
    public Set<String> getJoinedTableNames(String table)
    {
        TableInfo info = m_tables.get(table);
        return info == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(info.m_children);
    }

    /**
     * @return the colids table is joined to its parent on: the ID fields of table (empty for the
     *         main table and for natural joins on all shared columns)
     */
    public List<String> getJoinColids(String table)
    {
        TableInfo info = m_tables.get(table);
        return (info == null || info.m_parent == null) ? new Vector<String>() : new Vector<String>(info.m_joinColids);
    }

    /**
     * @return the pairs {colid of the parent, colid of table} whose values link a record of table
     *         to its parent record: for a strict layout the join colids, else (like a natural join)
     *         the fields of the same column in both tables
     */
    List<String[]> getLinks(String table)
    {
        TableInfo info = m_tables.get(table);
        if (info == null || info.m_parent == null)
        {
            return new Vector<String[]>();
        }
        if (info.m_links == null)
        {
            List<String[]> links = new Vector<String[]>();
            LayoutDescriptor ld = LayoutDescriptor.getLD4LayoutType(m_layoutType);
            if (ld != null && ld.m_bStrict)
            {
                for (String colid : info.m_joinColids)
                {
                    links.add(new String[]{colid, colid});
                }
            }
            else
            {
                Set<String> columns = new HashSet<String>();
                for (String[] pair : IMBaseFieldManager.getCommonFields(info.m_parent, table))
                {
                    String col = IMBaseFieldManager.staticGetDbName(pair[1]);
                    if (col != null && col.indexOf(',') < 0 && columns.add(col.toUpperCase()))
                    {
                        links.add(pair);
                    }
                }
            }
            info.m_links = links;
        }
        return info.m_links;
    }

    /**
     * @return the table (main table first) holding the colid, null if no table does
     */
    public String getTableFor(String colid)
    {
        Collection<String> names = IMBaseFieldManager.staticGetTableNames(colid);
        if (names == null)
        {
            return null;
        }
        for (String table : m_tables.keySet())
        {
            if (names.contains(table))
            {
                return table;
            }
        }
        return null;
    }

    public void setEditable(String table, boolean bEditable)
    {
        TableInfo info = m_tables.get(table);
        if (info != null)
        {
            info.m_bEditable = bEditable;
        }
    }

    /** Makes table and all tables joined below it read-only. */
    public void setSubtreeReadonly(String table)
    {
        setEditable(table, false);
        for (String child : getJoinedTableNames(table))
        {
            setSubtreeReadonly(child);
        }
    }

    /**
     * @param sqlform the SQL written for the table in FROM clauses, e.g. "(select ...) as T"
     */
    public void setTableSqlform(String table, String sqlform)
    {
        TableInfo info = m_tables.get(table);
        if (info != null)
        {
            info.m_sqlform = sqlform;
        }
    }

    /** @return the SQL written for the table in FROM clauses (its name if none was set) */
    public String getTableSqlform(String table)
    {
        TableInfo info = m_tables.get(table);
        return (info == null || info.m_sqlform == null) ? table : info.m_sqlform;
    }

    /**
     * @return the ID colids of the table: those given for the main table, the join colids for a
     *         joined one
     */
    public List<String> getIDColids(String table)
    {
        if (table != null && table.equals(m_mainTable))
        {
            return m_mainIDColids;
        }
        return getJoinColids(table);
    }

    public List<FieldPointer> getIDField()
    {
        return getIDField(m_mainTable);
    }

    public List<FieldPointer> getIDField(String table)
    {
        List<FieldPointer> fields = new Vector<FieldPointer>();
        for (String colid : getIDColids(table))
        {
            fields.add(new FieldPointer(table, colid));
        }
        return fields;
    }

    //////////////////////////////////////////////////////////////////////// records

    public DBLDSEntry getEntry()
    {
        return m_entry;
    }

    public void setEntry(DBLDSEntry entry)
    {
        m_entry = entry;
        if (entry != null)
        {
            entry.setDataSource(this);
        }
        m_repeatPointers.clear();
    }

    /**
     * Reads the record of the main table with these ID values; null starts a new record.
     */
    public void setRowID(List<String> ids)
    {
        DBLDSEntry entry = new DBLDSEntry(this);
        if (ids == null)
        {
            entry.addRootRecord(m_mainTable);
        }
        else
        {
            List<DBLDSRecord> found = query(entry, null, m_mainTable, getIDColids(m_mainTable), ids);
            entry.setRootRecord(found.size() > 0 ? found.get(0) : null);
        }
        setEntry(entry);
    }

    /**
     * Sets the record of the main table from values at hand (colid to value) instead of reading
     * it; the joined records are read when needed.
     */
    public void setRow(List<String> ids, Properties props)
    {
        if (props == null)
        {
            setRowID(ids);
            return;
        }
        DBLDSEntry entry = new DBLDSEntry(this);
        DBLDSRecord root = new DBLDSRecord(entry, m_mainTable, null);
        for (String colid : props.stringPropertyNames())
        {
            root.setValue(colid, props.getProperty(colid));
        }
        root.m_bChanged = false;
        root.m_rowID = ids == null ? entry.makeRowID(root) : new Vector<String>(ids);
        entry.setRootRecord(root);
        setEntry(entry);
    }

    /**
     * @return the records of table joined to rec, read from the database on first use
     */
    List<DBLDSRecord> loadChildren(DBLDSRecord rec, String table)
    {
        List<DBLDSRecord> list = rec.m_children.get(table);
        if (list == null)
        {
            List<String[]> links = getLinks(table);
            List<String> colids = new Vector<String>();
            List<String> values = new Vector<String>();
            for (String[] link : links)
            {
                String v = rec.getValue(link[0]);
                if (v != null && v.length() > 0)
                {
                    colids.add(link[1]);
                    values.add(v);
                }
            }
            if (values.size() == 0 || values.size() < links.size())
            {
                list = new Vector<DBLDSRecord>();
            }
            else
            {
                list = query(rec.m_entry, rec, table, colids, values);
            }
            rec.m_children.put(table, list);
        }
        return list;
    }

    /**
     * @return the records of table whose colids have these values
     */
    private List<DBLDSRecord> query(DBLDSEntry entry, DBLDSRecord parent, String table, List<String> colids, List<String> values)
    {
        List<DBLDSRecord> list = new Vector<DBLDSRecord>();
        if (colids.size() == 0 || colids.size() != values.size())
        {
            return list;
        }
        StringBuffer sql = new StringBuffer("select * from " + getTableSqlform(table) + " where ");
        for (int i = 0; i < colids.size(); i++)
        {
            sql.append((i > 0 ? " and " : "") + IMBaseFieldManager.staticGetDbName(colids.get(i)) + "=?");
        }
        PreparedStatement s = null;
        try
        {
            s = IMEnv.getDB().prepareStatement(sql.toString());
            for (int i = 0; i < values.size(); i++)
            {
                s.setString(i + 1, values.get(i));
            }
            ResultSet rs = s.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            List<String> idColids = getIDColids(table);
            while (rs.next())
            {
                DBLDSRecord rec = new DBLDSRecord(entry, table, parent);
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                    rec.m_values.put(md.getColumnLabel(i), rs.getString(i));
                }
                List<String> ids = new Vector<String>();
                for (String colid : idColids)
                {
                    String v = rec.getValue(colid);
                    ids.add(v == null ? "" : v);
                }
                if (ids.size() == 0)
                {
                    ids.add("" + list.size());
                }
                rec.m_rowID = ids;
                list.add(rec);
            }
            s.close();
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("DBLayoutDataSource", sql + ": " + Helper.throwable2String(e));
        }
        finally
        {
            Helper.closeStatement(s);
        }
        return list;
    }

    /**
     * @return the table names from the main table down to table, null if table is not joined
     */
    private List<String> getPath(String table)
    {
        List<String> path = new ArrayList<String>();
        for (String t = table; t != null; t = getParentOf(t))
        {
            if (!m_tables.containsKey(t))
            {
                return null;
            }
            path.add(0, t);
        }
        return path;
    }

    /**
     * @return the current record of the table, null if there is none
     */
    public DBLDSRecord getCurrentRecord(String table)
    {
        List<String> path = getPath(table);
        if (m_entry == null || path == null)
        {
            return null;
        }
        DBLDSRecord rec = m_entry.getRootRecord();
        for (int i = 1; rec != null && i < path.size(); i++)
        {
            List<DBLDSRecord> children = rec.getChildren(path.get(i));
            int p = getPointer(path.get(i));
            rec = p < children.size() ? children.get(p) : null;
        }
        return rec;
    }

    private int getPointer(String table)
    {
        Integer p = m_repeatPointers.get(table);
        return p == null ? 0 : p.intValue();
    }

    /**
     * @return all records of the table joined below the main record, deleted ones left out
     */
    private List<DBLDSRecord> getAllRecords(String table)
    {
        List<DBLDSRecord> records = new Vector<DBLDSRecord>();
        List<String> path = getPath(table);
        if (m_entry == null || m_entry.getRootRecord() == null || path == null)
        {
            return records;
        }
        records.add(m_entry.getRootRecord());
        for (int i = 1; i < path.size(); i++)
        {
            List<DBLDSRecord> next = new Vector<DBLDSRecord>();
            for (DBLDSRecord rec : records)
            {
                next.addAll(rec.getChildren(path.get(i)));
            }
            records = next;
        }
        return records;
    }

    public List<String> getIDFieldVals()
    {
        return getIDFieldVals(m_mainTable);
    }

    /**
     * @return the row ID of the current record of the table, null if there is none
     */
    public List<String> getIDFieldVals(String table)
    {
        DBLDSRecord rec = getCurrentRecord(table);
        return rec == null ? null : new Vector<String>(rec.m_rowID);
    }

    public int getRepeatCount(SourcePointer source)
    {
        String table = source.m_stable;
        if (!m_tables.containsKey(table) || m_entry == null)
        {
            return 0;
        }
        if (table.equals(m_mainTable))
        {
            return m_entry.getRootRecord() == null ? 0 : 1;
        }
        DBLDSRecord parent = getCurrentRecord(getParentOf(table));
        return parent == null ? 0 : parent.getChildren(table).size();
    }

    public int getRepeatPointer(SourcePointer source)
    {
        return getPointer(source.m_stable);
    }

    /**
     * Sets the current record of the table; the tables joined below it go back to their first.
     */
    public void setRepeatPointer(SourcePointer source, int num)
    {
        m_repeatPointers.put(source.m_stable, num);
        resetPointers(source.m_stable);
    }

    private void resetPointers(String table)
    {
        for (String child : getJoinedTableNames(table))
        {
            m_repeatPointers.remove(child);
            resetPointers(child);
        }
    }

    //////////////////////////////////////////////////////////////////////// values

    public IMSession getSession()
    {
        return m_session;
    }

    /**
     * @return the value of the colid in the current record of its table (see getTableFor)
     */
    public String getValue(String colid)
    {
        String table = getTableFor(colid);
        return table == null ? null : getValue(new FieldPointer(table, colid));
    }

    public String getValue(FieldPointer field)
    {
        DBLDSRecord rec = getCurrentRecord(field.m_source.m_stable);
        return rec == null ? null : rec.getValue(field.m_sfieldID);
    }

    public String getValue(FieldPointer field, String def)
    {
        String value = getValue(field);
        return value == null ? def : value;
    }

    /**
     * @return the values of the field in all records of its table ("" for none)
     */
    public String[] getAllValues(FieldPointer field)
    {
        List<String> values = new Vector<String>();
        for (DBLDSRecord rec : getAllRecords(field.m_source.m_stable))
        {
            String v = rec.getValue(field.m_sfieldID);
            values.add(v == null ? "" : v);
        }
        return values.toArray(new String[0]);
    }

    public String[] getAllValues(String colid)
    {
        String table = getTableFor(colid);
        return table == null ? null : getAllValues(new FieldPointer(table, colid));
    }

    public String getFormInputName(FieldPointer field)
    {
        List<String> rowIDs = getIDFieldVals(field.m_source.m_stable);
        if (rowIDs == null || rowIDs.size() == 0)
        {
            return null;
        }
        return new FieldInstancePointer(field, rowIDs).composeFormInputName();
    }

    public boolean isEditable(SourcePointer source)
    {
        TableInfo info = m_tables.get(source.m_stable);
        return info != null && info.m_bEditable;
    }

    /**
     * @return false for fields of read-only tables, ID fields and calculated fields
     */
    public boolean isEditable(FieldPointer field)
    {
        return field.m_source != null && isEditable(field.m_source)
            && !getIDColids(field.m_source.m_stable).contains(field.m_sfieldID)
            && !IMBaseFieldManager.staticIsCalculated(field.m_sfieldID);
    }

    /**
     * Applies posted form values to the records of the entry. Each key holds a request parameter
     * name (element 0), each value its values. Parameters named after a field's form input name
     * (getFormInputName) are read: "qe_&lt;name&gt;" or "&lt;name&gt;" as the part "value",
     * "qi_&lt;name&gt;_&lt;part&gt;" as the part &lt;part&gt;; the parts of a field give its value
     * through its type's convertInput. "qo_" (old values) and fields that are not editable are
     * skipped.
     *
     * @return true if a value changed
     */
    public boolean applyFormData(Map<String[], String[]> formData)
    {
        Map<String, Properties> parts = new LinkedHashMap<String, Properties>();
        Map<String, FieldInstancePointer> fields = new HashMap<String, FieldInstancePointer>();
        for (Map.Entry<String[], String[]> e : formData.entrySet())
        {
            String name = e.getKey()[0];
            String[] values = e.getValue();
            FieldInstancePointer fip = FieldInstancePointer.decomposeFormInputName(name);
            if (fip == null || name.startsWith("qo_") || values == null || values.length == 0)
            {
                continue;
            }
            String ffp = fip.composeFormInputName();
            int where = name.indexOf(ffp);
            if (where < 0)
            {
                continue;
            }
            String part = name.startsWith("qi_") ? name.substring(where + ffp.length()).replaceFirst("^_", "") : "value";
            if (!parts.containsKey(ffp))
            {
                parts.put(ffp, new Properties());
                fields.put(ffp, fip);
            }
            parts.get(ffp).setProperty(part.length() == 0 ? "value" : part, values[0]);
        }
        boolean changed = false;
        for (Map.Entry<String, Properties> e : parts.entrySet())
        {
            FieldInstancePointer fip = fields.get(e.getKey());
            DBLDSRecord rec = m_entry == null ? null : m_entry.getRecord(fip.m_source.m_stable, fip.m_rowIDs);
            if (rec == null || !isEditable(new FieldPointer(fip.m_source.m_stable, fip.m_sfieldID)))
            {
                continue;
            }
            String value = IMType.getTypeForColid(fip.m_sfieldID).convertInput(e.getValue());
            String old = rec.getValue(fip.m_sfieldID);
            if (!value.equals(old == null ? "" : old))
            {
                rec.setValue(fip.m_sfieldID, value);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * @return true if the table has a row with these ID values
     */
    public boolean existsRecord(String stable, List<String> ids)
    {
        String where = getIDWhere(stable, ids);
        if (where == null)
        {
            return false;
        }
        PreparedStatement s = null;
        try
        {
            s = IMEnv.getDB().prepareStatement("select count(*) from " + stable + where);
            for (int i = 0; i < ids.size(); i++)
            {
                s.setString(i + 1, ids.get(i));
            }
            ResultSet rs = s.executeQuery();
            boolean exists = rs.next() && rs.getInt(1) > 0;
            s.close();
            return exists;
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("DBLayoutDataSource.existsRecord", Helper.throwable2String(e));
            return false;
        }
        finally
        {
            Helper.closeStatement(s);
        }
    }

    /**
     * Deletes the row of the table with these ID values from the database.
     *
     * @return true if a row was deleted
     */
    public boolean deleteRecord(String stable, List<String> ids)
    {
        String where = getIDWhere(stable, ids);
        if (where == null)
        {
            return false;
        }
        PreparedStatement s = null;
        try
        {
            s = IMEnv.getDB().prepareStatement("delete from " + stable + where);
            for (int i = 0; i < ids.size(); i++)
            {
                s.setString(i + 1, ids.get(i));
            }
            int n = s.executeUpdate();
            s.close();
            return n > 0;
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("DBLayoutDataSource.deleteRecord", Helper.throwable2String(e));
            return false;
        }
        finally
        {
            Helper.closeStatement(s);
        }
    }

    /**
     * @return " where ID1=? and ...", null if the ids do not match the table's ID fields
     */
    private String getIDWhere(String table, List<String> ids)
    {
        List<String> colids = getIDColids(table);
        if (ids == null || colids.size() == 0 || colids.size() != ids.size())
        {
            return null;
        }
        StringBuffer where = new StringBuffer(" where ");
        for (int i = 0; i < colids.size(); i++)
        {
            where.append((i > 0 ? " and " : "") + IMBaseFieldManager.staticGetDbName(colids.get(i)) + "=?");
        }
        return where.toString();
    }

    public String toString()
    {
        return "DBLayoutDataSource(" + m_layoutType + ", " + m_mainTable + ", " + m_tables.keySet() + ")";
    }
}
