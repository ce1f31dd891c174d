package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * A message about a failed or retried task, for the operators: each id is sent once. It goes to
 * the log and is kept as $VAR/drwatson/&lt;id&gt;, where the program's pages show it.
 */
public class DrWatson
{
    private final String m_id;
    private final int m_level;
    private final int m_type;
    private final String m_text;

    /**
     * @param id    unique per event (e.g. "obs.&lt;study&gt;.failed"), a second message with the same id
     *              is not sent again
     * @param level importance, 1 = error
     * @param type  kind of message, 0 = task message
     */
    public DrWatson(String id, int level, int type, String text)
    {
        m_id = id;
        m_level = level;
        m_type = type;
        m_text = text;
    }

    public void CheckAndSend()
    {
        File dir = new File(IMEnvBase.getEnv("VAR") + "/drwatson");
        File file = new File(dir, m_id.replace('/', '_'));
        if (file.exists())
        {
            return;
        }
        dir.mkdirs();
        Helper.writeTextFile(file.getPath(), m_level + " " + m_type + " " + Helper.getTimeDate() + "\n" + m_text + "\n");
        Helper.ERRORLOG("DrWatson", m_id + ": " + m_text);
    }
}
