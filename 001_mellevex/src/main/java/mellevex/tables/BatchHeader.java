/*
 * Renders the header cells above a table's batch column: the first header row shows the batch
 * image followed by the HTML of each batch action, and the second row offers select-all and
 * deselect-all images. Both print methods read image names and sizes through m_descriptor's table
 * properties, and each cell spans m_colspan columns when that exceeds one.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

public class BatchHeader extends Header {


    /**
     * Actions whose content is printed into the first header cell; null means only the image is
     * shown.
     */
    protected Action[] m_action;

    public BatchHeader(Action[] a) {
        m_action = a;
    }

    public BatchHeader(TableDescriptor td, Action[] a) {
        super(td);
        m_action = a;
    }


    public void printFirstRow(IMSession session, boolean showForm) throws IOException {

        TableProperties props = m_descriptor.getTableProperties();

        session.out.print("<TD");
        if (m_colspan > 1)
            session.out.print(" colspan=" + m_colspan);
        session.out.println(" nowrap>");

        String imageName = props.getImage("Batch");
        int imageWidth = props.getImageWidth("Batch");
        int imageHeight = props.getImageHeight("Batch");

        session.out.println("<script language=\"JavaScript\">getImage(\"" + imageName + "\", \"" + imageWidth + "\", \"" + imageHeight + "\", \"\");</script>");
        if (m_action != null){
            for (int i = 0; i < m_action.length; i++) {
                // Each action gets a null result row here, since the header belongs to no row.
                session.out.print(m_action[i].getContent(session, null));
            }
        }
        session.out.println("</TD>");
    }

    public void printSecondRow(IMSession session, boolean showForm) throws IOException {
        TableProperties props = m_descriptor.getTableProperties();
        session.out.print("<TD valign=\"top\" class=BgContrast");
        if (m_colspan > 1)
            session.out.print(" colspan=" + m_colspan);

        session.out.println(" nowrap>");

        String imageName = props.getImage("SelectAll");
        int imageWidth = props.getImageWidth("SelectAll");
        int imageHeight = props.getImageHeight("SelectAll");

        // Without a form the images are printed as plain images, with no Select_ link around them.
        if (showForm) {
            session.out.print("<A href=\"JavaScript:Select_(true)\"" +
                          " onMouseOver=\"ws('Select All'); return true;\">");
        }

        // The image is drawn by the client-side getImage script; the fourth argument carries the
        // escaped alt attribute.
        session.out.print("<script language=\"JavaScript\">getImage(\"" + imageName
            + "\", \"" + imageWidth + "\", \"" + imageHeight + "\", \" alt=\\\"Select All\\\"\");</script>");
        if (showForm)
            session.out.print("</a>");

        imageName = props.getImage("SelectNone");
        imageWidth = props.getImageWidth("SelectNone");
        imageHeight = props.getImageHeight("SelectNone");


        if (showForm) {
            session.out.print("<A href=\"JavaScript:Select_(false)\"" +
                              " onMouseOver=\"ws('Deselect All'); return true;\">");
        }

        session.out.print("<script language=\"JavaScript\">getImage(\"" + imageName
            + "\", \"" + imageWidth + "\", \"" + imageHeight + "\", \" alt=\\\"Deselect All\\\"\");</script>");
        if (showForm)
            session.out.print("</a>");

        session.out.println("</td>");
    }
}
