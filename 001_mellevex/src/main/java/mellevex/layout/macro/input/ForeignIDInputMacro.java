package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Input of a foreign ID (e.g. the procedure 0HID of an order): a drop-down of the IDs found in
 * the base data source (by default the table whose records the ID identifies), each shown by its
 * "display" colids.
 * <p>Properties: "content" (required) the field holding the ID; "display" the colids shown for
 * an ID, separated by ';' (default: the ID); "foreigntable" the table listed; "where" an SQL
 * condition the listed rows must meet; "refresh" ("true": the form is refreshed on a change).
 */
public class ForeignIDInputMacro extends InputMacro
{
    public static final String CONTENT = "content";
    public static final String DISPLAY = "display";
    public static final String FOREIGNTABLE = "foreigntable";
    public static final String WHERE = "where";

    protected FieldPointer m_field;
    /** DB column of the ID in the listed tables. */
    protected String m_sDispIDDbName;
    protected String[] m_displayColids;
    /** Operation posted when the choice changes; null for none. */
    protected String m_sRefreshOperation = null;

    public ForeignIDInputMacro(LayoutPart parent)
    {
        super(parent);
    }

    public void checkProperties() throws IMException
    {
        String suffix = getID() == null ? "" : " " + getID();
        String content = getProperty(CONTENT);
        if (content == null)
        {
            throw new IMException("Required property \"" + CONTENT + "\" missing in " + getClass().getName() + suffix + "!");
        }
        m_field = new FieldPointer(this, content);
        m_sDispIDDbName = IMBaseFieldManager.staticGetDbName(m_field.m_sfieldID);
        if (m_sDispIDDbName == null || m_sDispIDDbName.length() == 0)
        {
            throw new IMException("DBNAME for colid \"" + m_field.m_sfieldID + "\" could not be found in " + getClass().getName() + suffix + "!");
        }
        m_displayColids = getProperty(DISPLAY, m_field.m_sfieldID).split(";");
    }

    public void init() throws IMException
    {
    }

    /**
     * @return the data source whose records are listed: the "foreigntable", else the main table
     *         of the DB layout identified by the ID, else the field's own table
     */
    protected DBLayoutDataSource createBaseDataSource(IMSession session)
    {
        String table = getProperty(FOREIGNTABLE);
        for (String type : LayoutDescriptor.getKnownLayoutTypes())
        {
            if (table != null)
            {
                break;
            }
            DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(null, type);
            if (ds != null && DBLayoutFactory.getFieldIDs(ds.getIDField()).equals(java.util.Arrays.asList(m_field.m_sfieldID)))
            {
                table = ds.getMainTable();
            }
        }
        if (table == null)
        {
            table = m_field.m_source.m_stable;
        }
        return new DBLayoutDataSource(session, null, table, m_field.m_sfieldID, null);
    }

    /**
     * @param option an SQL condition replacing the default limits, null for these
     * @param ds     the data source of the record edited
     * @return the condition the listed rows must meet, starting with " AND", or ""
     */
    protected String getWhereClauseAnd(String option, DBLayoutDataSource ds)
    {
        if (option != null)
        {
            return " AND (" + option + ")" + getMiscWhereClause();
        }
        return getMiscWhereClause();
    }

    /**
     * @return " AND (where)" for the "where" property, else ""
     */
    protected String getMiscWhereClause()
    {
        String where = getProperty(WHERE);
        return (where == null || where.trim().length() == 0) ? "" : " AND (" + where + ")";
    }

    protected String getValue(String table, String colid, LayoutDataSource ds)
    {
        return ds.getValue(new FieldPointer(table, colid));
    }

    protected String getValue(LayoutDataSource ds)
    {
        return ds.getValue(m_field);
    }

    /**
     * @return the IDs (element 0) and their display texts (element 1) to choose from
     */
    protected List<String[]> getChoices(DBLayoutDataSource ds)
    {
        List<String[]> choices = new ArrayList<String[]>();
        DBLayoutDataSource base = createBaseDataSource(ds.getSession());
        StringBuffer display = new StringBuffer();
        for (String colid : m_displayColids)
        {
            display.append(", " + IMBaseFieldManager.staticGetDbName(colid));
        }
        String sql = "select distinct " + m_sDispIDDbName + display + " from "
            + DBLDSWrapperSqlResult.createNaturalFromClause(new Vector<String>(base.getAllTables()), base)
            + " where 1=1" + getWhereClauseAnd(null, ds) + " order by " + display.substring(2);
        Statement s = null;
        try
        {
            s = IMEnv.getDB().createStatement();
            ResultSet rs = s.executeQuery(sql);
            int cols = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
                String text = "";
                for (int i = 2; i <= cols; i++)
                {
                    String v = rs.getString(i);
                    text += (i > 2 ? " " : "") + (v == null ? "" : v);
                }
                choices.add(new String[]{rs.getString(1), text});
            }
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("ForeignIDInputMacro", sql + ": " + Helper.throwable2String(e));
        }
        finally
        {
            Helper.closeStatement(s);
        }
        return choices;
    }

    /**
     * @return the display text of the ID value among the choices, the value itself if not found
     */
    protected String getDisplayText(String value, List<String[]> choices)
    {
        for (String[] c : choices)
        {
            if (c[0] != null && c[0].equals(value))
            {
                return c[1];
            }
        }
        return value == null ? "" : value;
    }

    protected String getOnChange()
    {
        if (m_sRefreshOperation != null)
        {
            return " onChange=\"doSubmit(self.document.saveForm,'" + m_sRefreshOperation + "');\"";
        }
        if ("true".equals(getProperty("refresh")))
        {
            return " onChange=\"refresh(self.document.saveForm, this);\"";
        }
        return "";
    }

    public String getHtml(String indent, String mode, LayoutDataSource ds1, String renderStuff)
    {
        if (!(ds1 instanceof DBLayoutDataSource))
        {
            throw new RuntimeException(getClass().getName() + " should be used with a DBLayoutDataSource.");
        }
        DBLayoutDataSource ds = (DBLayoutDataSource) ds1;
        String value = getValue(ds);
        List<String[]> choices = getChoices(ds);
        if (!mode.equals("editonly") || !ds.isEditable(m_field))
        {
            return Helper.htmlEncode(getDisplayText(value, choices));
        }
        String id = ds.getFormInputName(m_field);
        StringBuffer out = new StringBuffer();
        out.append(indent + "<select name=\"qe_" + id + "\" id=\"" + id + "sel\"" + getOnChange() + ">\n");
        boolean found = value == null || value.length() == 0;
        out.append(indent + "  <option value=\"\"" + (found ? " selected" : "") + ">---</option>\n");
        for (String[] c : choices)
        {
            boolean sel = c[0] != null && c[0].equals(value);
            found |= sel;
            out.append(indent + "  <option value=\"" + Helper.htmlEncode(c[0]) + "\"" + (sel ? " selected" : "") + ">"
                + Helper.htmlEncode(c[1]) + "</option>\n");
        }
        if (!found)
        {
            out.append(indent + "  <option value=\"" + Helper.htmlEncode(value) + "\" selected>" + Helper.htmlEncode(value) + "</option>\n");
        }
        out.append(indent + "</select>\n");
        return out.toString();
    }

    protected String getFieldName()
    {
        return getFieldUIName(m_field.m_sfieldID);
    }

    public FieldPointer getFieldPointer()
    {
        return new FieldPointer(m_field);
    }

    public String getFocusID(DBLayoutDataSource ds)
    {
        return ds.isEditable(m_field) ? ds.getFormInputName(m_field) + "sel" : null;
    }
}
