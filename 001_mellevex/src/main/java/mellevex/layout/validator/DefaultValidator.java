/*
 * Before validation, it walks the layout tree from its root and reads each InputMacro's
 * "mandatory" property to mark fields as mandatory. It then turns the validator's message lists
 * into request properties. Errors, preceded by the entries of m_access, go to "validatorErrors";
 * warnings and delete warnings go to "validatorWarnings". validate and deleteValidate add no
 * checks of their own. makeLogs writes each message line to the info log, and getValue resolves an
 * ID against the current data source.
 */
package mellevex.layout.validator;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.input.InputMacro;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * The validator used when no other is configured: an input whose "mandatory" property is "error"
 * must not be left empty, one with "warning" should not. The messages are handed to the page as
 * the request properties "validatorErrors" and "validatorWarnings".
 */
public class DefaultValidator extends Validator
{
    public static final String MANDATORY = "mandatory";
    public static final String ERRORS = "validatorErrors";
    public static final String WARNINGS = "validatorWarnings";

    public DefaultValidator()
    {
    }

    protected void preValidate()
    {
        // Starting at the layout root means every part of the layout tree is visited once.
        markMandatory(m_layoutRoot);
    }

    private void markMandatory(LayoutPart part)
    {
        if (part instanceof InputMacro)
        {
            String mand = part.getProperty(MANDATORY);
            FieldPointer fp = null;
            // An input that throws a RuntimeException here has no usable field; it is logged at
            // debug level and skipped, so the walk goes on.
            try
            {
                fp = ((InputMacro) part).getFieldPointer();
            }
            catch (RuntimeException e)
            {
                Helper.DEBUG("DefaultValidator", part + " has no field: " + e);
            }
            // Only the two mandatory markers set anything; any other value, null included, leaves
            // the field unmarked. setMandatory gets true for the error marker and false for the
            // warning one.
            if (fp != null && (MANDATORYERR.equals(mand) || MANDATORYWARN.equals(mand)))
            {
                setMandatory(fp, MANDATORYERR.equals(mand));
            }
        }
        // Children are visited even below an InputMacro, so inputs nested anywhere are found.
        for (LayoutPart child : part.getChildren())
        {
            markMandatory(child);
        }
    }

    protected void validate()
    {
    }

    protected void deleteValidate()
    {
    }

    protected boolean doErrors(IMSession session, LayoutDataSource ds, MessageList error, String affectedLayoutPart)
    {
        // The m_access entries come first, then the errors; building a new list leaves both
        // sources unchanged.
        List<String> all = new ArrayList<String>(m_access);
        all.addAll(error);
        session.imRequest.setProperty(ERRORS, all.toArray(new String[0]));
        return true;
    }

    protected void doWarnings(IMSession session, LayoutDataSource ds, MessageList warning, String affectedLayoutPart, String layoutCode)
    {
        session.imRequest.setProperty(WARNINGS, warning.toArray(new String[0]));
    }

    protected void doDeleteWarnings(IMSession session, LayoutDataSource ds, MessageList warning, String affectedLayoutPart)
    {
        // Delete warnings use the same property as ordinary warnings, so whichever is set last is
        // what the page sees.
        session.imRequest.setProperty(WARNINGS, warning.toArray(new String[0]));
    }

    protected void noWarnings(IMSession session, LayoutDataSource ds, String layoutCode)
    {
    }

    protected void makeLogs(IMSession session, LayoutDataSource ds, MessageList e, String layoutCode, String errorCode)
    {
        for (String line : e)
        {
            Helper.INFOLOG(layoutCode + " " + errorCode + " (" + session.regID + "): " + line);
        }
    }

    /**
     * @return the value of a colid (DB layouts) or of a field description such as
     *         "report_findings", null if unknown
     */
    public String getValue(String ID)
    {
        // A DB data source looks the colid up directly. Any other source needs the ID parsed as a
        // field description from the layout root, and a parse failure gives null.
        if (m_dataSource instanceof DBLayoutDataSource)
        {
            return ((DBLayoutDataSource) m_dataSource).getValue(ID);
        }
        try
        {
            return m_dataSource.getValue(new FieldPointer(m_layoutRoot, ID));
        }
        catch (IMException e)
        {
            return null;
        }
    }
}
