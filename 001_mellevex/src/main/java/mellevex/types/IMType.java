package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.types.number.IMTypeNumber;
import mellevex.types.string.IMTypePN;
import mellevex.types.string.IMTypeString;
import mellevex.types.string.IMTypelO;
import mellevex.util.Helper;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the field types. Each column has a value representation (VR); the type
 * <code>mellevex.types.&lt;date|enumeration|flag|number|string&gt;.IMType&lt;VR&gt;</code> displays
 * its values, builds its form inputs, reads them back from the request, canonizes them and builds
 * the SQL filter and update clauses, the DICOM query line and the DICOM modify line.
 * <p>
 * Form names: <code>qe_&lt;name&gt;</code> holds an edited value, <code>qi_&lt;name&gt;_&lt;part&gt;</code>
 * the parts of a value entered in several inputs, <code>qo_&lt;name&gt;</code> the old value,
 * <code>qf_&lt;name&gt;</code> a filter. The filter syntax is IMFilterString's; this base compares
 * whole values (enumerations, flags...), IMTypeString searches inside them.
 */
public abstract class IMType
{
    /** Types whose values may hold several values separated by '\' (as getClass().toString()). */
    public static final Set<String> STRING_ARRAY_TYPES = new HashSet<String>(Arrays.asList(new String[] {
        IMTypeString.class.toString(), IMTypePN.class.toString(), IMTypelO.class.toString() }));

    private static final String[] PACKAGES = { "date", "enumeration", "flag", "number", "string" };
    private static final Set<String> DICOM_VRS = new HashSet<String>(Arrays.asList(new String[] {
        "AE", "AS", "AT", "CS", "DA", "DS", "DT", "FD", "FL", "IS", "LO", "LT", "OB", "OD", "OF", "OL",
        "OW", "PN", "SH", "SL", "SQ", "SS", "ST", "TM", "UC", "UI", "UL", "UN", "UR", "US", "UT" }));
    private static final Set<String> NUMBER_VRS = new HashSet<String>(Arrays.asList(new String[] {
        "DS", "FD", "FL", "IS", "SL", "SS", "US" }));
    /** The types that the VRs of calculated fields (CalculatedFieldDescriptor) stand for. */
    private static final Map<String, String> CALCULATED_VRS = Map.of(
        "xn", "Number", "xs", "String", "xd", "DA_TM", "xi", "DateTimeInterval");

    /** Type instances (stateless once made) by VR, and by "#colid" for column types (or FALSE). */
    private static final Map<String, Object> TYPES = new ConcurrentHashMap<String, Object>();

    /** The VR this type was looked up with. */
    protected String m_vr = "";

    //----------------------------------------------------------------------
    // Type lookup

    /**
     * The type of a VR: the class IMType&lt;vr&gt; of one of the type packages; other numeric DICOM
     * VRs give the number type, those of calculated fields the type they stand for, an empty or
     * unknown VR the plain string type.
     */
    public static IMType getTypeFor(String vr)
    {
        String key = vr == null ? "" : vr.trim();
        IMType type = (IMType) TYPES.get(key);
        if (type == null)
        {
            type = create(CALCULATED_VRS.getOrDefault(key, key));
            if (type == null)
                type = NUMBER_VRS.contains(key) ? new IMTypeNumber() : new IMTypeString();
            type.m_vr = key;
            TYPES.put(key, type);
        }
        return type;
    }

    /**
     * The type of a column: a type class named after the column id (IMTypeCHGD, IMTypeRSRC ...)
     * if there is one, else the type of its VR.
     */
    public static IMType getTypeFor(String colid, String vr)
    {
        if (colid != null && colid.length() > 0)
        {
            Object type = TYPES.get("#" + colid);
            if (type == null)
            {
                type = create(colid);
                if (type == null)
                    type = Boolean.FALSE;
                else
                    ((IMType) type).m_vr = vr == null ? "" : vr.trim();
                TYPES.put("#" + colid, type);
            }
            if (type instanceof IMType)
                return (IMType) type;
        }
        return getTypeFor(vr);
    }

    /**
     * The type of a column, its VR taken from the default field manager.
     */
    public static IMType getTypeForColid(String colid)
    {
        String vr = null;
        try
        {
            vr = IMBaseFieldManager.DEFAULTFIELDMANAGER.getVR(colid);
        }
        catch (Throwable t)
        {
            Helper.DEBUG("IMType.getTypeForColid", "no VR for " + colid + ": " + Helper.throwable2String(t));
        }
        return getTypeFor(colid, vr);
    }

    private static IMType create(String name)
    {
        if (name == null || !name.matches("[A-Za-z0-9_]+"))
            return null;
        for (String pkg : PACKAGES)
        {
            try
            {
                Class<?> c = Class.forName("mellevex.types." + pkg + ".IMType" + name);
                if (!IMType.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers()))
                    return null;
                return (IMType) c.getDeclaredConstructor().newInstance();
            }
            catch (ClassNotFoundException e)
            {
            }
            catch (Throwable t)
            {
                Helper.ERRORLOG("IMType.getTypeFor", "cannot create type " + name + ": " + Helper.throwable2String(t));
                return null;
            }
        }
        return null;
    }

    /**
     * Folder of the saved filters (lists) of a list type for a user, "#group" or "@system":
     * $USERS_DATA/&lt;owner&gt;/filters, or filters.&lt;listType&gt; for list types other than 0.
     */
    public static String getFilterDirectoryName(int listType, String owner)
    {
        return IMEnvBase.getEnv("USERS_DATA") + "/" + owner + "/filters" + (listType == 0 ? "" : "." + listType);
    }

    /** The DICOM VR written in query and modify lines. */
    protected String getDicomVR()
    {
        return isDicomVR(m_vr) ? m_vr : "LO";
    }

    protected static boolean isDicomVR(String vr)
    {
        return DICOM_VRS.contains(vr);
    }

    /** True if filters compare whole values (false: a filter word may match inside a value). */
    protected boolean isWholeValueFilter()
    {
        return true;
    }

    protected boolean isArrayType()
    {
        return STRING_ARRAY_TYPES.contains(getClass().toString());
    }

    //----------------------------------------------------------------------
    // Display

    /** Plain text of a value. */
    public String displayText(String value)
    {
        return value == null ? "" : value;
    }

    /** HTML of a value. */
    public String display(String value)
    {
        return Helper.htmlEncode(displayText(value));
    }

    /** Text of a value in running text (a name in its default format ...). */
    public String displayOrdinaryText(String value)
    {
        return displayText(value);
    }

    /** HTML of a value in a report. */
    public String displayReport(String value)
    {
        return display(value);
    }

    /** Text of a value in a list cell. */
    public String displayFieldText(String value, String fieldId, Result result, Properties properties)
    {
        return displayText(value);
    }

    /** HTML of a value in a list cell ("" for an empty value). */
    public String displayField(String value, String fieldId, Result result, Properties properties, IMSession session)
    {
        return Helper.htmlEncode(displayFieldText(value, fieldId, result, properties));
    }

    /** HTML of a filter string. */
    public String displayFilter(String filter)
    {
        return Helper.htmlEncode(filter == null ? "" : filter);
    }

    /** The standard form of a stored value. */
    public String canonize(String value)
    {
        return value == null ? "" : value;
    }

    /**
     * Joins '\'-separated values into one: each non-empty value once, in the order first seen.
     */
    public String collapse(String values)
    {
        Set<String> set = new LinkedHashSet<String>();
        if (values != null)
            for (String v : values.split("\\\\"))
                if (v.length() > 0)
                    set.add(v);
        StringBuilder sb = new StringBuilder();
        for (String v : set)
            sb.append(sb.length() == 0 ? "" : "\\").append(v);
        return sb.toString();
    }

    /** The value as stored in SQL (null: NULL). */
    public String convertSQL(String value)
    {
        return value;
    }

    //----------------------------------------------------------------------
    // Input

    /** "qi_x" or "x" becomes "qe_x". */
    protected static String editName(String name)
    {
        return "qe_" + (name.startsWith("qi_") ? name.substring(3) : name);
    }

    /**
     * Input of a value. The name is "qi_&lt;field&gt;"; with jsMode true the result is the JavaScript
     * that sets the value of the form f's input.
     */
    public String input(String name, String value, boolean jsMode, IMSession session, Properties properties)
        throws IOException
    {
        String n = editName(name);
        if (jsMode)
            return "f." + n + ".value='" + jsConvert(value) + "';\n";
        return "<INPUT type=text name=\"" + n + "\" id=\"" + n + "\" value=\"" + Helper.htmlEncode(value == null ? "" : value)
            + "\"" + inputAttributes(properties) + ">";
    }

    /** size, maxlength and onChange from the "inputLength", "maxValueLength" and "onChangeUrl" properties. */
    protected static String inputAttributes(Properties properties)
    {
        if (properties == null)
            return "";
        String s = "";
        if (properties.getProperty("inputLength") != null)
            s += " size=" + properties.getProperty("inputLength");
        if (properties.getProperty("maxValueLength") != null)
            s += " maxlength=" + properties.getProperty("maxValueLength");
        String change = properties.getProperty("onChangeUrl");
        if (change != null)
            s += " onChange=\"" + (change.startsWith("javascript:") ? change.substring(11) : change) + "\"";
        return s;
    }

    /**
     * Input of a field: the hidden old value (unless "EmptyInit" is set) and the input. jsMode as
     * in input (then no hidden value).
     */
    public String inputField(String name, String value, Properties properties, IMBaseFieldManager fieldManager,
                             boolean jsMode, IMSession session) throws IOException
    {
        String old = jsMode ? "" : inputOldValue(name, value, properties != null && properties.containsKey("EmptyInit")) + "\n";
        return old + input("qi_" + name, value, jsMode, session, properties);
    }

    /** Hidden input qo_&lt;name&gt; with the old value; "" if emptyInit. */
    public String inputOldValue(String name, String value, boolean emptyInit) throws IOException
    {
        if (emptyInit)
            return "";
        return "<INPUT type=hidden name=\"qo_" + name + "\" value=\"" + Helper.htmlEncode(value == null ? "" : value) + "\">";
    }

    /**
     * Select qe_&lt;name&gt; of the given values, the current one selected (added if missing).
     * @param extra further attributes of the SELECT tag (may be null)
     * @param jsMode true: JavaScript setting the value instead
     * @param emptyOption true: an empty first option
     */
    public String inputSelect(String name, String value, String[] values, String[] displays, String extra,
                              boolean jsMode, boolean emptyOption)
    {
        String n = "qe_" + name;
        if (jsMode)
            return "f." + n + ".value='" + jsConvert(value) + "';\n";
        StringBuilder sb = new StringBuilder("<SELECT name=\"" + n + "\" id=\"" + n + "\"" + (extra == null ? "" : " " + extra) + ">\n");
        boolean found = value == null || value.length() == 0;
        if (emptyOption)
            sb.append("<OPTION value=\"\">\n");
        for (int i = 0; i < values.length; i++)
        {
            boolean sel = values[i].equals(value);
            found |= sel;
            sb.append("<OPTION value=\"" + Helper.htmlEncode(values[i]) + "\"" + (sel ? " SELECTED" : "") + ">"
                + Helper.htmlEncode(i < displays.length ? displays[i] : values[i]) + "\n");
        }
        if (!found)
            sb.append("<OPTION value=\"" + Helper.htmlEncode(value) + "\" SELECTED>" + display(value) + "\n");
        return sb.append("</SELECT>").toString();
    }

    /** Id of the element to focus for the input of inputField(name, ...). */
    public String getInputFocusID(String name)
    {
        return "qe_" + name;
    }

    /** Filter input qf_&lt;name&gt; holding the current filter. */
    public String selectField(String name, String value, String searchCondition, IMBaseFieldManager fieldManager)
        throws IOException
    {
        return "<INPUT type=text name=\"qf_" + name + "\" value=\"" + Helper.htmlEncode(searchCondition == null ? "" : searchCondition) + "\">";
    }

    /** The value from its input parts (here the single part "value"). */
    public String convertInput(Properties parts)
    {
        return parts.getProperty("value", "");
    }

    /** The new value of a field from the request (qe_&lt;name&gt;). */
    public String convertNewValue(HttpServletRequest request, String name) throws IMException
    {
        Properties p = new Properties();
        String v = request.getParameter("qe_" + name);
        p.setProperty("value", v == null ? "" : v);
        return convertInput(p);
    }

    /** The request parameter qi_&lt;name&gt;_&lt;part&gt;, trimmed ("" if absent). */
    protected String getParameterValue(HttpServletRequest request, String name, String part)
    {
        String v = request.getParameter("qi_" + name + "_" + part);
        return v == null ? "" : v.trim();
    }

    /** The text for a JavaScript string in single quotes. */
    public String jsConvert(String value)
    {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray())
        {
            if (c == '\\' || c == '\'' || c == '"')
                sb.append('\\').append(c);
            else if (c == '\n')
                sb.append("\\n");
            else if (c == '\r')
                sb.append("\\r");
            else if (c == '<')
                sb.append("\\x3C");
            else
                sb.append(c);
        }
        return sb.toString();
    }

    //----------------------------------------------------------------------
    // Update and modify

    /** "column='value'" for an SQL update of the field. */
    public String createUpdateClause(String name, String newValue, IMBaseFieldManager fieldManager)
    {
        return createSQLFieldUpdateClause(fieldManager.getDbName(name), convertSQL(newValue), "'");
    }

    /** "column=&lt;quote&gt;value&lt;quote&gt;" ("column=NULL" for null; "" without a column). */
    protected String createSQLFieldUpdateClause(String column, String value, String quote)
    {
        if (column == null || column.length() == 0)
            return "";
        if (value == null)
            return column + "=NULL";
        String v = value.replace("\\", "\\\\");
        if (quote.length() > 0)
            v = v.replace(quote, "\\" + quote);
        return column + "=" + quote + v + quote;
    }

    /** The modify-file line(s) of the field (see createModFileTag). */
    public String createModFileEntry(String name, String newValue, IMBaseFieldManager fieldManager)
    {
        return createModFileTag(fieldManager.getDicomTag(name), getDicomVR(), newValue);
    }

    /** Escapes a value written inside double quotes in a modify file. */
    protected static String modEncode(String value)
    {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Modify-file line: -t "(gggg,eeee)" -r VR -v "value". */
    protected String createModFileTag(String tag, String vr, String value)
    {
        if (tag == null || tag.length() == 0 || value == null)
            return "";
        return "-t \"(" + tag + ")\" -r " + vr + " -v \"" + modEncode(value) + "\"\n";
    }

    /** The modify-file line of the field's custom field. */
    public String createCustomFieldModEntry(String name, String value, IMBaseFieldManager fieldManager)
    {
        if (name == null)
            return "";
        return createModEntryForCustomField(fieldManager.getCustomField(name), value);
    }

    /** Modify-file line of a custom field: -c "name" -v "value". */
    protected String createModEntryForCustomField(String customField, String value)
    {
        if (customField == null || customField.length() == 0 || value == null)
            return "";
        return "-c \"" + modEncode(customField) + "\" -v \"" + modEncode(value) + "\"\n";
    }

    //----------------------------------------------------------------------
    // Filters

    /** The filter (input) of the field for a filter mode. */
    public IMFilter getFilter(int mode)
    {
        return new IMFilterSearch(mode);
    }

    /** SQL condition: the column equals the value (for arrays: one of its values does). */
    protected String filterSQLEqualsClause(String column, String value)
    {
        if (isArrayType())
            return new IMFilterStringPart("\"" + value + "\"").getSQLClause(column, true);
        return column + "=" + IMFilterStringPart.sqlLiteral(value);
    }

    /**
     * SQL condition of a filter string on the column, to be ANDed with the other fields' ones.
     * Exact parts go through filterSQLEqualsClause.
     */
    public String filterSQLClauseAND(String column, String filter)
    {
        if (column == null || column.length() == 0)
            return "[ empty dbName at FilStr ]";
        IMFilterString f = new IMFilterString();
        try
        {
            f.parseFilterString(filter, isWholeValueFilter());
        }
        catch (IMException e)
        {
            return "[ " + e.getMessage().replace("]", ")") + " ]";
        }
        if (!f.isInUse())
            return "1";
        IMFilterStringPart[] parts = f.getFilterStringParts();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++)
        {
            sb.append(i == 0 ? "" : " OR ");
            if (parts[i].isExact() && parts[i].getContent(true, false).length() > 0)
                sb.append(filterSQLEqualsClause(column, parts[i].getContent(true, false)));
            else
                sb.append(parts[i].getSQLClause(column, isArrayType()));
        }
        return f.isNegated() ? "NOT COALESCE((" + sb + "),0)" : "(" + sb + ")";
    }

    /**
     * DICOM query line "(gggg,eeee) VR [value]" for a filter; filters DICOM cannot express ask for
     * any value (the result is filtered afterwards).
     */
    public String createQRClause(String group, String filter)
    {
        IMFilterString f = new IMFilterString();
        String value = "";
        try
        {
            f.parseFilterString(filter, isWholeValueFilter());
            value = f.getQRValue();
        }
        catch (IMException e)
        {
        }
        return "(" + group + ") " + getDicomVR() + " [" + value + "]\n";
    }

    /**
     * True if the value passes the filter string.
     * @param desc the answer for a missing (null) value
     */
    public boolean isMatching(String filter, String value, boolean desc)
    {
        IMFilterString f = new IMFilterString();
        try
        {
            f.parseFilterString(filter, isWholeValueFilter());
        }
        catch (IMException e)
        {
            return isMatching1("\"" + filter + "\"", value, desc);
        }
        if (!f.isInUse())
            return true;
        if (value == null)
            return f.isNegated() ^ desc;
        boolean ok = false;
        IMFilterStringPart[] parts = f.getFilterStringParts();
        for (int i = 0; i < parts.length && !ok; i++)
            ok = isMatching1(parts[i].getContent(false, true), value, desc);
        return ok ^ f.isNegated();
    }

    /**
     * True if the value matches one filter word (see IMFilterStringPart).
     * @param desc the answer for a missing (null) value
     */
    public boolean isMatching1(String word, String value, boolean desc)
    {
        if (value == null)
            return desc;
        IMFilterStringPart part = new IMFilterStringPart(word, isWholeValueFilter());
        if (!isArrayType())
            return part.matches(value);
        for (String v : value.split("\\\\", -1))
            if (part.matches(v))
                return true;
        return false;
    }
}
