package mellevex.layout.macro.label;

import mellevex.layout.LayoutPart;
import mellevex.layout.macro.Macro;

/**
 * A macro that shows data without letting it be edited.
 */
public abstract class LabelMacro extends Macro
{
    public LabelMacro(LayoutPart parent)
    {
        super(parent);
    }
}
