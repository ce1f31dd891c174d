package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.jsputil.ReportToolbox;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Button;

/**
 * A button to initiate a redictation.
 */
public class RedictationButtonMacro extends ButtonMacro {

    private static final FieldPointer SOPIUID = new FieldPointer("addendum", "sopiuid");
    private static final FieldPointer INTID = new FieldPointer("addendum", "intid");
    private static final FieldPointer TYPEID = new FieldPointer("addendum", "typeid");
    private static final FieldPointer STATID = new FieldPointer("addendum", "statid");
    private static int counter = 0;

    private static int getCounter() {
    	try {counter++;}catch (Throwable t) {counter=0;}
    	return counter;
    }
    
    /**
     * Ctor
     */
    public RedictationButtonMacro(LayoutPart lp) {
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
	    throw new IMException ("Redictate button may not be added to externals!");
    }
    
    /**
     * Returns the button html.
     * The button is shown in stat "TRANSCRIBED", and only for users with 'J' in regRights
     * and "true" in bApproveRight.
     *
     * In "batch approving" mode, the button is only displayed for the requested "cIntID", if one is given.
     */
    public String getHtml(String indent, String mode, LayoutDataSource ds, String currentRep) {
	String stat = ds.getValue(STATID,"CREATED");
	String intid = ds.getValue(INTID);
	boolean hasApproveRright = ds.getSession().regRights.indexOf(74)!=-1
	    && "true".equals(ds.getSession().sessionVariables.getProperty("bApproveRight"));

	if("TRANSCRIBED".equals(stat) && hasApproveRright) {
	    if("batch approving".equals(mode)) {
		String referingintid = ds.getSession().request.getParameter("cIntID");
		if(referingintid!=null && referingintid.length() > 0 && !referingintid.equals(intid)) {
		    return "";
		}
	    }
	    String sopiuid = ds.getValue( SOPIUID);
	    String typeid = ds.getValue( TYPEID);
	    // one form name per button, shared by the form and its link
	    String formSuffix = "_" + getCounter();
	    StringBuffer html = new StringBuffer(256);
	    html.append(indent+"<FORM action=\"/cases/redictate.jsp\" name=\"redictateForm"+formSuffix+"\" method=post>\n");
	    indent = indent(indent);
	    html.append(indent+"<INPUT type=\"hidden\" name=\"int0_sopiuid\" value=\""+sopiuid+"\">\n");
	    html.append(indent+"<INPUT type=\"hidden\" name=\"int0_typeid\" value=\""+typeid+"\">\n");
	    if("batch approving".equals(mode)) {
		// pass the batch approving context along:
		html.append(indent+"<INPUT type=\"hidden\" name=\"batch_approve_context\" value=\""+ds.getSession().imRequest.m_context+"\">\n");
	    }
	    html.append(ReportToolbox.getCommonHidden(ds.getSession(), indent)+"\n");
	    indent = unIndent(indent);
	    html.append(indent+"</FORM>\n");
	    html.append(indent+"<A HREF=\"javascript:doSubmit(self.document.redictateForm"+formSuffix+",'Redictate');\" ");
	    html.append("onMouseOver=\"window.status='Redictate'; return true\">\n");
	    indent = indent(indent);
	    html.append(indent+Button.getJsButton(ds.getSession(), "Redictate", "")+"\n");
	    indent = unIndent(indent);
	    html.append(indent+"</a>\n");
	    return html.toString();
	}
	return "";
    }

}
