package mellevex.layout.datasource;

import mellevex.imtables.IMBaseFieldManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * One row of one table of a DBLDSEntry, with its records of the tables joined to its table.
 * Values are kept by DB column name; a colid whose DB name lists several columns ("A,B") has the
 * values of these columns joined by "_" (e.g. date_time).
 */
public class DBLDSRecord implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final String m_stable;
    /** The values of the table's ID fields; a new record has "*&lt;n&gt;" for each one not set yet. */
    public List<String> m_rowID;
    /** Not yet stored in the database. */
    public boolean m_bNew = false;
    public boolean m_bDeleted = false;
    public boolean m_bChanged = false;

    final DBLDSEntry m_entry;
    private final DBLDSRecord m_parent;
    final Map<String, String> m_values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    /** Records of the joined tables, by table; a table is missing until its records are loaded. */
    final Map<String, List<DBLDSRecord>> m_children = new LinkedHashMap<String, List<DBLDSRecord>>();

    DBLDSRecord(DBLDSEntry entry, String table, DBLDSRecord parent)
    {
        m_entry = entry;
        m_stable = table;
        m_parent = parent;
    }

    public DBLDSRecord getParent()
    {
        return m_parent;
    }

    /**
     * Marks the record (and so the records joined to it) as deleted; it is no longer shown.
     */
    public void setDeleted()
    {
        m_bDeleted = true;
    }

    public String getValue(String colid)
    {
        String dbName = IMBaseFieldManager.staticGetDbName(colid);
        if (dbName == null)
        {
            return null;
        }
        if (dbName.indexOf(',') < 0)
        {
            return m_values.get(dbName);
        }
        String value = null;
        for (String col : dbName.split(","))
        {
            String v = m_values.get(col.trim());
            if (v != null)
            {
                value = (value == null ? "" : value + "_") + v;
            }
        }
        return value;
    }

    /**
     * Sets a value; for a new record, setting an ID field sets its row ID too.
     */
    public void setValue(String colid, String value)
    {
        String dbName = IMBaseFieldManager.staticGetDbName(colid);
        if (dbName == null)
        {
            return;
        }
        putColumns(dbName, value);
        m_bChanged = true;
        if (m_bNew && m_entry.getDataSource() != null && m_entry.getDataSource().getIDColids(m_stable).contains(colid))
        {
            m_rowID = m_entry.makeRowID(this);
        }
    }

    /** Puts value under the DB column dbName; a field of several columns gets one part of value ("_" between) each. */
    private void putColumns(String dbName, String value)
    {
        String[] cols = dbName.split(",");
        String[] parts = (value == null || cols.length == 1) ? new String[]{value} : value.split("_", cols.length);
        for (int i = 0; i < cols.length; i++)
        {
            m_values.put(cols[i].trim(), i < parts.length ? parts[i] : null);
        }
    }

    /**
     * Sets the ID fields to ids and hands the linking fields on to the records joined to this one.
     */
    public void setID(List<String> ids)
    {
        DBLayoutDataSource ds = m_entry.getDataSource();
        List<String> idColids = ds.getIDColids(m_stable);
        if (ids != null && ids.size() == idColids.size())
        {
            for (int i = 0; i < ids.size(); i++)
            {
                if (!ids.get(i).startsWith(DBLDSEntry.NEWID))
                {
                    putColumns(IMBaseFieldManager.staticGetDbName(idColids.get(i)), ids.get(i));
                }
            }
            m_rowID = new Vector<String>(ids);
        }
        for (Map.Entry<String, List<DBLDSRecord>> e : m_children.entrySet())
        {
            for (DBLDSRecord child : e.getValue())
            {
                for (String[] link : ds.getLinks(e.getKey()))
                {
                    child.m_values.put(IMBaseFieldManager.staticGetDbName(link[1]), getValue(link[0]));
                }
                child.m_bChanged = true;
            }
        }
    }

    /**
     * @return the records of a joined table, deleted ones left out
     */
    List<DBLDSRecord> getChildren(String table)
    {
        List<DBLDSRecord> visible = new ArrayList<DBLDSRecord>();
        for (DBLDSRecord r : m_entry.getDataSource().loadChildren(this, table))
        {
            if (!r.m_bDeleted)
            {
                visible.add(r);
            }
        }
        return visible;
    }

    public String toString()
    {
        return "DBLDSRecord(" + m_stable + ", " + m_rowID + (m_bNew ? ", new" : "") + (m_bDeleted ? ", deleted" : "") + ")";
    }
}
