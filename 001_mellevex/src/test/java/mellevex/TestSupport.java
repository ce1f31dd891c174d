package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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
