/*
 * Renders an input for one database column named by "content". It does this either through the
 * column's type or through a slave macro that the column's types config file names under the
 * "genericMacro" key. checkProperties has to run first: it resolves the field pointer, database
 * name and type, then calls syncMacro. syncMacro builds or drops the slave and copies this macro's
 * properties into it, except the keys in DONTMERGEPROPS. getHtml2 calls syncMacro again before
 * each render, so a changed signature in the config file takes effect there. With no slave, the
 * column type renders plain text when read-only and an input field, with options from getExtraPar,
 * otherwise.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class GenericDBInputMacro extends InputMacro {

    public static final String ROWS = "rows";
    public static final String COLS = "cols";
    public static final String INPUTLENGTH = "inputLength";
    public static final String MAXVALUELENGTH = "maxValueLength";
    public static final String MACROTYPE = "genericMacro";

    // these tags should not be inherited from the top level but remains with the slave
    private static final Set<String> DONTMERGEPROPS = new HashSet<>();

    static {
        DONTMERGEPROPS.add("content");
        DONTMERGEPROPS.add("VR");
        DONTMERGEPROPS.add("type");
        DONTMERGEPROPS.add("subtype");
    }

    protected FieldPointer m_field;
    protected String m_sDbName;
    protected IMType m_colType;
    protected boolean m_bshouldRefresh = false;

    private InputMacro m_mSlaveMacro = null; // configured per colid in the types config file
    private String m_sMacroSignature = ""; // the signature that was last read into m_mSlaveMacro

    /**
     * Reads the column's ".cfg" file from the CONF path and also passes a second path under
     * CLASSES_HOME to getConfigProperties. A missing "genericMacro" key yields "", which the
     * callers treat as "no slave macro".
     */
    private String getMacroSignature() {
        Properties vocProps = IMEnv.getConfigProperties(IMEnvBase.getEnv("CONF") + "/types/" + m_field.m_sfieldID + ".cfg",
                IMEnvBase.getEnv("CLASSES_HOME") + "/mellevex/types/config/" + m_field.m_sfieldID + ".cfg");
        return vocProps.getProperty(GenericDBInputMacro.MACROTYPE, ""); // return empty string as default == no replacement
    }

    /**
     * Synchronized so that the signature comparison and the replacement of m_mSlaveMacro happen as
     * one step for concurrent callers on the same instance.
     */
    private synchronized void syncMacro() throws IMException {
        // self-recursion prevention: don't allow a generic macro to sync with an other one
        if (m_parent instanceof Macro)
        {
            m_mSlaveMacro = null;
            return;
        }

        String macroSignature = getMacroSignature();

        if (macroSignature.length() > 0) {
        }

        // m_sMacroSignature starts as "", so for a column with no configured macro the first call
        // already returns here and m_mSlaveMacro stays null.
        if (m_sMacroSignature.equals(macroSignature)) {
            return; // if the signature hasn't changed, we don't have to re-instantiate the macro.
        }

        m_sMacroSignature = macroSignature;

        if ("".equals(macroSignature)) {
            m_mSlaveMacro = null; // this field is of plain type
            return;
        }

        List list = new ArrayList();

        try {
            // getMacro parses the signature and adds the macros it creates to the list, with this
            // macro as parent; only the first entry is used as the slave.
            Macro.getMacro(macroSignature, list, this);
        } catch (IMException e) {
            // The column id and signature are added to the message so a bad types config entry can
            // be traced to its column.
            throw new IMException("The configuration for colid " + m_field.m_sfieldID
                    + " generated the macro \"" + macroSignature + "\" causing: "
                    + e.getMessage());
        }

        // The configured macro must be an InputMacro; any other macro type fails this cast with a
        // ClassCastException.
        m_mSlaveMacro = (InputMacro) list.get(0);

        // transfer all missing parameters
        Enumeration enu = this.properties.keys();
        while (enu.hasMoreElements()) {
            String key = (String) enu.nextElement();
            if (DONTMERGEPROPS.contains(key)) {
                continue;
            }
            // Copied values override whatever the slave had for the same keys, so layout settings
            // such as rows or cols reach the slave.
            m_mSlaveMacro.setProperty(key, getProperty(key));
        }

    }

    public GenericDBInputMacro(LayoutPart parent) {
        super(parent);
    }

    public void checkProperties() throws IMException {
        String suffix = this.getID() == null ? "" : (" " + this.getID());

        // Refresh is switched on only when the property is exactly "true"; any other value, or no
        // value, leaves it off.
        m_bshouldRefresh = "true".equals(getProperty("refresh"));
        String a = this.getProperty("content");
        if (a == null) {
            throw new IMException("Required property \"content\" missing in " + this.getClass().getName() + suffix + "!");
        }

        // The pointer is resolved relative to this macro, which lets "content" omit parts that the
        // surrounding layout provides.
        m_field = new FieldPointer(this, a);

        m_sDbName = IMBaseFieldManager.staticGetDbName(m_field.m_sfieldID);

        // An empty database name is rejected like a missing one, because the column cannot be read
        // or written without it.
        if (m_sDbName == null || m_sDbName.length() == 0) {
            throw new IMException("DBNAME for colid \"" + m_field.m_sfieldID
                    + "\" could not be found in " + this.getClass().getName()
                    + suffix + "!");
        }

        // An explicit "VR" property overrides the type registered for the column id.
        String vr = getProperty("VR");
        if (vr != null) {
            m_colType = IMType.getTypeFor(vr);
        } else {
            m_colType = IMType.getTypeForColid(m_field.m_sfieldID);
        }

        // The slave is built and given the merged properties before its own checkProperties runs,
        // so it validates the inherited values as well.
        syncMacro();

        if (m_mSlaveMacro != null) {
            m_mSlaveMacro.checkProperties();
        }

    }

    public String getHtml(String indent, String mode, LayoutDataSource ds, String renderStuff) {
        if (!(ds instanceof DBLayoutDataSource)) {
            // Fails at render time instead of producing output, because reading values and
            // checking editability need the database-backed source.
            throw new RuntimeException(this.getClass().getName() + " should be used with a DBLayoutDataSource.");
        }
        return getHtml2(indent, mode, (DBLayoutDataSource) ds, renderStuff);
    }

    public String getValue(DBLayoutDataSource ds) {
        return ds.getValue(m_field);
    }

    /**
     *    @param mode    the render mode, e.g. "editonly"
     *    @param ds      data source used to check whether the field is editable
     */
    public boolean isReadOnly(String mode, DBLayoutDataSource ds) {
        // A field counts as editable only when the mode is "editonly" and the data source allows
        // editing it; every other mode is read-only.
        return !mode.equals("editonly") || !ds.isEditable(m_field);
    }

    /**
     * Builds the option set passed to the type's inputField. The refresh flag adds a JavaScript
     * onChangeUrl. The four size keys are copied only when set on this macro. "EmptyInit" is added
     * when the render settings contain "isNew".
     */
    protected Properties getExtraPar(String renderStuff) {
        Properties result = new Properties();

        if (m_bshouldRefresh) {
            result.setProperty("onChangeUrl", "javascript:refresh(self.document.saveForm, this);");
            result.setProperty("refresh", "true");
        }

        if (this.properties.containsKey(INPUTLENGTH)) {
            result.setProperty(INPUTLENGTH, this.getProperty(INPUTLENGTH));
        }
        if (this.properties.containsKey(ROWS)) {
            result.setProperty(ROWS, this.getProperty(ROWS));
        }
        if (this.properties.containsKey(COLS)) {
            result.setProperty(COLS, this.getProperty(COLS));
        }
        if (this.properties.containsKey(MAXVALUELENGTH)) {
            result.setProperty(MAXVALUELENGTH, this.getProperty(MAXVALUELENGTH));
        }

        if (this.getRenderStuff(renderStuff).containsKey("isNew")) {
            result.setProperty("EmptyInit", "true");
        }

        return result;
    }

    public String getHtml2(String indent, String mode, DBLayoutDataSource ds, String renderStuff) {

        String result;
        try {
            syncMacro();
        } catch (IMException e) {
            // The checked exception is rethrown unchecked because getHtml2 declares no exceptions.
            throw new RuntimeException(e.getMessage());
        }

        if (m_mSlaveMacro == null) {
            String dbval = getValue(ds);
            String inputName = ds.getFormInputName(m_field);
            if (isReadOnly(mode, ds)) {
                result = m_colType.displayText(dbval);
            } else {
                try {
                    result = m_colType.inputField(inputName, dbval, getExtraPar(renderStuff), IMBaseFieldManager.DEFAULTFIELDMANAGER,
                            // make displayOnly = false 
                            // so that an inputbox is being generated
                            false, ds.getSession());
                }
                catch (IOException e) {
                    // The stack trace text of an IOException is returned in place of the input
                    // control.
                    result = Helper.throwable2String(e);

                }
            }
        } else {
            // the slave macro finds out on its own whether or not it's readonly
            result = m_mSlaveMacro.getHtml(indent, mode, ds, renderStuff);
        }
        return result;
    }

    public void init() throws IMException {
    }

    public String getStyleClass(String mode) {
        // The inherited style class takes precedence; "LayoutInput" is used only when it is empty.
        String result = super.getStyleClass(mode);
        if (result.length() > 0) {
            return result;
        } else {
            return "LayoutInput";
        }
    }

    protected String getFieldName() {
        return this.getFieldUIName(this.m_field.m_sfieldID);
    }

    public FieldPointer getFieldPointer() {
        return new FieldPointer(m_field);
    }

    protected String getValue(LayoutDataSource ds) {
        return ds.getValue(this.m_field);
    }

    public String getFocusID(DBLayoutDataSource ds) {
        // Checks editability as if the mode were "editonly". The order is: null when read-only,
        // then the slave's focus id, then the column type's focus id, and null when neither
        // exists.
        if (isReadOnly("editonly", ds)) {
            Helper.DEBUG("GenericDBInputMacro.getFocusID", "read-only");
            return null;
        }
        if (m_mSlaveMacro != null) {
            Helper.DEBUG("GenericDBInputMacro.getFocusID", "calling slave macro " + m_mSlaveMacro.getClass().getName());
            return m_mSlaveMacro.getFocusID(ds);
        } else if (m_colType != null) {
            Helper.DEBUG("GenericDBInputMacro.getFocusID", "calling type " + m_colType.getClass().getName());
            return m_colType.getInputFocusID(ds.getFormInputName(m_field));
        } else {
            Helper.DEBUG("GenericDBInputMacro.getFocusID", "just returning null");
            return null;
        }

    }

}
