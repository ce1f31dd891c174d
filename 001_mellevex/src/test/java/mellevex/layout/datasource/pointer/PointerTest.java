/*
 * Checks the string forms that point at a field instance, a record and a macro instance. Each is
 * composed, decoded back to an equal pointer, and malformed strings are turned down with null or
 * an exception. It also checks how a FieldPointer is built from a field description inside a
 * layout part. The data source name comes from the part's DSN property unless the description
 * names one. Aggregates keep a lowercased function and a macro ID but no source, and each kind of
 * wrong description fails with its own message.
 */
package mellevex.layout.datasource.pointer;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.macro.Macro;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The names by which forms, refresh requests and aggregates point at fields, records and macros.
 */
public class PointerTest
{
    @Test
    public void formInputNamesCarryTableRowIDsAndColid()
    {
        // Traced through the rule below: 'a' is 97 = 2*36+25, written "&2p;"; '/' is 47 = 36+11,
        // written "&1b;"; '*' is 42 = 36+6, written "&16;". The table sits between "_FFP_" and
        // "_", and the COLID sits between "__" and the closing "_".
        FieldInstancePointer fip = new FieldInstancePointer("SchedulerOrder", Arrays.asList("12", "a/b", "*1"), "0ZAN");
        // digits and '.' stay, every other character is written "&<radix 36>;", rows joined by '/'
        assertEquals("_FFP_SchedulerOrder_12/&2p;&1b;&2q;/&16;1__0ZAN_", fip.composeFormInputName());
        // The pointer is found inside a longer input name, so a prefix such as "qi_" and a suffix
        // such as "_date" do not stop decoding.
        FieldInstancePointer back = FieldInstancePointer.decomposeFormInputName("qi_" + fip.composeFormInputName() + "_date");
        assertEquals(fip, back);
        assertEquals(Arrays.asList("12", "a/b", "*1"), back.m_rowIDs);
        // Compared with a valid name, these lack the marker, or have an empty table, or have empty
        // rows, or have a single '_' before the COLID, or have no closing '_'. Each gives null
        // rather than an exception.
        for (String bad : new String[]{null, "qe_0ZAN", "_FFP__1__0ZAN_", "_FFP_T_1_0ZAN_", "_FFP_T___0ZAN_", "_FFP_T_1__0ZAN"})
        {
            assertNull(bad, FieldInstancePointer.decomposeFormInputName(bad));
        }
    }

    @Test
    public void recordAndMacroPointersRoundTrip()
    {
        RecordPointer rp = new RecordPointer("SchedulerOrderReferrer", Arrays.asList("ab", "7"));
        // In this form each character of a row is written in radix 36 without '&' and ';'.
        // Characters are joined by '_' and rows by '+': "ab" gives "2p_2q", and '7' (55 = 36+19)
        // gives "1j".
        assertEquals("SchedulerOrderReferrer_2p_2q+1j", rp.encode());
        assertEquals(rp, RecordPointer.decode(rp.encode()));
        // The first has an empty table name. The second carries six 'z' digits, 36^6-1, far above
        // the largest char value.
        for (String bad : new String[]{"_1j", "Order_1j+zzzzzz"})
        {
            try
            {
                RecordPointer.decode(bad);
                fail(bad);
            }
            catch (RuntimeException e)
            {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid encoded RecordPointer"));
            }
        }
        MacroInstancePointer mip = new MacroInstancePointer("ab", Arrays.asList("5", "x"));
        // The macro ID is written like a record row ("ab" gives "2p_2q"), then "__", then the rows
        // as in form names, with 'x' (120 = 3*36+12) written "&3c;".
        assertEquals("2p_2q__5/&3c;", mip.composeID());
        assertEquals(mip, MacroInstancePointer.decomposeID(mip.composeID()));
        assertNull(MacroInstancePointer.decomposeID("__5"));
        assertEquals("A", FieldPointer.maxRadDecode(FieldPointer.maxRadEncode("A")));
        assertNull(FieldPointer.maxRadDecode("1t_!"));
    }

    @Test
    public void fieldDescriptionsNameTableAndColidOrAnAggregate() throws Exception
    {
        LayoutRoot root = new LayoutRoot("schOrder");
        LayoutPart part = new LayoutPart(root);
        part.setProperty(SourcePointer.DSNPROPERTY, "orders");
        root.addContent(part);
        List<Macro> out = new ArrayList<Macro>();
        Macro label = Macro.getMacro("TextLabelMacro content:x", out, part);
        Macro input = Macro.getMacro("GenericDBInputMacro content:x", out, part);

        FieldPointer fp = new FieldPointer(input, "0XNA");
        // The description names no table, so the table comes from the COLID and the data source
        // name from the part's DSN property.
        assertEquals(new SourcePointer("orders", "SchedulerReferrer"), fp.m_source);
        assertEquals(new SourcePointer("db2", "SchedulerOrder"), new FieldPointer(input, "db2.SchedulerOrder_0ZAN").m_source);
        FieldPointer agg = new FieldPointer(label, "MAX[{m1}]");
        assertEquals("max", agg.m_sAggregateFunction);
        assertEquals("m1", agg.m_smacroID);
        assertNull(agg.m_source);
        // the same aggregate shown by two macros is two aggregates
        FieldPointer other = new FieldPointer(Macro.getMacro("TextLabelMacro", out, part), "max[{m1}]");
        assertEquals(agg, other);
        // StrictFieldPointer also compares the showing macro, so the two labels differ while one
        // label compared with itself is equal.
        assertTrue(!new StrictFieldPointer(agg).equals(new StrictFieldPointer(other)));
        assertEquals(new StrictFieldPointer(agg), new StrictFieldPointer(new FieldPointer(label, "max[{m1}]")));

        String[][] errors = {{"0ZID", "Can not determine table"}, {"SchedulerReferrer_0ZAN", "does not contain COLID"},
            {"NOPE", "Unknown COLID"}, {"foo[{m1}]", "Invalid aggregate function"}, {"sum[0ZAN]", "not yet implemented"}};
        for (String[] e : errors)
        {
            try
            {
                new FieldPointer(label, e[0]);
                fail(e[0]);
            }
            catch (IMException ex)
            {
                assertTrue(ex.getMessage(), ex.getMessage().contains(e[1]));
            }
        }
        try
        {
            new FieldPointer(input, "max[{m1}]");
            fail("aggregate in an input");
        }
        catch (IMException ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().contains("may be used only in"));
        }
    }
}
