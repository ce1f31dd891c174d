/*
 * Renders the archive-status cell of a study row. The study UID is taken from the row field
 * m_field and looked up in the study table named by the STUDYTBL setting. A match with
 * Dcstudy_D='no' and an empty FOLDER makes the cell a plain non-breaking space. Otherwise the
 * StoreState saved under that UID picks between a retrieving icon and a retrieve icon, and either
 * is wrapped in a link when a URL was built.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.LinkAction;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ArchiveAction extends LinkAction {

    public ArchiveAction(TableDescriptor tableDescriptor,
            String rsrc_param, String statusp) {
        super(tableDescriptor, rsrc_param, statusp, null, null);
        m_bgColorClass = "BgShadow";
    }

    public String getContent(IMSession session, Result r, String langRS)
            throws IOException {
        String content = "";
        String contentURL = "";
        String icon = "";
        String altText = "";

        if (m_field != null) {
            // Any failure from here on is swallowed, and the cell is then built from whatever
            // icon, alt text and URL were set before it, which may still be the empty strings.
            try {
                String SUID = r.getValue(m_field, "");
                boolean found;
                try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=? AND Dcstudy_D='no' AND FOLDER=''")) {
                    ps.setString(1, SUID);
                    try (ResultSet rs = ps.executeQuery()) {
                        found = rs.next();
                    }
                }
                if (found) {
                    icon = "here";
                    // Returning here means the image markup below is only built for studies the
                    // query did not find.
                    return "&nbsp;";
                } else {
                    StoreState ss = new StoreState(SUID);
                    ss.load();
                    if ("Staged".equals(ss.getAttribute("StageState", "None"))) {
                        icon = "get.d";
                        altText = "Study is retrieving";
                        // Only sessions whose regRights contain 'A' get the forceRetrieve link;
                        // other sessions see the icon without an anchor because contentURL stays
                        // empty.
                        if (session.regRights.indexOf('A') > -1) {
                            contentURL = convertText(session, "JavaScript:forceRetrieve('$$RSRC$$', '$$SYUI$$');", r, 0);
                        }
                    } else {
                        icon = "get";
                        altText = "Retrieve study";
                        contentURL = convertText(session, m_link, r, 0);
                    }
                }

            } catch (Throwable e) {
                // ignore
            }
        }

        if (!"".equals(contentURL)) {
            content += "<a href=\"" + contentURL + "\">";
        }
        content += "<script language=\"JavaScript\">getImage('" + icon + ".gif', 16, 20, ' alt=\"" + altText +"\"');</script>";
        if (!"".equals(contentURL)) {
            content += "</A>";
        }
        if ("".equals(content)) {
            return "&nbsp;";
        }
        return content;
    }


}
