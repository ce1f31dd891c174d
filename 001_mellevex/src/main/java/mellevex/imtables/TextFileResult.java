package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Rows kept in a text file, $TMP/txt.&lt;id&gt;.content: one line per row, the values URL-encoded
 * and separated by single spaces, in the order of the "Fields" of the meta file
 * $TMP/txt.&lt;id&gt;.meta (TextFileMeta: Fields, Sorts, qf_&lt;colid&gt; filters and the
 * subclass's own keys). Subclasses make the file (createTextFile); objectInit, called last by
 * their constructors, reuses a file of the same id that checkTextFile accepts, else makes it, then
 * filters and sorts its rows when the meta file says they are not yet (a file filtered by a filter no
 * longer in force is made anew). The id is that of the table
 * parameters (cResultID, so that the next pages reuse the file) or a new one.
 */
public abstract class TextFileResult extends Result
{
    protected String[][] m_content;
    protected TextFileMeta m_metaData;
    protected String m_resultID;
    /** The fields of the rows (those of the file once read). */
    protected String[] m_fields;
    protected Properties m_filters;
    protected int m_firstRow;
    protected int m_endRow;
    protected int m_currentRow;
    /** Remove the files on close. */
    protected boolean m_cleanupOnClose = true;

    public TextFileResult(TableDescriptor td)
    {
        super(td.getFieldManager(), td.getTableParams(), null);
        m_descriptor = td;
    }

    public TextFileResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields)
    {
        super(fieldManager, tableParams, requiredFields);
    }

    /** Makes the content (file or m_content) and the meta data; @return false on failure */
    protected abstract boolean createTextFile();

    /** Reads or makes the rows; subclass constructors call it last. */
    protected void objectInit()
    {
        if (m_resultID == null)
        {
            m_resultID = m_tableParams.getResultID();
            if (m_resultID == null)
                m_resultID = System.currentTimeMillis() + "." + Helper.getCounter();
        }
        m_fields = getFields(m_tableParams.getFields());
        m_filters = m_tableParams.getFilters();
        m_metaData = new TextFileMeta(m_resultID);
        boolean ok;
        if (checkTextFile())
        {
            DEBUG("TextFileResult::objectInit() reuses " + getContentFileName());
            readContent();
            ok = (m_content != null);
        }
        else
        {
            m_metaData = new TextFileMeta(m_resultID);
            ok = createTextFile();
            if (ok)
            {
                if (m_content == null)
                {
                    // the subclass wrote the content file itself
                    writeContentMeta();
                }
                readContent();
                ok = (m_content != null);
            }
        }
        if (!ok)
        {
            m_content = null;
            return;
        }
        boolean changed = false;
        if (!isFilteredCorrectly())
        {
            filterContent();
            m_metaData.setFilters(m_filters);
            changed = true;
        }
        if (!isSortedCorrectly())
        {
            sortContent();
            changed = true;
        }
        if (changed)
            writeContent();
    }

    protected String getContentFileName()
    {
        return IMEnvBase.getEnv("TMP") + "/txt." + m_resultID + ".content";
    }

    protected String getMetaFileName()
    {
        return IMEnvBase.getEnv("TMP") + "/txt." + m_resultID + ".meta";
    }

    public String getResultID()
    {
        return m_resultID;
    }

    public void setCleanupOnClose(boolean cleanupOnClose)
    {
        m_cleanupOnClose = cleanupOnClose;
    }

    /**
     * @return true if a content and meta file of this id exist holding all fields needed (the
     *         meta data is loaded into m_metaData for the subclasses' further checks)
     */
    protected boolean checkTextFile()
    {
        if (m_resultID == null || m_tableParams.getResultID() == null)
            return false;
        if (!new File(getContentFileName()).exists() || !new File(getMetaFileName()).exists())
            return false;
        m_metaData = new TextFileMeta(m_resultID);
        m_metaData.load();
        if (m_metaData.getFields() == null)
            return false;
        List<String> have = Arrays.asList(m_metaData.getFields());
        for (String f : m_fields)
            if (!have.contains(f))
                return false;
        // rows filtered out by a filter no longer in force are gone from the file
        Properties done = nonEmpty(m_metaData.getFilters());
        for (Enumeration<?> e = done.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            if (!done.getProperty(key).equals(m_filters.getProperty(key)))
                return false;
        }
        return true;
    }

    /** @return true if the rows were filtered by the filters in force */
    protected boolean isFilteredCorrectly()
    {
        return sameFilters(m_metaData.getFilters(), m_filters);
    }

    /** @return true if the rows are sorted by the sort in force */
    protected boolean isSortedCorrectly()
    {
        String[] sort = m_tableParams.getSort();
        String[] done = m_metaData.getSorts();
        if (sort == null || sort.length == 0)
            return true;
        return done != null && Arrays.equals(sort, done);
    }

    private static boolean sameFilters(Properties a, Properties b)
    {
        Properties x = nonEmpty(a);
        Properties y = nonEmpty(b);
        return x.equals(y);
    }

    private static Properties nonEmpty(Properties p)
    {
        Properties r = new Properties();
        if (p != null)
            for (Enumeration<?> e = p.propertyNames(); e.hasMoreElements();)
            {
                String k = (String) e.nextElement();
                if (p.getProperty(k) != null && p.getProperty(k).length() > 0)
                    r.setProperty(k, p.getProperty(k));
            }
        return r;
    }

    /** Reads the meta and the content file into m_metaData, m_fields and m_content. */
    protected void readContent()
    {
        m_metaData = new TextFileMeta(m_resultID);
        m_metaData.load();
        if (m_metaData.getFields() != null)
            m_fields = m_metaData.getFields();
        String text = Helper.readTextFile(getContentFileName());
        if (text == null)
        {
            m_content = null;
            return;
        }
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : text.split("\n"))
        {
            if (line.length() == 0)
                continue;
            String[] parts = line.split(" ", -1);
            String[] row = new String[m_fields.length];
            for (int i = 0; i < row.length && i < parts.length; i++)
                row[i] = Helper.URLDecode(parts[i]);
            rows.add(row);
        }
        m_content = rows.toArray(new String[0][]);
    }

    /** Writes m_content and the meta data. */
    protected void writeContent()
    {
        StringBuffer sb = new StringBuffer();
        for (int r = 0; m_content != null && r < m_content.length; r++)
        {
            for (int i = 0; i < m_content[r].length; i++)
                sb.append(i == 0 ? "" : " ").append(m_content[r][i] == null ? "" : Helper.URLEncode(m_content[r][i]));
            sb.append('\n');
        }
        Helper.writeTextFile(getContentFileName(), sb.toString());
        writeContentMeta();
    }

    protected void writeContentMeta()
    {
        m_metaData.save();
    }

    /** Keeps the rows whose values pass the filters in force. */
    protected void filterContent()
    {
        if (m_content == null || m_filters == null || m_filters.isEmpty() || !(m_fieldManager instanceof IMBaseFieldManager))
            return;
        IMBaseFieldManager fm = (IMBaseFieldManager) m_fieldManager;
        List<String[]> rows = new ArrayList<String[]>();
        for (String[] row : m_content)
        {
            boolean ok = true;
            for (int i = 0; ok && i < m_fields.length; i++)
                ok = checkValue(fm, m_fields[i], i < row.length ? row[i] : null);
            if (ok)
                rows.add(row);
        }
        m_content = rows.toArray(new String[0][]);
    }

    /** @return true if the value of the field passes its filter (or there is none) */
    protected boolean checkValue(IMBaseFieldManager fm, String field, String value)
    {
        String filter = m_filters == null ? null : m_filters.getProperty(field);
        if (filter == null || filter.length() == 0 || !fm.isFilterable(field))
            return true;
        return IMType.getTypeFor(field, fm.getVR(field)).isMatching(filter, value, false);
    }

    /** Sorts the rows by the sort in force. */
    protected void sortContent()
    {
        String[] sort = m_tableParams.getSort();
        if (m_content != null && sort != null && m_fieldManager instanceof IMBaseFieldManager)
            Arrays.sort(m_content, new IMArrayComparator(sort, (IMBaseFieldManager) m_fieldManager, m_fields));
        m_metaData.setSorts(sort);
    }

    /** Positions before the first row of the page. */
    protected boolean generateResult()
    {
        if (m_content == null)
            return false;
        m_numOfResult = m_content.length;
        int pageSize = m_tableParams.getPageSize();
        if (pageSize > 0)
        {
            m_firstRow = Math.min((m_tableParams.getPage() - 1) * pageSize, m_content.length);
            m_endRow = Math.min(m_firstRow + pageSize, m_content.length);
        }
        else
        {
            m_firstRow = 0;
            m_endRow = m_content.length;
        }
        m_currentRow = m_firstRow - 1;
        return true;
    }

    protected boolean nextRow()
    {
        if (m_content == null || m_currentRow + 1 >= m_endRow)
            return false;
        m_currentRow++;
        return true;
    }

    protected String getFieldValue(String fieldName, String defaultValue)
    {
        if (m_content == null || m_currentRow < 0 || m_currentRow >= m_content.length || m_fields == null)
            return defaultValue;
        for (int i = 0; i < m_fields.length; i++)
        {
            if (m_fields[i].equals(fieldName))
            {
                String v = i < m_content[m_currentRow].length ? m_content[m_currentRow][i] : null;
                return (v == null || v.length() == 0) ? defaultValue : v;
            }
        }
        return defaultValue;
    }

    protected String[] getFieldValues(String fieldName)
    {
        String v = getFieldValue(fieldName, null);
        return v == null ? null : new String[]{v};
    }

    public int countAll()
    {
        return m_content == null ? 0 : m_content.length;
    }

    public void close()
    {
        if (m_cleanupOnClose && m_resultID != null)
        {
            new File(getContentFileName()).delete();
            new File(getMetaFileName()).delete();
        }
    }
}
