/*
 * Runs LdapToolbox's sync as a separate process through bin/run, with USE_LDAP=true and the server
 * URI and base DN set in its environment. The first sync targets a free port with nothing
 * listening and must leave Access untouched. Then a slapd is configured with the schema from
 * printSchema, loaded with entries whose right attributes are taken from printSampleUser's TRUE
 * lines, and started. A second sync must delete the Access row missing from the directory, update
 * the existing one while keeping its password, and add the new user. slapd is stopped in finally
 * through its pid file.
 */
package mellevex.jsputil;

import mellevex.TestSupport;
import mellevex.util.Helper;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * bin/run mellevex.jsputil.LdapToolbox with USE_LDAP=true: syncs Access from the directory (a
 * slapd of the test's own, with LdapToolbox's schema), and changes nothing when the directory
 * can't be reached.
 */
public class LdapToolboxTest
{
    /**
     * One base DN serves as slapd's suffix, as the parent of each LDIF entry and as LDAP_BASE_DN.
     */
    private static final String BASE = "dc=mellevex,dc=test";

    @Test
    public void syncsAccessFromTheDirectory() throws Exception
    {
        File dir = new File(TestSupport.dir("TMP"), "slapd");
        Helper.removeDirectoryRecursively(dir.getPath());
        new File(dir, "db").mkdirs();
        // The port is chosen before any server exists, so the first sync reaches nothing.
        int port = TestSupport.freePort();
        TestSupport.clear("Access");
        TestSupport.sql("insert into Access (ID, RIGHTS, USERNAME, PASSWD) values ('alice', 'A', 'Alice', 'a'), ('bob', 'X', 'old', 'keep')");

        // the directory is not there yet: nothing changes
        assertEquals(0, sync(port));
        assertEquals(2, TestSupport.rows("select ID from Access").size());

        // The schema printed by LdapToolbox goes into a file that slapd.conf includes after the
        // core schema.
        Files.write(new File(dir, "pbuser.schema").toPath(), printed(false).getBytes("UTF-8"));
        Files.write(new File(dir, "slapd.conf").toPath(), ("include /etc/ldap/schema/core.schema\n"
            + "include " + dir + "/pbuser.schema\npidfile " + dir + "/slapd.pid\n"
            + "modulepath /usr/lib/ldap\nmoduleload back_mdb\ndatabase mdb\nsuffix \"" + BASE + "\"\n"
            + "directory " + dir + "/db\naccess to * by * read\n").getBytes("UTF-8"));
        List<String> rights = new java.util.ArrayList<String>();
        // The right attribute names are the part before the first colon of each sample line that
        // ends in ": TRUE".
        for (String line : printed(true).split("\n"))
        {
            if (line.endsWith(": TRUE"))
            {
                rights.add(line.substring(0, line.indexOf(':')));
            }
        }
        // A base entry and two users follow; each user lists every right, TRUE only for the ones
        // named in granted.
        Files.write(new File(dir, "dir.ldif").toPath(), ("dn: " + BASE + "\nobjectClass: dcObject\nobjectClass: organization\no: t\n\n"
            + user("bob", "Bob Builder", rights, "pbEditRight", "pbOpenRight") + user("dave", "Dave", rights, "pbAdminRight")).getBytes("UTF-8"));
        // slapadd loads the LDIF into the mdb directory before slapd starts; both must exit 0.
        assertEquals(0, run(dir, "/usr/sbin/slapadd", "-f", dir + "/slapd.conf", "-l", dir + "/dir.ldif"));
        assertEquals(0, run(dir, "/usr/sbin/slapd", "-f", dir + "/slapd.conf", "-h", "ldap://127.0.0.1:" + port + "/"));
        try
        {
            // Polls up to 50 times, 100 ms apart (about 5 seconds), before failing.
            for (int i = 0; !listening(port); i++)
            {
                assertTrue("slapd does not start", i < 50);
                Thread.sleep(100);
            }
            assertEquals(0, sync(port));
            // alice is not in the directory: deleted; bob: updated, password kept; dave: added
            List<String[]> rows = TestSupport.rows("select ID, RIGHTS, USERNAME, PASSWD from Access order by ID");
            assertEquals(2, rows.size());
            // The rights letters are sorted before comparing; the two rights granted in the
            // directory map to E and O.
            assertEquals("[bob, EO, Bob Builder, keep]", Arrays.toString(sorted(rows.get(0))));
            // The added user has no password in Access.
            assertEquals("[dave, A, Dave, null]", Arrays.toString(rows.get(1)));
        }
        finally
        {
            // If slapd never wrote its pid file, nothing is killed.
            String pid = Helper.readTextFile(dir + "/slapd.pid");
            if (null != pid)
            {
                ProcessHandle.of(Long.parseLong(pid.trim())).ifPresent(ProcessHandle::destroy);
            }
        }
    }

    /** bin/run mellevex.jsputil.LdapToolbox against the directory at port */
    private static int sync(int port) throws Exception
    {
        // The script path is resolved against the working directory, one level up.
        ProcessBuilder pb = new ProcessBuilder(new File("../bin/run").getAbsolutePath(), "mellevex.jsputil.LdapToolbox");
        pb.environment().put("USE_LDAP", "true");
        pb.environment().put("LDAP_SERVER_URI", "ldap://127.0.0.1:" + port);
        pb.environment().put("LDAP_BASE_DN", BASE);
        return run(pb);
    }

    private static int run(File dir, String... cmd) throws Exception
    {
        return run(new ProcessBuilder(cmd).directory(dir));
    }

    private static int run(ProcessBuilder pb) throws Exception
    {
        // Output is read fully before waitFor and printed with the exit code; the code is
        // returned, not asserted.
        Process p = pb.redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        int rc = p.waitFor();
        System.out.println(pb.command() + ": " + rc + "\n" + out);
        return rc;
    }

    /** what LdapToolbox.printSampleUser (true) or printSchema (false) prints */
    private static String printed(boolean sample) throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures what the LdapToolbox printer writes to System.out; finally restores the old
        // stream even if printing throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try
        {
            if (sample)
            {
                LdapToolbox.printSampleUser();
            }
            else
            {
                LdapToolbox.printSchema();
            }
        }
        finally
        {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    private static String user(String uid, String cn, List<String> rights, String... granted)
    {
        StringBuilder sb = new StringBuilder("dn: uid=" + uid + "," + BASE + "\nobjectClass: person\nobjectClass: practiceBuilderUser\n"
            + "uid: " + uid + "\ncn: " + cn + "\nsn: " + cn + "\nuserPassword: pw\n");
        for (String r : rights)
        {
            // Each known right gets an explicit TRUE or FALSE value.
            sb.append(r).append(Arrays.asList(granted).contains(r) ? ": TRUE\n" : ": FALSE\n");
        }
        return sb.append('\n').toString();
    }

    private static boolean listening(int port)
    {
        // A successful connection means slapd is listening; any failure to connect counts as not
        // yet.
        try (Socket s = new Socket("127.0.0.1", port))
        {
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** the row with its rights letters sorted (their order follows a HashMap) */
    private static String[] sorted(String[] row)
    {
        char[] r = row[1].toCharArray();
        Arrays.sort(r);
        // Changes the given array in place and returns it.
        row[1] = new String(r);
        return row;
    }
}
