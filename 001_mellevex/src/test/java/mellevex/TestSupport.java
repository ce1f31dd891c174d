package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Shared by the tests: SQL on the test database (DB_URL, loaded by bin/initdb) and a class's
 * main run as the command line runs it. The test JVM has the program's environment (bin/testjava).
 */
public class TestSupport
{
    /** Runs a statement with its values as parameters; returns the update count or -1. */
    public static int sql(String statement, Object... values) throws SQLException
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement(statement);
        for (int i = 0; i < values.length; i++)
        {
            ps.setObject(i + 1, values[i]);
        }
        return ps.execute() ? -1 : ps.getUpdateCount();
    }

    /** The rows of a query, each as its column values. */
    public static List<String[]> rows(String query, Object... values) throws SQLException
    {
        PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
        for (int i = 0; i < values.length; i++)
        {
            ps.setObject(i + 1, values[i]);
        }
        ResultSet rs = ps.executeQuery();
        List<String[]> rows = new ArrayList<String[]>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next())
        {
            String[] row = new String[n];
            for (int i = 0; i < n; i++)
            {
                row[i] = rs.getString(i + 1);
            }
            rows.add(row);
        }
        return rows;
    }

    /** Empties the tables. */
    public static void clear(String... tables) throws SQLException
    {
        for (String t : tables)
        {
            sql("delete from " + t);
        }
    }

    /** Deletes the study and object rows of the studies whose UIDs start with root (a test's own). */
    public static void dropStudies(String root) throws SQLException
    {
        sql("delete from Dcstudy where STYIUID like ?", root + "%");
        sql("delete from Dcobject where STYIUID like ?", root + "%");
    }

    /** A port of this machine that nothing listens on. */
    public static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /** Waits until the process listens on host:port; fails (message) when it ended or after 100 tries. */
    public static void awaitListening(String host, int port, Process process, String message) throws InterruptedException
    {
        for (int i = 0; ; i++)
        {
            try (Socket s = new Socket(host, port))
            {
                return;
            }
            catch (IOException e)
            {
                assertTrue(message, i < 100 && process.isAlive());
                Thread.sleep(50);
            }
        }
    }

    /** Starts DCMTK's dcmqrscp on port, serving the index dir/db as AE ae (its log dir/scp.log), once it listens. */
    public static Process qrScp(File dir, String ae, int port) throws Exception
    {
        Helper.writeTextFile(dir + "/qr.cfg", "NetworkTCPPort = " + port + "\nMaxPDUSize = 16384\nMaxAssociations = 4\n"
            + "HostTable BEGIN\nHostTable END\nVendorTable BEGIN\nVendorTable END\n"
            + "AETable BEGIN\n" + ae + " " + dir + "/db R (10, 100mb) ANY\nAETable END\n");
        Process scp = new ProcessBuilder("dcmqrscp", "-c", dir + "/qr.cfg").redirectErrorStream(true)
            .redirectOutput(new File(dir, "scp.log")).start();
        awaitListening("127.0.0.1", port, scp, "dcmqrscp does not listen on " + port);
        return scp;
    }

    /** A folder of the environment, e.g. dir("CONF"), made if missing. */
    public static File dir(String name)
    {
        File f = new File(IMEnvBase.getEnv(name));
        f.mkdirs();
        return f;
    }

    /** Runs cls.main(args) and returns what it printed to System.out. */
    public static String runMain(Class<?> cls, String... args) throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            Method main = cls.getMethod("main", String[].class);
            main.invoke(null, (Object) args);
        }
        finally
        {
            System.setOut(old);
        }
        return out.toString();
    }
}
