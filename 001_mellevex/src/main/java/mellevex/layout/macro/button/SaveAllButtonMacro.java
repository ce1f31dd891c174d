/*
 * Renders a "Save all" link button that submits the page's saveForm through the javascript
 * doSubmit function with the command 'SaveAll', wrapping the image that Button.getJsButton builds
 * for the session.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;

/** A macro to handle "Save all" button creation of any kind.
 */
public class SaveAllButtonMacro extends ButtonMacro {

    public SaveAllButtonMacro(LayoutPart lp) {
        super(lp);
    }
    public void init() throws IMException {
    }
    public void checkProperties() throws IMException {
    }
    public String getHtml(String indent, String mode, LayoutDataSource ds, String currentRep) {
        if (mode.equals("editonly")) {
            StringBuffer html = new StringBuffer(1024);
            html.append(indent+"<A HREF=\"javascript:doSubmit(self.document.saveForm,'SaveAll');\" "+
                        "onMouseOver=\"window.status='Save All'; return true\">");
            html.append(Button.getJsButton(ds.getSession(), "SaveAll", ""));
            html.append("</a>\n");
            return html.toString();
        } else {
            // Outside "editonly" mode no button is offered, and a non-breaking space is returned
            // so the surrounding cell is not left empty.
            return "&nbsp;";
        }
    }
}
