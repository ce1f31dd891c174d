/*
 * Writes a list page as HTML. print takes the result, field manager and parameters from the
 * descriptor, falling back to the result's own when the descriptor has none. It then emits the top
 * cells, a header row of sort links, an optional filter row, one row per result row and a page
 * navigation row. Links from getLink carry the whole table state (page, size, fields, sort,
 * filters, result id) so a following request can rebuild the same view. Both print and
 * getURLEncodedPageContent step through the descriptor's result and close it.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Prints the table a TableDescriptor describes: the top cells, the headers (field names linking
 * to their sort, the filter inputs), the rows of the result (the action columns, then a column
 * per shown field) and the links to the other pages. getURLEncodedPageContent gives the rows as
 * text instead (for peers).
 */
public class Table
{
    protected TableDescriptor m_descriptor;

    public Table(TableDescriptor descriptor)
    {
        m_descriptor = descriptor;
    }

    /**
     * The rows of the result, one line each: the values of the fields of the table parameters,
     * URL-encoded ("-" for an empty value), separated by single spaces.
     */
    public String getURLEncodedPageContent()
    {
        Result rs = m_descriptor.getResult();
        if (rs == null)
            return "";
        // The descriptor's fields win. Without them the result's shown fields are used, which
        // leaves out the hidden ones.
        String[] fields = m_descriptor.getFields();
        if (fields == null)
            fields = rs.getShownFields();
        StringBuffer sb = new StringBuffer();
        while (rs.next())
        {
            for (int i = 0; i < fields.length; i++)
            {
                String v = rs.getValue(fields[i]);
                // An empty or null value becomes "-" so that every line has one token per field:
                // values "x", null and "y" give "x - y".
                sb.append(i == 0 ? "" : " ").append(v == null || v.length() == 0 ? "-" : Helper.URLEncode(v));
            }
            sb.append('\n');
        }
        rs.close();
        return sb.toString();
    }

    /** Prints the whole table to session.out. */
    public void print(IMSession session) throws IOException, IMException
    {
        Result rs = m_descriptor.getResult();
        FieldManager fm = m_descriptor.getFieldManager();
        // A missing field manager or missing parameters are taken from the result. Parameters
        // become an empty set only when there is no result either.
        if (fm == null && rs != null)
            fm = rs.getFieldManager();
        TableParams tp = m_descriptor.getTableParams();
        if (tp == null)
            tp = (rs == null) ? new TableParams() : rs.getTableParams();
        // Without a result no field columns are printed, and the row loop and the page section are
        // skipped.
        String[] fields = (rs == null) ? new String[0] : rs.getShownFields();
        List<Cell> cells = m_descriptor.getCells();
        List<Header> headers = m_descriptor.getHeaders();
        boolean showForm = m_descriptor.isForm();

        try
        {
        printTopCells(session);
        session.out.println("<TABLE class=List border=0 cellspacing=0 cellpadding=2>");

        // field names
        session.out.println("<TR class=BgContrast>");
        // The action headers come first, in the same order in which each row prints its cells.
        for (Header h : headers)
            h.printFirstRow(session, showForm);
        for (String f : fields)
        {
            String name = Helper.htmlEncode(fm == null ? f : fm.getHeaderName(f));
            if (m_descriptor.isSortable() && fm != null && fm.isSortable(f))
            {
                String[] sort = tp.getSort();
                String mark = "";
                String newSort = "a_" + f;
                // Only the first sort entry gets an arrow, and clicking its header flips the
                // direction. With sort a_name, the name header shows an up arrow and links to
                // d_name. Any other header links to an ascending sort.
                if (sort != null && sort.length > 0 && sort[0].substring(2).equals(f))
                {
                    boolean asc = sort[0].startsWith("a_");
                    mark = asc ? "&nbsp;&uarr;" : "&nbsp;&darr;";
                    newSort = (asc ? "d_" : "a_") + f;
                }
                // The link goes back to page 1, because a new order changes which rows each page
                // holds.
                name = "<A href=\"" + Helper.htmlEncode(getLink(tp, newSort, 1)) + "\">" + name + "</A>" + mark;
            }
            session.out.println("<TD class=BgContrast nowrap><B>" + name + "</B></TD>");
        }
        session.out.println("</TR>");

        // filters, and the headers' second row, which a table without filters keeps for its batch menus
        boolean batch = false;
        // Batch headers need the second row even when filtering is off.
        for (Header h : headers)
            batch |= h instanceof BatchHeader;
        if (m_descriptor.isFilterable() || batch)
        {
            Properties filters = tp.getFilters();
            session.out.println("<TR class=BgContrast>");
            for (Header h : headers)
                h.printSecondRow(session, showForm);
            for (String f : fields)
            {
                session.out.print("<TD class=BgContrast nowrap>");
                // Each input is named qf_ plus the colid, the same prefix getLink uses for filter
                // parameters. The value is the current filter, so it stays visible after a submit.
                if (m_descriptor.isFilterable() && fm != null && fm.isFilterable(f))
                    session.out.print("<INPUT type=text size=8 name=\"qf_" + f + "\" value=\""
                        + Helper.htmlEncode(filters.getProperty(f, ""), false) + "\">");
                else
                    session.out.print("&nbsp;");
                session.out.println("</TD>");
            }
            session.out.println("</TR>");
            // The hidden inputs exist to carry the table state along with a filter submit, so they
            // are written only when filtering is on.
            if (m_descriptor.isFilterable())
                printHiddenParams(session, tp);
        }

        // rows
        int row = 0;
        while (rs != null && rs.next())
        {
            // A style from the table properties overrides the default classes. Otherwise rows
            // alternate by the lowest bit of the row counter: rows 0 and 2 get BgRow, rows 1 and 3
            // get BgRow_2.
            String bg = m_descriptor.getTableProperties().getRowBgColorStyle(m_descriptor);
            session.out.println("<TR class=" + (bg == null ? ((row & 1) == 1 ? "BgRow_2" : "BgRow") : bg) + ">");
            int col = 0;
            for (Cell c : cells)
            {
                // Columns advance by colspan, so a cell spanning 2 moves the next cell's column
                // index up by 2.
                c.print(session, rs, null, 0, col, row);
                col += c.getColspan();
            }
            for (String f : fields)
            {
                String v = rs.getValue(f);
                // Without a field manager the raw value is only HTML-encoded. Otherwise the field
                // manager formats it for display.
                session.out.println("<TD" + Cell.getStylePart(0) + ">" + (fm == null ? Helper.htmlEncode(v) : fm.display(v, f, rs, null, session)) + "</TD>");
            }
            session.out.println("</TR>");
            row++;
        }

        // pages
        if (m_descriptor.isPaged() && rs != null && tp.getPageSize() > 0)
        {
            // countAll generates the rows if next() never ran. Here the row loop has already done
            // that.
            int all = rs.countAll();
            // Ceiling division with at least one page: 41 rows at 20 per page give (41+19)/20 = 3
            // pages, and 0 rows still show page 1 of 1.
            int pages = Math.max(1, (all + tp.getPageSize() - 1) / tp.getPageSize());
            // A requested page beyond the last is shown as the last in the navigation text.
            int page = Math.min(tp.getPage(), pages);
            StringBuffer nav = new StringBuffer();
            if (page > 1)
                nav.append("<A href=\"" + Helper.htmlEncode(getLink(tp, null, page - 1)) + "\">&lt;&lt;</A>&nbsp;");
            nav.append("Page " + page + " of " + pages + " (" + all + ")");
            if (page < pages)
                nav.append("&nbsp;<A href=\"" + Helper.htmlEncode(getLink(tp, null, page + 1)) + "\">&gt;&gt;</A>");
            // The navigation cell spans the action columns, counted by colspan, plus one column
            // per field.
            session.out.println("<TR><TD colspan=" + (countColumns(cells) + fields.length) + " align=center>" + nav + "</TD></TR>");
        }
        session.out.println("</TABLE>");
        }
        finally
        {
            // The result is closed even if printing throws.
            if (rs != null)
                rs.close();
        }
    }

    /** The parameters a submit of the filters keeps (the page starts again at 1). */
    private void printHiddenParams(IMSession session, TableParams tp) throws IOException
    {
        StringBuffer sb = new StringBuffer("<TR style=\"display:none\"><TD>");
        // Submitting new filters starts again at page 1, because the old page may not exist for
        // the narrower set of rows.
        sb.append("<INPUT type=hidden name=cPage value=1>");
        sb.append("<INPUT type=hidden name=cPageSize value=" + tp.getPageSize() + ">");
        sb.append("<INPUT type=hidden name=cFields value=\"" + Helper.htmlEncode(tp.getFieldsParamsValue(), false) + "\">");
        String[] sort = tp.getSort();
        for (int i = 0; sort != null && i < sort.length; i++)
            sb.append("<INPUT type=hidden name=cSort_" + i + " value=\"" + Helper.htmlEncode(sort[i], false) + "\">");
        session.out.println(sb + "</TD></TR>");
    }

    /**
     * Top cells go in a separate bar above the list table, and the bar is skipped entirely when
     * there are none.
     */
    private void printTopCells(IMSession session) throws IOException, IMException
    {
        if (m_descriptor.getTopCells().isEmpty())
            return;
        session.out.println("<TABLE class=TopBar border=0 cellspacing=0 cellpadding=2 width=\"100%\"><TR>");
        for (TopCell tc : m_descriptor.getTopCells())
            tc.print(session);
        session.out.println("</TR></TABLE>");
    }

    private static int countColumns(List<Cell> cells)
    {
        int n = 0;
        for (Cell c : cells)
            n += c.getColspan();
        return n;
    }

    /**
     * The page (with its own parameters, if any) with the table parameters (fields, sort, filters,
     * page size, result id).
     * @param newSort a sort entry to put first (keeping the sort depth), or null
     * @param page the page to link to
     */
    protected String getLink(TableParams tp, String newSort, int page)
    {
        // The page may carry its own query string already. In that case the first table parameter
        // is joined with '&', otherwise with '?'.
        StringBuffer sb = new StringBuffer(m_descriptor.getPage() == null ? "" : m_descriptor.getPage());
        sb.append(sb.indexOf("?") < 0 ? "?" : "&").append("cPage=").append(page);
        sb.append("&cPageSize=").append(tp.getPageSize());
        String fields = tp.getFieldsParamsValue();
        if (fields.length() > 0)
            sb.append("&cFields=").append(Helper.URLEncode(fields));
        String[] sort = tp.getSort();
        int n = 0;
        if (newSort != null)
            sb.append("&cSort_").append(n++).append('=').append(Helper.URLEncode(newSort));
        // The new entry counts toward the sort depth, and an older entry for the same colid is
        // dropped. With depth 3, sort [a_name, d_date, a_id] and newSort d_date, the link gets
        // d_date, a_name, a_id.
        for (int i = 0; sort != null && i < sort.length && n < m_descriptor.getSortDepth(); i++)
        {
            if (newSort != null && sort[i].substring(2).equals(newSort.substring(2)))
                continue;
            sb.append("&cSort_").append(n++).append('=').append(Helper.URLEncode(sort[i]));
        }
        Properties filters = tp.getFilters();
        // Every filter is passed on as a qf_ parameter, so the linked page keeps the same
        // selection.
        for (Enumeration<?> e = filters.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            sb.append("&qf_").append(Helper.URLEncode(key)).append('=').append(Helper.URLEncode(filters.getProperty(key)));
        }
        Result rs = m_descriptor.getResult();
        // The result id is added only when the result has one, letting the linked page find the
        // rows cached under it.
        if (rs != null && rs.getResultID() != null)
            sb.append("&cResultID=").append(rs.getResultID());
        return sb.toString();
    }

    /**
     * Prints the page functions the table cells call: getImage, getImage2node, ws, Select_,
     * jumpToList, redirPage_Exp, forceRetrieve, IMpopup.
     */
    public static void printCommonScript(IMSession session) throws IOException
    {
        // The script sits inside a Java string, so each backslash in its regular expressions is
        // doubled. imgTag puts the art directory before relative names and adds ".gif" when there
        // is no image extension. redirPage_Exp expects extra in the form "&name=value": it removes
        // that parameter from the current URL, then appends extra, replacing its first character
        // with '?' when the URL has no query.
        session.out.println("<SCRIPT language=\"JavaScript\">\n"
            + "function imgTag(name, w, h, extra) {\n"
            + "  var src = name.charAt(0) == '/' ? name : '" + TableProperties.ART_DIR + "' + name;\n"
            + "  if (!/\\.(gif|png|jpe?g)$/i.test(src)) src += '.gif';\n"
            + "  return '<img src=\"' + src + '\"' + (w > 0 ? ' width=' + w : '') + (h > 0 ? ' height=' + h : '') + ' border=0 ' + (extra ? extra : '') + '>';\n"
            + "}\n"
            + "function getImage(name, w, h, extra) { document.write(imgTag(name, w, h, extra)); }\n"
            + "function getImage2node(id, name, w, h) {\n"
            + "  var n = id ? document.getElementById(id) : null;\n"
            + "  if (n) n.innerHTML = imgTag(name, w, h, ''); else document.write(imgTag(name, w, h, ''));\n"
            + "}\n"
            + "function ws(text) { window.status = text; }\n"
            + "function Select_(on) {\n"
            + "  for (var f = 0; f < document.forms.length; f++) {\n"
            + "    var el = document.forms[f].elements;\n"
            + "    for (var i = 0; i < el.length; i++) if (el[i].type == 'checkbox' && !el[i].disabled) el[i].checked = on;\n"
            + "  }\n"
            + "}\n"
            + "function jumpToList(page, sel, listParam, context) {\n"
            + "  var url = page + '?' + listParam + sel.options[sel.selectedIndex].value;\n"
            + "  if (context) url += '&' + context;\n"
            + "  document.location.href = url;\n"
            + "}\n"
            + "function redirPage_Exp(extra) {\n"
            + "  var url = document.location.href;\n"
            + "  var name = extra.substring(1, extra.indexOf('='));\n"
            + "  url = url.replace(new RegExp('[&?]' + name + '=[^&]*', 'g'), '');\n"
            + "  document.location.href = url + (url.indexOf('?') < 0 ? '?' + extra.substring(1) : extra);\n"
            + "}\n"
            + "function forceRetrieve(rsrc, syui) {\n"
            + "  document.location.href = '/archive/get.jsp?cForce=true&cDevStudy=' + rsrc + '+' + syui;\n"
            + "}\n"
            + "function IMpopup(url, name, w, h) {\n"
            + "  window.open(url, name, 'resizable=yes,scrollbars=yes,width=' + (w ? w : 600) + ',height=' + (h ? h : 400));\n"
            + "}\n"
            + "</SCRIPT>");
    }
}
