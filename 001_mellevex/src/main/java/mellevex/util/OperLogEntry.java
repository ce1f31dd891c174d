package mellevex.util;

import java.util.EnumMap;

/**
 * One line of the operator (audit) log: the action, its level, a code and the fields, each
 * field in the order of FIELD, encoded by Syslog.logValue ("-" for an empty one).
 */
public class OperLogEntry
{
    public enum LEVEL { STUDY, OBJECT, OTHER }

    public enum FIELD { USER, STUDY, PNAME, MODALITY, FNAME, HOST, MESSAGE }

    private final int m_code;
    private LEVEL m_level;
    private final String m_action;
    private final EnumMap<FIELD, String> m_fields = new EnumMap<FIELD, String>(FIELD.class);

    public OperLogEntry(LEVEL level, String action)
    {
        this(0, level, action);
    }

    /** @param code a number that classifies the entry, 0 by default */
    public OperLogEntry(int code, LEVEL level, String action)
    {
        m_code = code;
        m_level = level;
        m_action = action;
    }

    public void setField(FIELD field, String value)
    {
        m_fields.put(field, value);
    }

    public void setLevel(LEVEL level)
    {
        m_level = level;
    }

    public void log(Syslog s, int priority)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(Syslog.logValue(m_action)).append(' ').append(m_level).append(' ').append(m_code);
        for (FIELD f : FIELD.values())
        {
            sb.append(' ').append(Syslog.logValue(m_fields.get(f)));
        }
        s.syslog(priority, sb.toString());
    }
}
