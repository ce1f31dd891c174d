package mellevex.filters;

import mellevex.exception.IMException;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed filter string, as typed in a list filter (qf_ parameters):
 * <code>[!]part[;part...]</code>. The parts (see IMFilterStringPart) are alternatives; a leading
 * '!' negates the whole filter.
 * Example: <code>!"Doe;Smi*</code> keeps the values neither starting with "Doe" nor containing
 * "Smi".
 */
public class IMFilterString
{
    protected boolean m_negated = false;
    protected IMFilterStringPart[] m_parts = new IMFilterStringPart[0];

    public void parseFilterString(String filter) throws IMException
    {
        parseFilterString(filter, false);
    }

    /**
     * @param whole true if every part covers the whole value (exact values, e.g. enumerations)
     */
    public void parseFilterString(String filter, boolean whole) throws IMException
    {
        String s = filter == null ? "" : filter.trim();
        // the form a program sets (GetStudyDataTraversal): <searchfilter!~>"1.2.*"</searchfilter>, "!~" not matching
        if (s.startsWith("<searchfilter") && s.endsWith("</searchfilter>") && s.indexOf('>') > 0)
            s = (s.startsWith("<searchfilter!") ? "!" : "") + s.substring(s.indexOf('>') + 1, s.length() - 15).trim();
        m_negated = s.startsWith("!");
        if (m_negated)
            s = s.substring(1).trim();
        m_parts = parseParts(s, whole);
    }

    /**
     * Splits at ';'. Empty alternatives are dropped; a quote inside an alternative is an error.
     */
    protected static IMFilterStringPart[] parseParts(String s, boolean whole) throws IMException
    {
        List<IMFilterStringPart> parts = new ArrayList<IMFilterStringPart>();
        for (String p : s.split(";"))
        {
            p = p.trim();
            if (p.length() == 0)
                continue;
            if (p.length() > 2 && p.substring(1, p.length() - 1).indexOf('"') != -1)
                throw new IMException("Misplaced quote in filter: " + p);
            parts.add(new IMFilterStringPart(p, whole));
        }
        return parts.toArray(new IMFilterStringPart[0]);
    }

    public boolean isNegated()
    {
        return m_negated;
    }

    /** Index into IMFilter.CBSIGNS: 0 plain, 1 negated. */
    public int getStatusCode()
    {
        return m_negated ? 1 : 0;
    }

    /** False when the filter holds no condition (it lets every value through). */
    public boolean isInUse()
    {
        return m_parts.length > 0;
    }

    public IMFilterStringPart[] getFilterStringParts()
    {
        return m_parts;
    }

    /**
     * True if the value passes the filter. A null value passes only a negated filter.
     */
    public boolean isMatching(String value, boolean array)
    {
        if (!isInUse())
            return true;
        if (value == null)
            return m_negated;
        boolean ok = false;
        String[] values = array ? value.split("\\\\", -1) : new String[] { value };
        for (int i = 0; i < m_parts.length && !ok; i++)
        {
            for (int v = 0; v < values.length && !ok; v++)
                ok = m_parts[i].matches(values[v]);
        }
        return ok ^ m_negated;
    }

    /**
     * SQL condition for the column; "1" when the filter is not in use. A negated filter also lets
     * NULL values through, as isMatching does.
     */
    public String getSQLClause(String column, boolean array)
    {
        if (!isInUse())
            return "1";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m_parts.length; i++)
            sb.append(i == 0 ? "" : " OR ").append(m_parts[i].getSQLClause(column, array));
        return m_negated ? "NOT COALESCE((" + sb + "),0)" : "(" + sb + ")";
    }

    /**
     * DICOM query value: the single part's value; a negated filter or several alternatives cannot
     * be asked for, so they give "" (universal matching; the result is filtered afterwards).
     */
    public String getQRValue()
    {
        if (m_negated || m_parts.length != 1)
            return "";
        return m_parts[0].getQRValue();
    }
}
