/*
 * Shows times as IMTypeTM does, but in the report format, so "HH:mm:ss" becomes "HH:mm".
 */
package mellevex.types.date;

/**
 * Time type shown without seconds.
 */
public class IMTypeTM_NoSeconds extends IMTypeTM
{
    public String displayText(String value)
    {
        String t = canonize(value);
        if (!t.matches("\\d{6}.*"))
            return value == null ? "" : value;
        return format(t, getReportTimeFormat());
    }
}
