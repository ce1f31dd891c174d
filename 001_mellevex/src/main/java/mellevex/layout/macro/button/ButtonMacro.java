package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.macro.Macro;

/**
 * A macro that shows a button of the form.
 */
public abstract class ButtonMacro extends Macro
{
    public ButtonMacro(LayoutPart parent)
    {
        super(parent);
    }
}
