/*
 * Checks shared helpers: IMProperties record files written, read back and edited in place, GetOpt
 * option parsing, Helper and Syslog encoders and list helpers, IPMaskList address matching, and
 * runCommandEx exit codes and outputs. The record test reuses one file in TMP across its steps.
 */
package mellevex.util;

import mellevex.jsputil.IPMaskList;
import mellevex.TestSupport;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on: record files, options, encoders, address lists.
 */
public class CoreRulesTest
{
    @Test
    public void recordFilesKeepValuesWithEqualsSignsAndLineBreaks() throws Exception
    {
        String file = TestSupport.dir("TMP") + "/round.rec";
        IMProperties p = new IMProperties();
        // Values with "=", line breaks and a literal backslash-n must survive a write and a read.
        p.setProperty("query_View", "select * from T where A='x=y'");
        p.setProperty("names", "Doe^John\nRoe^Jane\\n");
        p.recWrite(file);
        IMProperties q = new IMProperties();
        q.recRead(file);
        assertEquals(p, q);
        // key = value lines as written by hand: the key ends at the first '='
        Helper.writeTextFile(file, "# comment\nMatchingCriteriaCT=qf_MODY=CT,qf_PAID=1\n  spaced  =  value  \n");
        q = new IMProperties();
        q.recRead(file);
        assertEquals("qf_MODY=CT,qf_PAID=1", q.getProperty("MatchingCriteriaCT"));
        // Spaces around the key and the value are trimmed.
        assertEquals("value", q.getProperty("spaced"));
        IMProperties.setValueInFile(file, "spaced", "new");
        IMProperties.removeValueFromFile(file, "MatchingCriteriaCT");
        assertEquals("new", IMProperties.readValueFromFile(file, "spaced"));
        // A removed key reads as an empty string, not null.
        assertEquals("", IMProperties.readValueFromFile(file, "MatchingCriteriaCT"));
        // Reading a missing file must not throw.
        new IMProperties().recRead(file + ".missing");
    }

    @Test
    public void getOptParsesOptionsParametersAndErrors()
    {
        // In "frs:u:" a letter followed by ":" takes an argument, given as the next word (-s 1.2)
        // or attached (-uadmin); -rf holds two flags.
        GetOpt g = new GetOpt(new String[] { "-rf", "-s", "1.2", "-uadmin", "a", "b" }, "frs:u:");
        StringBuffer seen = new StringBuffer();
        for (String o; (o = g.getNextOption()) != null;)
        {
            seen.append(o).append(g.getArgument() == null ? "" : "=" + g.getArgument()).append(' ');
        }
        assertEquals("r f s=1.2 u=admin ", seen.toString());
        assertEquals(0, g.getError());
        // The words after the options are parameters, then null once none remain.
        assertEquals("a", g.getNextParameter());
        assertEquals("b", g.getNextParameter());
        assertNull(g.getNextParameter());

        // An unknown option ends parsing with null and a nonzero error.
        g = new GetOpt(new String[] { "-x" }, "s:");
        assertNull(g.getNextOption());
        assertTrue(g.getError() != 0);
        // An option whose argument is missing fails the same way.
        g = new GetOpt(new String[] { "-s" }, "s:");
        assertNull(g.getNextOption());
        assertTrue(g.getError() != 0);
    }

    @Test
    public void encodersRoundTrip()
    {
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", Helper.htmlEncode("<a href=\"x\">&"));
        // With both flags set, spaces become &nbsp; and line breaks <BR>.
        assertEquals("a&nbsp;b<BR>c", Helper.htmlEncode("a b\nc", true, true));
        String s = "a b&c=d/ü";
        assertEquals(s, Helper.URLDecode(Helper.URLEncode(s)));
        // A backslash goes before each quote and each backslash.
        assertEquals("O\\'Brien\\\\", Helper.sqlEncode("O'Brien\\"));
        String multi = "line1\nline2\\n";
        assertEquals(multi, Helper.decodeProcessable(Helper.encodeProcessable(multi)));
        assertFalse(Helper.encodeProcessable(multi).contains("\n"));
        assertEquals("a b%25", Syslog.fromLogValue(Syslog.logValue("a b%25")));
        assertFalse(Syslog.logValue("a b").contains(" "));
        // Keeps the items of the first list missing from the second; space and newline both
        // separate, and the result has one item per line.
        assertEquals("2\n3", Helper.diffStrings("1 2\n3", "1"));
        // Each item is kept once, in first-seen order.
        assertEquals("1\n2\n3", Helper.unionStrings("1 2", "2\n3"));
        assertTrue(Helper.containsOnly("20240131", "0..9"));
        // ":" is not in the allowed set, so the answer is false.
        assertFalse(Helper.containsOnly("12:00", ".0..9"));
        assertEquals("05", Helper.getIntWithZeros(5, 2));
        // Each date-time of the first group moves forward by 300 seconds; the empty groups stay.
        assertEquals("(20240101 000500-20240101 001000)()()",
                     Helper.shiftLogDTFilter("(20240101 000000-20240101 000500)()()", 300));
    }

    @Test
    public void addressListsMatchHostsAndNets()
    {
        // Entries are separated by newlines or commas, "#" starts a comment, nets are given by
        // prefix length or a dotted mask, and an unreadable entry matches nothing.
        IPMaskList list = new IPMaskList("10.0.0.0/8 # private\n192.168.1.5, 172.16.0.0/255.255.0.0\nnot-an-ip\n");
        assertTrue(list.contains("10.200.3.4"));
        assertTrue(list.contains("192.168.1.5"));
        assertTrue(list.contains("172.16.9.9"));
        assertFalse(list.contains("192.168.1.6"));
        assertFalse(list.contains("172.17.0.1"));
        assertFalse(list.contains("pacs.example"));
    }

    @Test
    public void processesGiveExitCodeAndBothOutputs()
    {
        // Running through sh lets one command write to both streams and set the exit code.
        RunCommandResult r = Helper.runCommandEx(new String[] { "sh", "-c", "echo out; echo err >&2; exit 3" });
        assertEquals(3, r.getExitCode());
        assertEquals("out\n", r.getOutput());
        assertEquals("err\n", r.getError());
        // A program that cannot start gives exit code -1.
        assertEquals(-1, Helper.runCommandEx(new String[] { new File("/no/such/program").getPath() }).getExitCode());
    }
}
