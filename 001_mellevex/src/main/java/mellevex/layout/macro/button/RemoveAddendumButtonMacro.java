package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.Button;

/**
 * A button to remove an existing addendum.
 * Only the last addendum of the stack can be removed.
 */
public class RemoveAddendumButtonMacro extends ButtonMacro {

    private static final FieldPointer SOPIUID = new FieldPointer("addendum", "sopiuid");
    private static final SourcePointer ADDENDUM = new SourcePointer("addendum");
    
    /**
     * Ctor
     */
    public RemoveAddendumButtonMacro(LayoutPart lp) {
	super(lp);
    }

    /**
     * {@inheritDoc}
     */
    public void checkProperties() throws mellevex.exception.IMException {}

    /**
     * {@inheritDoc}
     */
    public void init() throws mellevex.exception.IMException {}

    /**
     * {@inheritDoc}
     */
    public void check() throws mellevex.exception.IMException {
	// not allowed in externals type:
	if(isInType("external"))
	    throw new IMException ("Unfinal button may not be added to externals!");
    }
    
    /**
     * Returns the button html.
     * This is to be used within the "addendum" repeatingType only.
     * The button is shown for users with either '@' or 'A' in the regRights,
     * and only if the current addendum is the last one.
     */
    public String getHtml(String indent, String mode, LayoutDataSource ds, String currentRep) {
	boolean bAllRight = ds.getSession().regRights != null && (ds.getSession().regRights.indexOf(64)>-1 || ds.getSession().regRights.indexOf('A')>-1);

	if(bAllRight) {
	    int currentid = ds.getRepeatPointer(ADDENDUM);
	    int lastid    = ds.getRepeatCount(ADDENDUM)-1;
	    if(currentid==lastid) {
		String sopiuid = ds.getValue( SOPIUID);
		StringBuffer html = new StringBuffer(512);
		html.append(indent+"<A HREF=\"/cases/deleteAddendum.jsp?cSOPIUID="+sopiuid+"\" ");
		html.append("onMouseOver=\"window.status='Unfinal'\">\n");
		indent = indent(indent);
		html.append(indent+Button.getJsButton(ds.getSession(), "Delete", "")+"\n");
		indent = unIndent(indent);
		html.append(indent+"</a>\n");
		return html.toString();
	    }
	}
	return "";
    }
}
