/*
 * Renders a navigation link button that posts the page's saveForm through doSubmit. The command
 * depends on the mode: in "editonly" mode the form is saved and the next entry is opened, while in
 * every other mode it only moves on to the next entry without saving.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;

/** A macro to handle "Save and Next" button creation of any kind.
 */
public class SaveAndNextButtonMacro extends ButtonMacro {

    public SaveAndNextButtonMacro(LayoutPart lp) {
        super(lp);
    }
    public void init() throws IMException {
    }
    public void checkProperties() throws IMException {
    }
    public String getHtml(String indent, String mode, LayoutDataSource ds, String currentRep) {
        StringBuffer html = new StringBuffer(1024);
        // Only the exact mode string "editonly" selects SaveAndNext; any other mode value gets the
        // ViewNext command and image.
        if (mode.equals("editonly")) {
            html.append(indent+"<A HREF=\"javascript:doSubmit(self.document.saveForm,'SaveAndNext');\" "+
                        "onMouseOver=\"window.status='Save and next'; return true\">");
            html.append(Button.getJsButton(ds.getSession(), "SaveAndNext", ""));
        } else {
            html.append(indent+"<A HREF=\"javascript:doSubmit(self.document.saveForm,'ViewNext');\" "+
                        "onMouseOver=\"window.status='View next'; return true\">");
            html.append(Button.getJsButton(ds.getSession(), "ViewNext", ""));
        }
        // Both branches leave the anchor open, so the closing tag is appended once here for either
        // case.
        html.append("</a>\n");
        return html.toString();
    }
}
