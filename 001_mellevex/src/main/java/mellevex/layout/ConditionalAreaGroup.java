/*
 * Picks one child area to render for each call, by evaluating each child's "condition" property in
 * document order. checkProperties checks the syntax of every condition when the layout is checked,
 * and getContainedAggregates reports the aggregate fields those conditions use, both with this
 * group as the expression context. At render time, holds evaluates a condition through a
 * ContainerDataSource or a DBLayoutDataSource.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.expression.IMExpressionContext;
import mellevex.expression.IMExpressionContextCDS;
import mellevex.expression.IMExpressionContextDBLDS;
import mellevex.expression.IMExpressionEvaluator;
import mellevex.layout.datasource.ContainerDataSource;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.util.Helper;

import java.util.Set;

/**
 * A group of areas (parts) of which the first one whose "condition" expression holds is shown; a
 * part without a condition always holds. A condition holds when its value is neither empty nor
 * "0" nor "false". The conditions are evaluated in this group, so they may use aggregates.
 */
public class ConditionalAreaGroup extends LayoutPart
{
    public static final String CONDITION = "condition";

    public ConditionalAreaGroup(LayoutPart parent)
    {
        super(parent);
    }

    public void checkProperties() throws IMException
    {
        super.checkProperties();
        for (LayoutPart area : getChildren())
        {
            String condition = area.getProperty(CONDITION);
            if (condition != null)
            {
                // Checking against this group's context makes a bad condition fail when the layout
                // is checked, not later during rendering.
                new IMExpressionEvaluator().checkSyntax(condition, new IMExpressionContextCDS(this));
            }
        }
    }

    public String getHtml(String indent, String mode, LayoutDataSource ds, String renderStuff)
    {
        for (LayoutPart area : getChildren())
        {
            // The first holding child wins, and later children are never evaluated, so the order
            // of the areas sets their priority.
            if (holds(area.getProperty(CONDITION), ds))
            {
                return area.getHtml(indent, mode, ds, renderStuff);
            }
        }
        return "";
    }

    private boolean holds(String condition, LayoutDataSource ds)
    {
        if (condition == null)
        {
            return true;
        }
        String value;
        if (ds instanceof ContainerDataSource)
        {
            // A container source computes the expression itself, with this group as the point of
            // evaluation, so aggregates over its records work.
            value = ((ContainerDataSource) ds).getExprValue(this, condition);
        }
        else
        {
            IMExpressionContext context;
            if (ds instanceof DBLayoutDataSource)
            {
                context = new IMExpressionContextDBLDS((DBLayoutDataSource) ds);
            }
            else
            {
                // Any other data source kind aborts rendering with an unchecked exception.
                throw new RuntimeException("Bad datasource for a ConditionalAreaGroup: " + ds);
            }
            try
            {
                value = new IMExpressionEvaluator().getExpressionValue(condition, context).getValue();
            }
            catch (IMException e)
            {
                Helper.DEBUG("ConditionalAreaGroup", condition + ": " + e.getMessage());
                // An evaluation error counts as false, so the area is skipped, and the error shows
                // only in the debug log.
                value = null;
            }
        }
        // The value is trimmed before comparing, and the comparison is case-sensitive: " 0 "
        // fails, while "FALSE" or "no" holds.
        return value != null && value.trim().length() > 0 && !"0".equals(value.trim()) && !"false".equals(value.trim());
    }

    public Set<StrictFieldPointer> getContainedAggregates()
    {
        Set<StrictFieldPointer> aggregates = super.getContainedAggregates();
        for (LayoutPart area : getChildren())
        {
            String condition = area.getProperty(CONDITION);
            if (condition == null)
            {
                continue;
            }
            // A fresh context for each condition means getUsedFields lists only the fields of that
            // condition.
            IMExpressionContextCDS context = new IMExpressionContextCDS(this);
            try
            {
                new IMExpressionEvaluator().checkSyntax(condition, context);
            }
            catch (IMException e)
            {
                // This method cannot throw IMException, so a syntax error is rethrown unchecked.
                throw new RuntimeException(Helper.toString(e));
            }
            for (FieldPointer f : context.getUsedFields())
            {
                if (f.m_sAggregateFunction != null)
                {
                    aggregates.add(new StrictFieldPointer(f));
                }
            }
        }
        return aggregates;
    }
}
