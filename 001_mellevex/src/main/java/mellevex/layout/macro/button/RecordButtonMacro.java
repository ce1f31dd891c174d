package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/** <p>After this kind of button has been pressed a record
 * of a repeating group will be added or deleted.</p>
 *
 *
 * <p>Properties: <br>
 * "oper": (required) must be <code>Add</code> or <code>Del</code>, the kind of operation to perform
 * on the table.<br>
 * "table": (required unless "oper"==Del, in which case optional)
 * the table to use for a "Add" or "Del" operation.
 * This must be the LDS name of the joined table to connect the new record to.<br>
 *
 * <p>For a "Del" operation without a "table" property, the table of the
 * enclosing repeating type is used.</p>
 *
 * EXAMPLE proplist for getting a new record of table dicomGSPS:
 * oper:Add table:dicomGSPS
 */

public class RecordButtonMacro extends ButtonMacro {

    /** The property by which the table for record operations is set.
     */
    protected static final String RECORDDESC = "table";

    /** The property by which the operation RECORDOPERADD/DEL is set.
     */
    public static final String EDITRECORDOPER = "oper";

    /** Property value for performing an add operation.
     */
    protected static final String RECORDOPERADD = "Add";

    /** Property value for performing a del operation.
     */
    public static final String RECORDOPERDEL = "Del";

    /** Valid values for property {@link #EDITRECORDOPER}.
     */
    private static Set<String> VALIDOPERSET = new HashSet();

    static {
        VALIDOPERSET.add(RECORDOPERADD);
        VALIDOPERSET.add(RECORDOPERDEL);
    }

    private static Properties IMAGENAMES = new Properties();

    static {
        IMAGENAMES.setProperty(RECORDOPERADD, "recadd");
        IMAGENAMES.setProperty(RECORDOPERDEL, "recdelete");
    }


    /**Performs an add or del operation of a record based on the request parameters.
     *
     * <br>"cOp": operation ("Record" + oper + "_" + form input name of a FieldInstancePointer)
     * <br>"cFIDColid": the colid to set with the given id's on added records
     * <br>"cID": (repeated) the id's to use
     *
     * @param source the source we start from
     * @param session the session in which to perform the operation;
     * used to
     * <ul>
     * <li>find the request parameters,</li>
     * <li>store the refreshing information in the request properties.</li>
     * </ul>
     * @return true if successful operation(s).
     */
    public static boolean doRecordOperation(DBLayoutDataSource source, IMSession session ) {
        String oper = session.request.getParameter("cOp");
        String fidcolid = session.request.getParameter("cFIDColid");
        if (oper != null && oper.startsWith("Record")) {
            Helper.DEBUG("RecordButtonMacro.doRecordOperation", "oper=\"" + oper + "\"");
            String operDescriptor = oper.substring(6);
            int fieldSep = operDescriptor.indexOf('_');
            if (fieldSep < 0) {
                Helper.DEBUG("RecordButtonMacro.doRecordOperation",
                             "The parameter \"cOp\" does not seem to contain a valid operDescriptor. (1)");
                return false;
            }
            FieldInstancePointer fip = FieldInstancePointer.decomposeFormInputName(operDescriptor.substring(fieldSep+1));
            Helper.DEBUG("RecordButtonMacro.doRecordOperation", "fp=\"" + fip + "\"");
            if (fip == null) {
                Helper.DEBUG("RecordButtonMacro.doRecordOperation",
                             "The parameter \"cOp\" does not seem to contain a valid FieldPointer.");
                return false;
            } else {
                String sTable = fip.m_source.m_stable;
                List rowIDs = fip.m_rowIDs;
                String sfieldID = fip.m_sfieldID;
                String operToDo = operDescriptor.substring(0, fieldSep);
                if(!VALIDOPERSET.contains(operToDo)){
                    Helper.DEBUG("RecordButtonMacro.doRecordOperation",
                                 "The parameter \"cOp\" contains an invalid operation \""+operToDo+"\"");
                    return false;
                }
                DBLDSRecord parent = null;
                List sourceUHTs = null;

                DBLDSEntry entry = source.getEntry();
                if (RECORDOPERDEL.equals(operToDo)) {
                    parent = entry.getRecord(sfieldID, rowIDs).getParent();

                    // where to call next editlist :
                    sourceUHTs = parent == null ? new Vector() : Arrays.asList(IMBaseFieldManager.getCommonFields(parent.m_stable, sfieldID));

                    entry.getRecord(sfieldID, rowIDs).setDeleted();
                    session.imRequest.setProperty("refreshType", "recDel");
                    if (parent != null) {
                        session.imRequest.setProperty("refreshingRecParent",
                                                      (new RecordPointer(parent.m_stable, parent.m_rowID)).encode());
                    }
                } else if (RECORDOPERADD.equals(operToDo)) {
                    session.imRequest.setProperty("refreshType", "recAdd");
                    parent = entry.getRecord(sTable, rowIDs);
                    session.imRequest.setProperty("refreshingRecParent",
                                                  (new RecordPointer(parent.m_stable, parent.m_rowID)).encode());

                    // where to call next editlist :
                    sourceUHTs = Arrays.asList(IMBaseFieldManager.getCommonFields(parent.m_stable, sfieldID));

                    Helper.DEBUG("RecordButtonMacro.doRecordOperation", " \""+operToDo+"\"");
                    String[] groupID = session.imRequest.getVals("cID");
                    if (groupID != null && groupID.length != 0) {
                        List refreshingRecs = new Vector();
                        for (int i = 0; i < groupID.length; i++) {
                            DBLDSRecord record = entry.addRecord(sfieldID, parent);
                            record.setValue(fidcolid, groupID[i]);
                            refreshingRecs.add((new RecordPointer(record.m_stable, record.m_rowID)).encode());
                        }
                        parent.setID(parent.m_rowID);
                        session.imRequest.setProperty("refreshingRecs", (String[])refreshingRecs.toArray(new String[0]));
                    } else {
                        DBLDSRecord record = entry.addRecord(sfieldID, parent);
                        Helper.DEBUG("new Record: " + record);
                        session.imRequest.setProperty("refreshingRecs",
                                                      (new RecordPointer(record.m_stable, record.m_rowID)).encode());
                    }
                    Helper.debugTrace();
                } else {
                    return false;
                }

                // jump to next field to input :
                if (sourceUHTs.size() > 0) {
                    FieldInstancePointer refreshingField =
                        new FieldInstancePointer(parent.m_stable, parent.m_rowID, ((String[])sourceUHTs.get(0))[1]);
                    session.imRequest.setProperty("refreshingField", refreshingField.composeFormInputName());
                }
                return true;
            }

        } else {
            Helper.DEBUG("RecordButtonMacro.doRecordOperation",
                         "The parameter \"cOp\" does not seem to contain a valid operDescriptor. (0)");
            return false;
        }
    }


    private String m_sparentTable;
    private String m_sjoinedTable;
    /** The defined operation.
     * Property value taken from property EDITRECORDOPER.
     * It must be one of the valid values RECORDOPERADD/DEL.
     */
    private String m_soper;
    protected boolean isTableConnectionChecked = false;

    /** Constructor.
     */
    public RecordButtonMacro(LayoutPart lp) {
        super(lp);
    }
    public void init() throws IMException {
    }

    public void checkProperties() throws IMException {
        String id = getID();
        String sidForMsg = (id == null) ? "" : (" " + id);

        m_soper = getProperty(EDITRECORDOPER);
        if (m_soper == null) {
            throw new IMException("Required property \"" + EDITRECORDOPER + "\" missing in RecordButtonMacro"+sidForMsg+"!");
        }
        if (!VALIDOPERSET.contains(m_soper)) {
            throw new IMException("The property \"" + EDITRECORDOPER + "\" contains an invalid value (" + m_soper + "), valid values are "+Helper.array2String(VALIDOPERSET.toArray()));
        }

        String table = getProperty(RECORDDESC);
        if (table == null && RECORDOPERDEL.equals(m_soper)) {
            table = getRepeatingType().m_stable;
        }
        if (table == null) {
            throw new IMException("Required property \"" + RECORDDESC + "\" missing in RecordButtonMacro"+sidForMsg+"!");
        }
        m_sjoinedTable = table;
        m_sparentTable = null;
        isTableConnectionChecked = false;
    }


    /** Returns the button code.
     * In the name of the button there is the recordOperationDescriptor,
     * constructed from the defined operation (EDITRECORDOPER)
     * and a FieldInstancePointer built from the parent table of the joined table.
     */
    public String getHtml(String indent, String mode, LayoutDataSource ds, String currentID) {

        if (!(ds instanceof DBLayoutDataSource)) {
            throw new RuntimeException("GenericDBInputMacro should be used with a DBLayoutDataSource.");
        }
        DBLayoutDataSource dbds = (DBLayoutDataSource)ds;

        // the parent table is determined once, on first use
        if(!isTableConnectionChecked){
            if (m_sparentTable == null) {
                m_sparentTable = dbds.getParentOf(m_sjoinedTable);
                if (m_sparentTable == null) {
                    throw new RuntimeException("Invalid value of property \"" + RECORDDESC + "\" (" + m_sjoinedTable + "), parent table could not be determined in AddRecordButtonMacro " + getID() + "!");
                }
            }
            isTableConnectionChecked = true;
        }

        if (!mode.equals("editonly")) {
            return "&nbsp;";
        }

        FieldInstancePointer fp = new FieldInstancePointer( m_sparentTable, dbds.getIDFieldVals("Add".equals(m_soper) ? m_sparentTable : m_sjoinedTable), m_sjoinedTable);
        String fpID = "Record" + m_soper + "_" + fp.composeFormInputName();
        StringBuffer html = new StringBuffer(1024);
        String command = "doSubmit(self.document.saveForm,'" + fpID + "');\" " +
            "onMouseOver=\"window.status='" + m_soper + " record'; return true";
        html.append(JSHelper.getJsButtonLink(dbds.getSession(),  command, IMAGENAMES.getProperty(m_soper), 24, 24, m_soper + " record"));
        return html.toString();
    }
}
