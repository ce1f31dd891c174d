/*
 * Renders one checkbox per row, so a form can submit the chosen studies together with their
 * source.
 */
package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.Action;
import mellevex.tables.Result;
import mellevex.tables.TableProperties;

import java.io.IOException;

public class ArchiveCheckbox extends Action {

    /** Creates a new instance of ArchiveCheckbox */
    public ArchiveCheckbox(TableProperties tableDescriptor) {
        super(tableDescriptor, null);
        m_bgColorClass = "BgShadow";
    }
    public static final String CHECKBOXNAME = "cDevStudy";

    public String getContent(IMSession session, Result r,
            String langRS) throws IOException {

            String content;

            String SYUI = r.getValue("SYUI");
            String RSRC = r.getValue("RSRC");

            // The value joins RSRC and SYUI with one space, so a row with RSRC A1 and SYUI 1.2.3
            // yields the value "A1 1.2.3".
            content = "<input type=checkbox name=\"" + CHECKBOXNAME + "\"" +
                            " value=\""+ RSRC + " " + SYUI +"\">";

            return content;

    }
}
