package mellevex.layout.datasource;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * The data of one record of a DBLayoutDataSource's main table and of the records joined to it, as
 * read from the database and edited since (new, changed and deleted records). It may be kept (e.g.
 * in the session) and handed to another data source of the same layout with setEntry.
 */
public class DBLDSEntry implements Serializable
{
    private static final long serialVersionUID = 1L;
    /** Start of the row ID parts of new records whose ID fields are not set. */
    static final String NEWID = "*";

    private transient DBLayoutDataSource m_ds;
    private DBLDSRecord m_root;
    private int m_newCount = 0;

    DBLDSEntry(DBLayoutDataSource ds)
    {
        m_ds = ds;
    }

    DBLayoutDataSource getDataSource()
    {
        return m_ds;
    }

    void setDataSource(DBLayoutDataSource ds)
    {
        m_ds = ds;
    }

    void setRootRecord(DBLDSRecord root)
    {
        m_root = root;
    }

    /**
     * @return the record of the main table, null if there is none
     */
    public DBLDSRecord getRootRecord()
    {
        return m_root;
    }

    /**
     * @return the record of the table with these row IDs (deleted ones included), null if there
     *         is none
     */
    public DBLDSRecord getRecord(String table, List<String> rowIDs)
    {
        return m_root == null ? null : find(m_root, table, rowIDs);
    }

    private DBLDSRecord find(DBLDSRecord rec, String table, List<String> rowIDs)
    {
        if (rec.m_stable.equals(table) && rec.m_rowID != null && rec.m_rowID.equals(rowIDs))
        {
            return rec;
        }
        for (String joined : m_ds.getJoinedTableNames(rec.m_stable))
        {
            for (DBLDSRecord child : m_ds.loadChildren(rec, joined))
            {
                DBLDSRecord found = find(child, table, rowIDs);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Adds a new record of a table joined to the parent's table; the fields linking it to the
     * parent get the parent's values.
     */
    public DBLDSRecord addRecord(String table, DBLDSRecord parent)
    {
        DBLDSRecord rec = new DBLDSRecord(this, table, parent);
        rec.m_bNew = true;
        rec.m_bChanged = true;
        for (String[] link : m_ds.getLinks(table))
        {
            rec.setValue(link[1], parent.getValue(link[0]));
        }
        rec.m_rowID = makeRowID(rec);
        m_ds.loadChildren(parent, table).add(rec);
        return rec;
    }

    /**
     * Creates the record of the main table of a new entry.
     */
    DBLDSRecord addRootRecord(String table)
    {
        m_root = new DBLDSRecord(this, table, null);
        m_root.m_bNew = true;
        m_root.m_rowID = makeRowID(m_root);
        return m_root;
    }

    /**
     * @return the values of the record's ID fields, a "*&lt;n&gt;" for each that is empty
     */
    List<String> makeRowID(DBLDSRecord rec)
    {
        List<String> ids = new Vector<String>();
        for (String colid : m_ds.getIDColids(rec.m_stable))
        {
            String v = rec.getValue(colid);
            ids.add(v == null || v.length() == 0 ? NEWID + (++m_newCount) : v);
        }
        if (ids.size() == 0)
        {
            ids.add(NEWID + (++m_newCount));
        }
        return ids;
    }
}
