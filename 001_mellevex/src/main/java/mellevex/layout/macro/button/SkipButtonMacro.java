/*
 * Renders a "Skip" link button used during multi check-in, letting the user skip an image instead
 * of assigning it. It appears only in "editonly" mode and only when the request belongs to a
 * MultiCheckIn operation; otherwise a non-breaking space is returned in its place.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;

/**
 * For MultiCheckIn, to skip images instead of assigning them.
 */
public class SkipButtonMacro extends ButtonMacro {

    public SkipButtonMacro(LayoutPart lp) {
        super(lp);
    }
    public void init() throws IMException {
    }
    public void checkProperties() throws IMException {
    }
    public String getHtml(String indent, String mode, LayoutDataSource ds, String currentRep) {
        if (mode.equals("editonly")) {
	    // only shown in MultiCheckin mode:
	    IMSession session = ds.getSession();
	    // Both cOp and cOpOrig are read, so the button stays visible when the current request
	    // carries another operation but the original one was MultiCheckIn.
	    String oper = session.imRequest.getVal("cOp");
	    String operOrig = session.imRequest.getVal("cOpOrig");
	    if(!("MultiCheckIn".equals(oper)||"MultiCheckIn".equals(operOrig))) {
		return "&nbsp";
	    }

            StringBuffer html = new StringBuffer(1024);
            // 'Skip' is posted through saveForm just like the save buttons, so the form's current
            // fields travel with the skip request.
            html.append(indent+"<A HREF=\"javascript:doSubmit(self.document.saveForm,'Skip');\" "+
                        "onMouseOver=\"window.status='Skip'; return true\">");
            html.append(Button.getJsButton(ds.getSession(),  "Skip", ""));
            html.append("</a>\n");
            return html.toString();
        } else {
            return "&nbsp;";
        }
    }
}
