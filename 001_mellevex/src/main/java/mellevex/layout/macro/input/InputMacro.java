package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

/**
 * A macro that lets the value of a field be edited (in "editonly" mode).
 */
public abstract class InputMacro extends Macro
{
    public InputMacro(LayoutPart parent)
    {
        super(parent);
    }

    /** @return the name of the field for messages */
    protected abstract String getFieldName();

    /** @return the current value of the field */
    protected abstract String getValue(LayoutDataSource ds);

    public abstract FieldPointer getFieldPointer();

    /** @return the id of the HTML element to focus, null if there is none */
    public abstract String getFocusID(DBLayoutDataSource ds);

    /**
     * Tells the validator about this input if its current value is empty.
     */
    public void checkMandatory(Validator validator, LayoutDataSource ds)
    {
        String value = getValue(ds);
        if (value == null || value.trim().length() == 0)
        {
            validator.checkMand(getFieldPointer(), getFieldName());
        }
    }
}
