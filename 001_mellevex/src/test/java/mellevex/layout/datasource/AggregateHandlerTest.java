/*
 * Tests AggregateHandler, which aggregates the values that the macro "v" shows into slots, one per
 * display of the aggregate. layout() builds three TextLabelMacros, "before", "v" and "after", and
 * handler() attaches an aggregate over "{v}" to the "before" or the "after" macro. The tests feed
 * values through macroAccessed as rendering would. They then check getValue, the slot changes made
 * by pointerAltered, and the replay from the first slot after reset.
 */
package mellevex.layout.datasource;

import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The aggregate of one macro's values, per slot: a slot is what one display of the aggregate shows.
 */
public class AggregateHandlerTest
{
    /** A layout "before, aggregated, after": two labels showing aggregates around the macro "v". */
    static List<Macro> layout() throws Exception
    {
        LayoutRoot root = new LayoutRoot("generic");
        // getMacro adds each macro it builds to out, so indexes 0, 1 and 2 are "before", "v" and
        // "after".
        List<Macro> out = new ArrayList<Macro>();
        for (String id : new String[]{"before", "v", "after"})
        {
            Macro m = Macro.getMacro("TextLabelMacro content:report_x", out, root);
            m.setID(id);
            root.addContent(m);
        }
        return out;
    }

    static AggregateHandler handler(LayoutPart display, String function) throws Exception
    {
        return new AggregateHandler(new FieldPointer(display, function + "[{v}]"));
    }

    @Test
    public void valuesShownBeforeTheAggregateGoToItsCurrentSlot() throws Exception
    {
        List<Macro> l = layout();
        AggregateHandler sum = handler(l.get(2), "sum");
        AggregateHandler avg = handler(l.get(2), "avg");
        AggregateHandler max = handler(l.get(2), "max");
        for (AggregateHandler h : new AggregateHandler[]{sum, avg, max})
        {
            // With the display after "v", values 4 and 3 go to the current slot: sum 7, avg 3.5,
            // max 4.
            h.macroAccessed("4");
            h.macroAccessed("3");
        }
        assertEquals("7", sum.getValue());
        assertEquals("3.5", avg.getValue());
        assertEquals("4", max.getValue());
        // a pointer change after the value was read starts a new slot; a second one does not
        sum.pointerAltered();
        sum.pointerAltered();
        sum.macroAccessed("10");
        assertEquals("10", sum.getValue());
        // played back from the first slot
        sum.reset();
        // reset replays from the first slot (7); the next pointerAltered moves to the slot holding
        // 10.
        assertEquals("7", sum.getValue());
        sum.pointerAltered();
        assertEquals("10", sum.getValue());
    }

    @Test
    public void valuesShownAfterTheAggregateGoToTheSlotShownBefore() throws Exception
    {
        List<Macro> l = layout();
        AggregateHandler count = handler(l.get(0), "count");
        AggregateHandler lexmin = handler(l.get(0), "lexmin");
        // Before any value, count is "0" but lexmin is null.
        assertEquals("0", count.getValue());
        assertNull(lexmin.getValue());
        for (String v : new String[]{"b", null, "a"})
        {
            count.macroAccessed(v);
            lexmin.macroAccessed(v);
        }
        count.reset();
        lexmin.reset();
        // The null is counted, making 3, and for lexmin it is taken as "", which sorts below "a".
        assertEquals("3", count.getValue());
        assertEquals("", lexmin.getValue());
        try
        {
            // A fresh handler whose value was never read has no slot, so the value is refused.
            handler(l.get(0), "min").macroAccessed("1");
            fail("a value before the aggregate was shown");
        }
        catch (RuntimeException e)
        {
            // no slot was shown yet to add it to
            assertEquals("", e.getMessage());
        }
        AggregateHandler min = handler(l.get(2), "min");
        try
        {
            min.macroAccessed("x");
            fail("a string in min");
        }
        catch (RuntimeException e)
        {
            // min takes only integers; the message names the value, the function and the display's
            // id.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Non-integer value (x) aggregated: min in after"));
        }
    }
}
