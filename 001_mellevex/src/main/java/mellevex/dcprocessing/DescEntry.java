package mellevex.dcprocessing;

import java.util.Properties;

/**
 * One line of an object's description file (PROCESSED/&lt;file&gt;.desc, written by herelo's
 * export): the description of one frame as tab separated name=value pairs, e.g.
 * "frame=1	rows=512	columns=512	photometric=MONOCHROME2	bitsstored=12	windowcenter=40
 * 	windowwidth=400". A value may be empty; a pair without "=" is a name with an empty value.
 */
public class DescEntry extends Properties
{
    static final long serialVersionUID = 0L;

    public static DescEntry parseLine(String line)
    {
        DescEntry
            entry = new DescEntry();

        for (String pair : line.split("\t"))
        {
            if (pair.length() == 0)
                continue;

            int
                eq = pair.indexOf('=');

            if (eq == -1)
                entry.setProperty(pair, "");
            else
                entry.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return entry;
    }
}
