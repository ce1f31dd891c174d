/*
 * Renders a navigation link button that posts the page's saveForm through doSubmit to reach the
 * previous entry. In "editonly" mode the command is 'SaveAndPrev', which saves first; in every
 * other mode it is 'ViewPrev', which only navigates without saving.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;

/** A macro to handle "Save and Previous" button creation of any kind.
 */
public class SaveAndPrevButtonMacro extends ButtonMacro {

    public SaveAndPrevButtonMacro(LayoutPart lp) {
        super(lp);
    }
    public void init() throws IMException {
    }
    public void checkProperties() throws IMException {
    }
    public String getHtml(String indent, String mode, LayoutDataSource ds, String currentRep) {
        StringBuffer html = new StringBuffer(1024);
        if (mode.equals("editonly")) {
            html.append(indent+"<A HREF=\"javascript:doSubmit(self.document.saveForm,'SaveAndPrev');\" "+
                        "onMouseOver=\"window.status='Save and previous'; return true\">");
            html.append(Button.getJsButton(ds.getSession(), "SaveAndPrev", ""));
        } else {
            html.append(indent+"<A HREF=\"javascript:doSubmit(self.document.saveForm,'ViewPrev');\" "+
                        "onMouseOver=\"window.status='View previous'; return true\">");
            html.append(Button.getJsButton(ds.getSession(), "ViewPrevious", ""));
        }
        // Both branches leave the anchor open, so the closing tag is appended once for either
        // case.
        html.append("</a>\n");
        return html.toString();
    }
}
