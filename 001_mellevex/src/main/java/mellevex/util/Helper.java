package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole program: logging, text and HTML encoding, files,
 * processes and date strings.
 * Date-time strings in the database and in expressions are "yyyyMMdd_HHmmss", dates "yyyyMMdd".
 */
public class Helper
{
    private static final Syslog LOGGER = new Syslog("mellevex", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    private static int s_counter = 0;

    ///////////////////////////////////////////////////////////////////// logging

    public static void DEBUG(String msg)
    {
        LOGGER.syslog(Syslog.LOG_DEBUG, String.valueOf(msg));
    }

    public static void DEBUG(String context, String msg)
    {
        LOGGER.syslog(Syslog.LOG_DEBUG, context + ": " + msg);
    }

    public static void ERRORLOG(String msg)
    {
        LOGGER.syslog(Syslog.LOG_ERR, String.valueOf(msg));
    }

    public static void ERRORLOG(String context, String msg)
    {
        LOGGER.syslog(Syslog.LOG_ERR, context + ": " + msg);
    }

    public static void INFOLOG(String msg)
    {
        LOGGER.syslog(Syslog.LOG_INFO, String.valueOf(msg));
    }

    /** Logs the current call stack as a debug message. */
    public static void debugTrace()
    {
        DEBUG("debugTrace", throwable2String(new Throwable("trace")));
    }

    ///////////////////////////////////////////////////////////////////// text

    public static String throwable2String(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Debug text of any value: the stack trace of a Throwable, the elements of arrays,
     * collections and maps, "null" for null.
     */
    public static String toString(Object o)
    {
        if (o == null)
        {
            return "null";
        }
        if (o instanceof Throwable)
        {
            return throwable2String((Throwable) o);
        }
        if (o instanceof Object[])
        {
            return Arrays.deepToString((Object[]) o);
        }
        if (o instanceof Collection || o instanceof Map)
        {
            return o.toString();
        }
        if (o.getClass().isArray())
        {
            return Arrays.deepToString(new Object[] { o });
        }
        return o.toString();
    }

    /** The elements joined by ", " for debug output. */
    public static String array2String(Object[] array)
    {
        if (array == null)
        {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    public static String htmlEncode(String s)
    {
        return htmlEncode(s, false, false);
    }

    /**
     * @param spaces also turns spaces into &amp;nbsp; (display text)
     */
    public static String htmlEncode(String s, boolean spaces)
    {
        return htmlEncode(s, spaces, false);
    }

    /**
     * @param spaces   also turns spaces into &amp;nbsp;
     * @param newlines also turns newlines into &lt;BR&gt;
     */
    public static String htmlEncode(String s, boolean spaces, boolean newlines)
    {
        if (s == null)
        {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case ' ': sb.append(spaces ? "&nbsp;" : " "); break;
                case '\r': if (!newlines) sb.append(c); break;
                case '\n': sb.append(newlines ? "<BR>" : "\n"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String URLEncode(String s)
    {
        if (s == null)
        {
            return "";
        }
        try
        {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return s;
        }
    }

    public static String URLDecode(String s)
    {
        if (s == null)
        {
            return "";
        }
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (IllegalArgumentException | UnsupportedEncodingException e)
        {
            return s;
        }
    }

    /** A list name made safe for a JavaScript string and a URL. */
    public static String encodeByRty(String s)
    {
        return URLEncode(s);
    }

    /** Escapes a value placed inside '...' in MySQL SQL. */
    public static String sqlEncode(String s)
    {
        if (s == null)
        {
            return "";
        }
        return replace(replace(s, "\\", "\\\\"), "'", "\\'");
    }

    /** Replaces every occurrence of from, literally. */
    public static String replace(String s, String from, String to)
    {
        if (s == null || from == null || from.length() == 0)
        {
            return s;
        }
        return s.replace(from, to == null ? "" : to);
    }

    /** A header row of a 3D-styled table: one cell per comma-separated title. */
    public static String header3D(String titles)
    {
        StringBuffer sb = new StringBuffer("<TR>");
        for (String title : titles.split(","))
        {
            sb.append("<TH class=BgDark align=left>&nbsp;").append(title.trim()).append("&nbsp;</TH>");
        }
        return sb.append("</TR>").toString();
    }

    /** A case-insensitively sorted copy. */
    public static String[] sortCaseInSensitive(String[] array)
    {
        String[] copy = array.clone();
        Arrays.sort(copy, String.CASE_INSENSITIVE_ORDER);
        return copy;
    }

    /**
     * @param spec characters and ranges, e.g. "0..9" or ".0..9"
     * @return whether every character of s is in spec
     */
    public static boolean containsOnly(String s, String spec)
    {
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            boolean found = false;
            for (int j = 0; j < spec.length() && !found; j++)
            {
                if (j + 3 < spec.length() && spec.startsWith("..", j + 1))
                {
                    found = c >= spec.charAt(j) && c <= spec.charAt(j + 3);
                    j += 3;
                }
                else
                {
                    found = c == spec.charAt(j);
                }
            }
            if (!found)
            {
                return false;
            }
        }
        return true;
    }

    /** v padded with leading zeros to width, e.g. (5,2) gives "05". */
    public static String getIntWithZeros(int v, int width)
    {
        StringBuffer sb = new StringBuffer(Integer.toString(v));
        while (sb.length() < width)
        {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /** The whitespace-separated tokens of a that are not in b, one per line; "" if none. */
    public static String diffStrings(String a, String b)
    {
        Set<String> result = tokens(a);
        result.removeAll(tokens(b));
        return String.join("\n", result);
    }

    /** The whitespace-separated tokens of a and b, each once, one per line. */
    public static String unionStrings(String a, String b)
    {
        Set<String> result = tokens(a);
        result.addAll(tokens(b));
        return String.join("\n", result);
    }

    private static Set<String> tokens(String s)
    {
        Set<String> set = new LinkedHashSet<String>();
        if (s != null)
        {
            for (String t : s.trim().split("\\s+"))
            {
                if (t.length() > 0)
                {
                    set.add(t);
                }
            }
        }
        return set;
    }

    /**
     * Decodes a list value such as a "cLocks" request value: URL-encoded elements separated by
     * commas, e.g. a lock name and its lock id.
     */
    public static List<String> decomposeEncodedList(String s)
    {
        List<String> list = new ArrayList<String>();
        for (String element : s.split(",", -1))
        {
            list.add(URLDecode(element));
        }
        return list;
    }

    /** Makes a value fit on one "Key: value" line: escapes backslashes and line breaks. */
    public static String encodeProcessable(String s)
    {
        return replace(replace(replace(s, "\\", "\\\\"), "\n", "\\n"), "\r", "\\r");
    }

    public static String decodeProcessable(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length())
            {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The value stored in the PASSWD column of the user table: the SHA-256 hex digest. */
    public static String encodePwd(String password)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuffer sb = new StringBuffer();
            for (byte b : digest)
            {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    ///////////////////////////////////////////////////////////////////// files

    /** @return the file's text, or null when it can't be read */
    public static String readTextFile(String path)
    {
        try
        {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    /** Writes content to the file; null content deletes it. */
    public static void writeTextFile(String path, String content)
    {
        try
        {
            if (content == null)
            {
                Files.deleteIfExists(new File(path).toPath());
            }
            else
            {
                Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (IOException e)
        {
            ERRORLOG("Helper.writeTextFile", path + ": " + e);
        }
    }

    /** Moves src to dst, also across file systems; an existing dst is an error. */
    public static void renameTo(File src, File dst) throws IOException
    {
        renameTo(src, dst, false);
    }

    public static void renameTo(File src, File dst, boolean overwrite) throws IOException
    {
        if (overwrite)
        {
            Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        else
        {
            Files.move(src.toPath(), dst.toPath());
        }
    }

    public static void copy(File src, File dst) throws IOException
    {
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Deletes the folder and everything in it; symbolic links are removed, not followed. */
    public static void removeDirectoryRecursively(String dir)
    {
        Path root = new File(dir).toPath();
        if (!Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS))
        {
            return;
        }
        try
        {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>()
            {
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
                {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException
                {
                    Files.delete(d);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (IOException e)
        {
            ERRORLOG("Helper.removeDirectoryRecursively", dir + ": " + e);
        }
    }

    /** The names of the plain files in dir, or null when dir can't be listed. */
    public static String[] getFileNamesNotDirectories(String dir)
    {
        File[] files = new File(dir).listFiles();
        if (files == null)
        {
            return null;
        }
        List<String> names = new ArrayList<String>();
        for (File f : files)
        {
            if (f.isFile())
            {
                names.add(f.getName());
            }
        }
        return names.toArray(new String[0]);
    }

    /** Waits until it has created the lock file itself. */
    public static void createLockFile(String path) throws InterruptedException
    {
        File f = new File(path);
        while (true)
        {
            try
            {
                if (f.createNewFile())
                {
                    return;
                }
            }
            catch (IOException e)
            {
                ERRORLOG("Helper.createLockFile", path + ": " + e);
            }
            Thread.sleep(100);
        }
    }

    public static void removeLockFile(String path)
    {
        new File(path).delete();
    }

    ///////////////////////////////////////////////////////////////////// processes

    /** Runs cmd with the inherited environment and returns its standard output. */
    public static String runCommand(String[] cmd)
    {
        return runCommand(cmd, null);
    }

    /** @param envp the environment, null to inherit it */
    public static String runCommand(String[] cmd, String[] envp)
    {
        return runCommandEx(cmd, envp).getOutput();
    }

    public static RunCommandResult runCommandEx(String[] cmd)
    {
        return runCommandEx(cmd, null);
    }

    /**
     * @param envp the environment, null to inherit it, an empty array for none
     * @return exit code, standard output and error output; exit code -1 when it could not start
     */
    public static RunCommandResult runCommandEx(String[] cmd, String[] envp)
    {
        try
        {
            final Process p = Runtime.getRuntime().exec(cmd, envp);
            p.getOutputStream().close();
            final ByteArrayOutputStream err = new ByteArrayOutputStream();
            Thread errReader = new Thread()
            {
                public void run()
                {
                    drain(p.getErrorStream(), err);
                }
            };
            errReader.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            drain(p.getInputStream(), out);
            int rc = p.waitFor();
            errReader.join();
            return new RunCommandResult(rc, out.toString(), err.toString());
        }
        catch (IOException e)
        {
            return new RunCommandResult(-1, "", e.toString());
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return new RunCommandResult(-1, "", e.toString());
        }
    }

    private static void drain(InputStream in, ByteArrayOutputStream out)
    {
        byte[] buf = new byte[8192];
        try
        {
            for (int n; (n = in.read(buf)) > 0;)
            {
                out.write(buf, 0, n);
            }
        }
        catch (IOException e)
        {
            // the process closed its stream
        }
    }

    /**
     * Turns an installation folder inside CLASSES_HOME into the Java package of its task classes,
     * e.g. $CLASSES_HOME/cases gives "cases".
     */
    public static String convertPathForJavaTask(String dir)
    {
        String classes = IMEnvBase.getEnv("CLASSES_HOME");
        String path = new File(dir).getAbsolutePath();
        if (classes != null && path.startsWith(new File(classes).getAbsolutePath() + "/"))
        {
            path = path.substring(new File(classes).getAbsolutePath().length() + 1);
        }
        else
        {
            path = new File(dir).getName();
        }
        return path.replace('/', '.');
    }

    ///////////////////////////////////////////////////////////////////// numbers, dates, ids

    /** A number that grows with every call in this process, to make names unique. */
    public static synchronized int getCounter()
    {
        return ++s_counter;
    }

    /**
     * The next number of the named sequence, kept in the database (table Generated), so that
     * every process and server process gets its own.
     *
     * @param start the value before the first number
     */
    public static long handleGeneratedNumber(String name, int start)
    {
        try
        {
            try (PreparedStatement ps = IMEnv.getDB().prepareStatement("insert ignore into Generated (NAME, VALUE) values (?, ?)"))
            {
                ps.setString(1, name);
                ps.setLong(2, start);
                ps.executeUpdate();
            }
            // the number comes back with the update itself: the connection is shared by threads
            try (PreparedStatement ps = IMEnv.getDB().prepareStatement("update Generated set VALUE=LAST_INSERT_ID(VALUE+1) where NAME=?", Statement.RETURN_GENERATED_KEYS))
            {
                ps.setString(1, name);
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys())
                {
                    rs.next();
                    return rs.getLong(1);
                }
            }
        }
        catch (SQLException e)
        {
            ERRORLOG("Helper.handleGeneratedNumber", throwable2String(e));
            return System.currentTimeMillis();
        }
    }

    /** "Now" as "yyyy/MM/dd HH:mm:ss". */
    public static String getTimeDate()
    {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
    }

    /** The date-time as stored in the database: "yyyyMMdd_HHmmss". */
    public static String calcDayTimeStr(GregorianCalendar gc)
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss");
        f.setTimeZone(gc.getTimeZone());
        return f.format(gc.getTime());
    }

    /** The date as stored in the database: "yyyyMMdd". */
    public static String calcDayStr(GregorianCalendar gc)
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        f.setTimeZone(gc.getTimeZone());
        return f.format(gc.getTime());
    }

    /** Parses "yyyyMMdd_HHmmss" (or "yyyyMMdd"); null if it isn't one. */
    public static GregorianCalendar getCalendarFromDate(String s)
    {
        try
        {
            SimpleDateFormat f = new SimpleDateFormat(s.length() > 8 ? "yyyyMMdd_HHmmss" : "yyyyMMdd");
            f.setLenient(false);
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(f.parse(s));
            return gc;
        }
        catch (ParseException | RuntimeException e)
        {
            return null;
        }
    }

    /** DICOM DA: "yyyyMMdd". */
    public static String longToDate(long millis)
    {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(millis));
    }

    /** DICOM TM: "HHmmss". */
    public static String longToTime(long millis)
    {
        return new SimpleDateFormat("HHmmss").format(new Date(millis));
    }

    private static final Pattern DATETIME = Pattern.compile("(\\d{8})[ _](\\d{6})");

    /**
     * Shifts the absolute date-times ("yyyyMMdd hhmmss" or "yyyyMMdd_hhmmss") of a log date-time
     * filter such as "(20240101 000000-20240102 000000)()()" by seconds; other parts stay.
     */
    public static String shiftLogDTFilter(String filter, int seconds)
    {
        if (filter == null)
        {
            return "";
        }
        Matcher m = DATETIME.matcher(filter);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            GregorianCalendar gc = getCalendarFromDate(m.group(1) + "_" + m.group(2));
            if (gc == null)
            {
                continue;
            }
            gc.add(Calendar.SECOND, seconds);
            String shifted = calcDayTimeStr(gc);
            String sep = m.group().substring(8, 9);
            m.appendReplacement(sb, shifted.substring(0, 8) + sep + shifted.substring(9));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    ///////////////////////////////////////////////////////////////////// database lookups

    /** Closes the statement, and with it its result set; null is skipped, an error in closing only logged. */
    public static void closeStatement(Statement stmt)
    {
        if (stmt == null)
        {
            return;
        }
        try
        {
            stmt.close();
        }
        catch (SQLException e)
        {
            DEBUG("Helper.closeStatement", throwable2String(e));
        }
    }

    /** The display name of a user of the user table, or null. */
    public static String getUserName(String id)
    {
        try
        {
            try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select USERNAME from " + IMEnvBase.getEnv("ACCESSTBL") + " where ID=?"))
            {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery())
                {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        }
        catch (SQLException e)
        {
            ERRORLOG("Helper.getUserName", throwable2String(e));
            return null;
        }
    }

    /**
     * The value of a field (column id) of a study, as registered from its DICOM data into the
     * study table; null when the study or the field is unknown.
     */
    public static String readValueFromDicom(String studyUID, String colid) throws SQLException
    {
        String column;
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select DBNAME from " + IMEnvBase.getEnv("FIELDSTBL") + " where COLID=?"))
        {
            ps.setString(1, colid);
            try (ResultSet rs = ps.executeQuery())
            {
                if (!rs.next())
                {
                    return null;
                }
                column = rs.getString(1);
            }
        }
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select " + column + " from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?"))
        {
            ps.setString(1, studyUID);
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
