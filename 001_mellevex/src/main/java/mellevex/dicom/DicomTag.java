package mellevex.dicom;

/**
 * A DICOM tag (group, element), as herelo prints it: "(gggg,eeee)" in hex. Tags sort by group,
 * then element.
 */
public class DicomTag implements Comparable<DicomTag>
{
    int
        m_group = 0,
        m_element = 0;

    public DicomTag()
    {
    }

    public DicomTag(int group, int element)
    {
        m_group = group;
        m_element = element;
    }

    public int getGroup()
    {
        return m_group;
    }

    public int getElement()
    {
        return m_element;
    }

    /**
     * Reads the tag at the start of a dump line; only blanks may stand before it.
     *
     * @param line dump line, e.g. "  (0010,0010) PN Doe^John"
     *
     * @return the position of the opening parenthesis, or -1 when the line holds no tag (this
     *         tag is unchanged then)
     */
    public int read(String line)
    {
        if (line == null)
            return -1;

        int
            pos = 0;

        while (pos < line.length() && Character.isWhitespace(line.charAt(pos)))
            pos++;
        if (line.length() < pos + 11
            || line.charAt(pos) != '('
            || line.charAt(pos + 5) != ','
            || line.charAt(pos + 10) != ')')
            return -1;

        try
        {
            int
                group = parseHex(line.substring(pos + 1, pos + 5)),
                element = parseHex(line.substring(pos + 6, pos + 10));

            m_group = group;
            m_element = element;
        }
        catch (NumberFormatException exc)
        {
            return -1;
        }
        return pos;
    }

    static int parseHex(String digits)
    {
        for (int i = 0; i < digits.length(); i++)
            if (Character.digit(digits.charAt(i), 16) < 0)
                throw new NumberFormatException(digits);
        return Integer.parseInt(digits, 16);
    }

    /**
     * Parses "gggg,eeee", with or without parentheses (the DICOMTAG form of the fields table).
     *
     * @return the tag, or null when the text is no tag
     */
    public static DicomTag parse(String text)
    {
        if (text == null)
            return null;

        String
            t = text.trim();

        if (!t.startsWith("("))
            t = "(" + t + ")";

        DicomTag
            tag = new DicomTag();

        if (tag.read(t) != 0 || t.length() != 11)
            return null;
        return tag;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof DicomTag))
            return false;

        DicomTag
            other = (DicomTag) obj;

        return m_group == other.m_group && m_element == other.m_element;
    }

    public int hashCode()
    {
        return (m_group << 16) | m_element;
    }

    public int compareTo(DicomTag other)
    {
        if (m_group != other.m_group)
            return m_group < other.m_group ? -1 : 1;
        if (m_element != other.m_element)
            return m_element < other.m_element ? -1 : 1;
        return 0;
    }

    public String toString()
    {
        return String.format("(%04x,%04x)", m_group, m_element);
    }
}
