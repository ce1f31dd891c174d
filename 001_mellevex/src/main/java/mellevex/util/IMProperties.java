package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Properties kept in the program's record files (.rec, .cfg, .prp, .conf): one "key = value" entry
 * per line; the key ends at the first '='; key and value are trimmed; lines starting with '#' and
 * lines without '=' are ignored. A value's line breaks and backslashes are written as "\n", "\r"
 * and "\\". A missing file reads as empty.
 */
public class IMProperties extends Properties
{
    public IMProperties()
    {
    }

    /** Adds the entries of the file; a missing or unreadable file adds nothing. */
    public void recRead(String path)
    {
        recRead(path, 1);
    }

    /**
     * @param attempts how often to read a file that exists but can't be read (e.g. while another
     *                 process replaces it), 100 ms apart
     */
    public void recRead(String path, int attempts)
    {
        File file = new File(path);
        for (int i = 0; i < attempts; i++)
        {
            try
            {
                parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                return;
            }
            catch (IOException e)
            {
                if (!file.exists())
                {
                    return;
                }
            }
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void parse(String text)
    {
        for (String line : text.split("\r?\n"))
        {
            int eq = line.indexOf('=');
            if (line.trim().startsWith("#") || eq < 0)
            {
                continue;
            }
            String key = line.substring(0, eq).trim();
            if (key.length() > 0)
            {
                put(key, unescape(line.substring(eq + 1).trim()));
            }
        }
    }

    /** Writes all entries, sorted by key, replacing the file as a whole. */
    public void recWrite(String path)
    {
        StringBuffer sb = new StringBuffer();
        for (Object key : new TreeSet<Object>(keySet()))
        {
            sb.append(key).append(" = ").append(escape(String.valueOf(get(key)))).append('\n');
        }
        File file = new File(path);
        try
        {
            File dir = file.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            File tmp = File.createTempFile("." + file.getName() + ".", ".tmp", dir);
            Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException e)
        {
            Helper.ERRORLOG("IMProperties.recWrite", path + ": " + e);
        }
    }

    /** @return the key's value in the file, or "" */
    public static String readValueFromFile(String file, String key)
    {
        IMProperties p = new IMProperties();
        p.recRead(file);
        return p.getProperty(key, "");
    }

    public static synchronized void setValueInFile(String file, String key, String value)
    {
        IMProperties p = new IMProperties();
        p.recRead(file);
        p.setProperty(key, value);
        p.recWrite(file);
    }

    public static synchronized void removeValueFromFile(String file, String key)
    {
        IMProperties p = new IMProperties();
        p.recRead(file);
        if (p.remove(key) != null)
        {
            p.recWrite(file);
        }
    }

    private static String escape(String s)
    {
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String s)
    {
        if (s.indexOf('\\') < 0)
        {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            char n = i + 1 < s.length() ? s.charAt(i + 1) : 0;
            if (c == '\\' && (n == 'n' || n == 'r' || n == '\\'))
            {
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : '\\');
                i++;
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
