package mellevex.tables;

import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Joins what a list page shows: the page it is on, the field manager, the table parameters, the
 * table properties, the result, the action columns (cells with their headers, left of the field
 * columns) and the top cells (above the table).
 */
public class TableDescriptor
{
    protected String m_page;
    protected boolean m_isSortable;
    protected boolean m_isFilterable;
    protected boolean m_isPaged;
    protected boolean m_isForm;
    protected int m_sortDepth = 3;

    protected FieldManager m_fieldManager;
    protected TableParams m_tableParams;
    protected TableProperties m_tableProperties;
    protected Result m_result;

    protected List<Cell> m_cells = new ArrayList<Cell>();
    protected List<Header> m_headers = new ArrayList<Header>();
    protected List<TopCell> m_topCells = new ArrayList<TopCell>();

    public TableDescriptor()
    {
        this(null);
    }

    /** @param page the page the table is on (links point to it; it may carry parameters of its own), or null */
    public TableDescriptor(String page)
    {
        this(page, true, true, true, true);
    }

    /**
     * @param page the page the table is on (links point to it), or null
     * @param isSortable the headers link to the sorts
     * @param isFilterable a row of filter inputs is shown under the headers
     * @param isPaged the rows are shown page by page with links to the other pages
     * @param isForm the table is in a form (select-all links work)
     */
    public TableDescriptor(String page, boolean isSortable, boolean isFilterable, boolean isPaged, boolean isForm)
    {
        m_page = page;
        m_isSortable = isSortable;
        m_isFilterable = isFilterable;
        m_isPaged = isPaged;
        m_isForm = isForm;
        m_tableProperties = new TableProperties();
    }

    public String getPage()
    {
        return m_page;
    }

    public boolean isSortable()
    {
        return m_isSortable;
    }

    public boolean isFilterable()
    {
        return m_isFilterable;
    }

    public boolean isPaged()
    {
        return m_isPaged;
    }

    public boolean isForm()
    {
        return m_isForm;
    }

    public FieldManager getFieldManager()
    {
        return m_fieldManager;
    }

    public void setFieldManager(FieldManager fieldManager)
    {
        m_fieldManager = fieldManager;
    }

    public TableParams getTableParams()
    {
        return m_tableParams;
    }

    /** Parameters without fields of their own get the default fields of the page's layout. */
    public void setTableParams(TableParams tableParams)
    {
        m_tableParams = tableParams;
        LayoutDescriptor ld = m_page == null ? null : LayoutDescriptor.getLD4Page(m_page.replaceFirst("\\?.*", ""));
        if (tableParams != null && tableParams.getFields() == null && ld != null)
            tableParams.setDefaultFields(DBLayoutFactory.getDefaultFields(ld.m_slayoutType));
    }

    public TableProperties getTableProperties()
    {
        return m_tableProperties;
    }

    public void setTableProperties(TableProperties tableProperties)
    {
        m_tableProperties = tableProperties;
    }

    public Result getResult()
    {
        return m_result;
    }

    public void setResult(Result result)
    {
        m_result = result;
    }

    /** @return the most sort entries kept when a header is clicked */
    public int getSortDepth()
    {
        return m_sortDepth;
    }

    public void setSortDepth(int sortDepth)
    {
        m_sortDepth = sortDepth;
    }

    /** @return the fields of the table parameters, or null */
    public String[] getFields()
    {
        return m_tableParams == null ? null : m_tableParams.getFields();
    }

    /** @return the filters of the table parameters (empty without parameters) */
    public Properties getFilters()
    {
        return m_tableParams == null ? new Properties() : m_tableParams.getFilters();
    }

    /**
     * Adds an action column (or group of columns) left of the field columns.
     * @param header its header, or null for an empty one
     */
    public void addCell(Cell cell, Header header)
    {
        cell.setTableDescriptor(this);
        if (header == null)
            header = new Header();
        header.setTableDescriptor(this);
        header.setColspan(cell.getColspan());
        m_cells.add(cell);
        m_headers.add(header);
    }

    public List<Cell> getCells()
    {
        return m_cells;
    }

    public List<Header> getHeaders()
    {
        return m_headers;
    }

    public void addTopCell(TopCell topCell)
    {
        m_topCells.add(topCell);
    }

    public List<TopCell> getTopCells()
    {
        return m_topCells;
    }
}
