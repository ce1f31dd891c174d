package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A part of a layout: a block holding HTML text, macros and further parts. A block whose "type"
 * property names a source (e.g. "addendum", "external" or a table of a DB layout) is rendered once
 * per record of that source. Macros are parts too, and override the rendering.
 *
 * @see LayoutRoot
 */
public class LayoutPart
{
    /** Property naming the source a block repeats over (and the "type" isInType asks for). */
    public static final String TYPE = "type";
    public static final String ID = "id";
    /** Render-stuff key given to the parts of a record not yet stored. */
    public static final String ISNEW = "isNew";

    protected Properties properties = new Properties();
    protected LayoutPart m_parent;
    /** In document order: String (HTML) or LayoutPart. */
    private final List<Object> m_content = new ArrayList<Object>();

    public LayoutPart(LayoutPart parent)
    {
        m_parent = parent;
    }

    /**
     * The layout type without its ".suffix", e.g. "schLog" for "schLog.Archive".
     */
    public static String getShortLayoutType(String layoutType)
    {
        if (layoutType == null)
        {
            return null;
        }
        int where = layoutType.indexOf('.');
        return where < 0 ? layoutType : layoutType.substring(0, where);
    }

    //////////////////////////////////////////////////////////////////////// tree

    public LayoutPart getParent()
    {
        return m_parent;
    }

    public LayoutRoot getRoot()
    {
        LayoutPart part = this;
        while (part.m_parent != null)
        {
            part = part.m_parent;
        }
        return part instanceof LayoutRoot ? (LayoutRoot) part : null;
    }

    public void addContent(String html)
    {
        m_content.add(html);
    }

    public void addContent(LayoutPart part)
    {
        m_content.add(part);
    }

    /** The parts directly contained, in document order. */
    public List<LayoutPart> getChildren()
    {
        List<LayoutPart> children = new ArrayList<LayoutPart>();
        for (Object o : m_content)
        {
            if (o instanceof LayoutPart)
            {
                children.add((LayoutPart) o);
            }
        }
        return children;
    }

    /**
     * @return the part with this id in this part's subtree (itself included), null if there is
     *         none or id is null
     */
    public LayoutPart getDescendant(String id)
    {
        return getDescendant(id, null);
    }

    /**
     * @param exclude a part not to return
     */
    public LayoutPart getDescendant(String id, LayoutPart exclude)
    {
        if (id == null)
        {
            return null;
        }
        if (this != exclude && id.equals(getID()))
        {
            return this;
        }
        for (LayoutPart child : getChildren())
        {
            LayoutPart found = child.getDescendant(id, exclude);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * @return true if this part comes before other in the document (an enclosing part comes
     *         before the parts it holds); false if either is not in the same layout
     */
    public boolean preceeds(LayoutPart other)
    {
        List<LayoutPart> order = new ArrayList<LayoutPart>();
        LayoutPart root = this;
        while (root.m_parent != null)
        {
            root = root.m_parent;
        }
        root.collect(order);
        int mine = order.indexOf(this);
        int theirs = order.indexOf(other);
        return mine > -1 && theirs > -1 && mine < theirs;
    }

    private void collect(List<LayoutPart> order)
    {
        order.add(this);
        for (LayoutPart child : getChildren())
        {
            child.collect(order);
        }
    }

    //////////////////////////////////////////////////////////////////////// properties

    public String getID()
    {
        return properties.getProperty(ID);
    }

    public void setID(String id)
    {
        setProperty(ID, id);
    }

    public String getProperty(String key)
    {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String def)
    {
        return properties.getProperty(key, def);
    }

    /** A null value removes the property. */
    public void setProperty(String key, String value)
    {
        if (value == null)
        {
            properties.remove(key);
        }
        else
        {
            properties.setProperty(key, value);
        }
    }

    /**
     * @return true if this block or an enclosing one has the given type; macros have no type
     */
    public boolean isInType(String type)
    {
        for (LayoutPart part = this; part != null; part = part.m_parent)
        {
            String t = part instanceof Macro ? null : part.getProperty(TYPE);
            if (t != null && (t.equals(type) || t.endsWith(SourcePointer.DSNSEPARATOR + type)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the source of the nearest enclosing block (this one included) that has a type, null
     *         if there is none
     */
    public SourcePointer getRepeatingType()
    {
        for (LayoutPart part = this; part != null; part = part.m_parent)
        {
            String t = part instanceof Macro ? null : part.getProperty(TYPE);
            if (t != null)
            {
                try
                {
                    return new SourcePointer(part, t);
                }
                catch (IMException e)
                {
                    throw new RuntimeException(e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * @return the UI name of the colid: the "uiname" property if set, else the field manager's
     */
    public String getFieldUIName(String colid)
    {
        String name = getProperty("uiname");
        if (name == null)
        {
            name = IMBaseFieldManager.staticGetUiName(colid);
        }
        return (name == null || name.length() == 0) ? colid : name;
    }

    /**
     * @return the CSS class the output of this part is shown in, "" for none
     */
    public String getStyleClass(String mode)
    {
        return getProperty("class", "");
    }

    /**
     * Render stuff is a list of "key:value" (or bare "key") words, e.g. "isNew".
     */
    public Properties getRenderStuff(String renderStuff)
    {
        Properties p = new Properties();
        if (renderStuff == null)
        {
            return p;
        }
        StringTokenizer st = new StringTokenizer(renderStuff);
        while (st.hasMoreTokens())
        {
            String word = st.nextToken();
            int where = word.indexOf(':');
            if (where < 0)
            {
                p.setProperty(word, "");
            }
            else
            {
                p.setProperty(word.substring(0, where), word.substring(where + 1));
            }
        }
        return p;
    }

    public String indent(String indent)
    {
        return indent + "  ";
    }

    public String unIndent(String indent)
    {
        return indent.length() < 2 ? "" : indent.substring(2);
    }

    //////////////////////////////////////////////////////////////////////// checks

    /**
     * Checks the part after the whole layout has been read; by default checkProperties, then init.
     */
    public void check() throws IMException
    {
        checkProperties();
        init();
    }

    /**
     * A block's type must name a valid source.
     */
    public void checkProperties() throws IMException
    {
        String t = getProperty(TYPE);
        if (t != null)
        {
            new SourcePointer(this, t);
        }
    }

    public void init() throws IMException
    {
    }

    /**
     * @return the aggregates used by the parts of this part
     */
    public Set<StrictFieldPointer> getContainedAggregates()
    {
        Set<StrictFieldPointer> aggregates = new HashSet<StrictFieldPointer>();
        for (LayoutPart child : getChildren())
        {
            aggregates.addAll(child.getContainedAggregates());
        }
        return aggregates;
    }

    //////////////////////////////////////////////////////////////////////// rendering

    /**
     * @param indent      indent of the lines written
     * @param mode        "editonly", "viewonly" or "batch approving"
     * @param ds          the data shown
     * @param renderStuff see getRenderStuff
     * @return the HTML of this part: once per record of its type's source if it has a type
     */
    public String getHtml(String indent, String mode, LayoutDataSource ds, String renderStuff)
    {
        String t = getProperty(TYPE);
        if (t == null)
        {
            return getContentHtml(indent, mode, ds, renderStuff);
        }
        SourcePointer sp = getRepeatingType();
        int count = ds.getRepeatCount(sp);
        if (count < 0)
        {
            return getContentHtml(indent, mode, ds, renderStuff);
        }
        StringBuffer html = new StringBuffer();
        for (int i = 0; i < count; i++)
        {
            ds.setRepeatPointer(sp, i);
            String stuff = renderStuff;
            if (isNewRecord(ds, sp))
            {
                stuff = (stuff == null ? "" : stuff + " ") + ISNEW;
            }
            html.append(getContentHtml(indent, mode, ds, stuff));
        }
        return html.toString();
    }

    private static boolean isNewRecord(LayoutDataSource ds, SourcePointer sp)
    {
        if (!(ds instanceof DBLayoutDataSource))
        {
            return false;
        }
        DBLDSRecord rec = ((DBLayoutDataSource) ds).getCurrentRecord(sp.m_stable);
        return rec != null && rec.m_bNew;
    }

    /**
     * The HTML text and the parts of this part, each macro's output inside a span of its style
     * class.
     */
    protected String getContentHtml(String indent, String mode, LayoutDataSource ds, String renderStuff)
    {
        StringBuffer html = new StringBuffer();
        for (Object o : m_content)
        {
            if (o instanceof String)
            {
                html.append((String) o);
                continue;
            }
            LayoutPart part = (LayoutPart) o;
            String out = part.getHtml(indent, mode, ds, renderStuff);
            String styleClass = part instanceof Macro ? part.getStyleClass(mode) : "";
            if (styleClass != null && styleClass.length() > 0)
            {
                html.append("<span class=\"" + Helper.htmlEncode(styleClass) + "\">" + (out == null ? "" : out) + "</span>");
            }
            else if (out != null)
            {
                html.append(out);
            }
        }
        return html.toString();
    }

    public String toString()
    {
        String id = getID();
        return getClass().getSimpleName() + (id == null ? "" : "(" + id + ")");
    }
}
