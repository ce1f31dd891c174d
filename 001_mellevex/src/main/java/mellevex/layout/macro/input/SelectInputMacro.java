/*
 * Renders a drop-down for one column, with options taken either from a list file or from the
 * values of a database column, as chosen by the "range" property. checkProperties runs the
 * parent's checks first and then parses "range" into m_sRangeType and m_sRangeID, which getHtml
 * reads. Read-only rendering shows the HTML-encoded value. Edit rendering emits a select whose id
 * matches getFocusID.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.FieldValuesResult;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

public class SelectInputMacro extends GenericDBInputMacro {
    public static final String TAQUERYDB = "TADB";
    public static final String TAQUERYCFG = "TACFG";
    protected static final String RANGE = "range";
    /**
     * The range fields start empty and are filled by checkProperties. For a FILE range m_sRangeID
     * holds a list file name; for a DB range it holds a composed form input name, and m_rangeField
     * points at the column that supplies the values.
     */
    private String m_sRangeType = "";
    private String m_sRangeID = "";
    private FieldPointer m_rangeField;

    public SelectInputMacro(LayoutPart parent) {
        super(parent);
    }

    public void checkProperties() throws IMException {
        super.checkProperties();
        String suffix = this.getID() == null ? "" : (" " + this.getID());

        String s = getProperty(RANGE);
        if (s == null || s.length() == 0) {
            throw new IMException("The required property \"" + RANGE + "\" is missing in " + this.getClass().getName() + suffix);
        }

        // Examples: "FILE:" uses the own field id, so field X gives "X.lst"; "FILE:colors" gives
        // "colors.lst"; "FILE:colors.lst" stays unchanged.
        if (s.startsWith("FILE:")) {
            m_sRangeType = TAQUERYCFG;
            m_sRangeID = s.substring(5);
            if (m_sRangeID.length() < 1) {
                m_sRangeID = this.m_field.m_sfieldID;
            }
            if (!m_sRangeID.endsWith(".lst")) {
                m_sRangeID = m_sRangeID + ".lst";
            }
            return;
        }

        //DB
        if (!s.startsWith("DB:")) {
            throw new IMException("The required property \"" + RANGE + "\" is malformed (" + s + ") in " + this.getClass().getName() + suffix);
        }

        // "DB:" alone takes the option values from this macro's own field. "DB:other" resolves
        // "other" relative to this macro.
        m_sRangeType = TAQUERYDB;
        m_sRangeID = s.substring(3);
        m_rangeField = m_field;
        if (m_sRangeID.length() > 0) {
            m_rangeField = new FieldPointer(this, m_sRangeID);
        }

        // m_sRangeID is replaced by the form input name composed for an instance "x" of the range
        // field.
        FieldInstancePointer iptr = new FieldInstancePointer(m_rangeField, "x");
        m_sRangeID = iptr.composeFormInputName();
    }

    public String getHtml(String indent, String mode, LayoutDataSource ds1, String renderStuff) {
        if (!(ds1 instanceof DBLayoutDataSource)) {
            throw new RuntimeException();
        }
        DBLayoutDataSource ds = (DBLayoutDataSource) ds1;

        // Defaulting to "" keeps the equality checks below null-free and renders a missing value
        // as empty text.
        String dbpar = ds.getValue(this.m_field, "");

        // read-only?
        if (!mode.equals("editonly") || !ds.isEditable(m_field)) {
            return Helper.htmlEncode(dbpar);
        }

        // editable
        StringBuffer out = new StringBuffer("");

            String id = ds.getFormInputName(m_field);

            // A FILE range reads options from the list file; any other range reads the values of
            // the range column.
            boolean doFilter =  TAQUERYCFG.equals(m_sRangeType);

            // Declares a per-input JavaScript variable that marks this control's input type as
            // "selectQE".
            out.append("<script language=javascript>var inputType_"+id+"=\"selectQE\";</script>\n");

            String newSel = "";
            if (m_bshouldRefresh) 
              newSel = " onChange='refresh(self.document.saveForm, this)'";

            Result tadata;
            String thisField;
            if (doFilter) {
              tadata = new ConfigFileResult(m_field.m_sfieldID, m_sRangeID, "", true, false);
              thisField = m_field.m_sfieldID;
            } else {
            	TableParams params = new TableParams();
            	params.setPageSize(-1);
            	params.setDefaultFields( new String[]{m_rangeField.m_sfieldID} );
              tadata = new FieldValuesResult(params, m_rangeField.m_source.m_stable, m_rangeField.m_sfieldID, false);
              thisField = this.m_rangeField.m_sfieldID; 
            }
            
            // The select is named "qe_" plus the input name, and its id is the input name plus
            // "sel", which is the id getFocusID returns. origval carries the encoded current
            // value.
            out.append("<select name=\"qe_"+id + "\" id=\"" +id + "sel\"" + newSel + " justselect=true origval=\""+Helper.htmlEncode(dbpar)+"\">\n");

            // The blank "---" option appears only when the current value is empty and "emptyinit"
            // is exactly "true".
            if ("".equals(dbpar) && "true".equals(getProperty("emptyinit"))) out.append("  <option value=\"\" selected>---</option>\n");


            while (tadata.next()) {
              String aline=tadata.getValue(thisField);
              // An option is marked selected only when it equals the current value exactly. When
              // the current value is not among the options, none is marked.
              String selectedAttr=dbpar.equals(aline)?" selected":"";
              String shown = Helper.htmlEncode(aline);
              out.append("  <option value=\""+shown+ "\""+selectedAttr+">"+shown+"</option>\n");
            }
            out.append("</select>\n");
              
            return out.toString();
    
    }

    public String getFocusID(DBLayoutDataSource ds) {
        return ds.getFormInputName(m_field) + "sel";
    }
}
