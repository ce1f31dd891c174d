package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;

/**
 * A link in a cell. The link, content and alternative text may hold "$$&lt;colid&gt;$$", which
 * is replaced by the field's value on the row (convertText). Rows without a value in the action's
 * field get an empty cell.
 */
public class LinkAction extends Action
{
    /** convertText: values URL-encoded (for links). */
    public static final int MODE_URL = 0;
    /** convertText: values HTML-encoded (for text and attributes). */
    public static final int MODE_HTML = 1;
    /** convertText: values as they are. */
    public static final int MODE_RAW = 2;

    protected TableDescriptor m_descriptor;
    protected String m_link;
    protected String m_content;
    protected String m_alt;

    /**
     * @param td the table
     * @param field the field whose value the row needs to get a link (may be null)
     * @param link the link target
     * @param content the HTML inside the link
     * @param alt the text shown when the mouse is over the link (may be null)
     */
    public LinkAction(TableDescriptor td, String field, String link, String content, String alt)
    {
        super(td.getTableProperties(), field);
        m_descriptor = td;
        m_link = link;
        m_content = content;
        m_alt = alt;
    }

    /**
     * Replaces each "$$&lt;colid&gt;$$" in text by the value of the field on the row.
     * @param mode MODE_URL, MODE_HTML or MODE_RAW: how the values are encoded
     */
    protected String convertText(IMSession session, String text, Result r, int mode)
    {
        if (text == null)
            return "";
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (true)
        {
            int start = text.indexOf("$$", pos);
            int end = start < 0 ? -1 : text.indexOf("$$", start + 2);
            if (end < 0)
            {
                sb.append(text.substring(pos));
                break;
            }
            sb.append(text, pos, start);
            String value = (r == null) ? "" : r.getValue(text.substring(start + 2, end), "");
            if (mode == MODE_URL)
                value = Helper.URLEncode(value);
            else if (mode == MODE_HTML)
                value = Helper.htmlEncode(value);
            sb.append(value);
            pos = end + 2;
        }
        return sb.toString();
    }

    public String getContent(IMSession session, Result rs, String cellID) throws IOException
    {
        if (rs == null)
            return "&nbsp;";
        if (m_field != null)
        {
            String v = rs.getValue(m_field);
            if (v == null || v.length() == 0)
                return "&nbsp;";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<A href=\"").append(convertText(session, m_link, rs, MODE_URL)).append('"');
        if (m_alt != null)
        {
            String alt = Helper.replace(convertText(session, m_alt, rs, MODE_HTML), "'", "\\'");
            sb.append(" title=\"").append(alt).append("\" onMouseOver=\"ws('").append(alt).append("'); return true;\"");
        }
        sb.append('>');
        sb.append(m_content == null ? convertText(session, m_link, rs, MODE_HTML) : convertText(session, m_content, rs, MODE_HTML));
        sb.append("</A>");
        return sb.toString();
    }
}
