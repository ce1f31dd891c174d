package mellevex.types.number;

/**
 * A time interval split into days, hours, minutes and seconds.
 */
public class IMDateTimeIntervalObject
{
    public int m_days;
    public int m_hours;
    public int m_minutes;
    public int m_seconds;

    public IMDateTimeIntervalObject(int days, int hours, int minutes, int seconds)
    {
        m_days = days;
        m_hours = hours;
        m_minutes = minutes;
        m_seconds = seconds;
    }
}
