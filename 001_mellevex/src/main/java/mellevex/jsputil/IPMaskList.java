package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * The addresses and nets of a text such as $CONF/localIPs.cfg: separated by white space, commas
 * or line breaks; text after '#' is a comment. Entries that don't parse are skipped.
 */
public class IPMaskList
{
    private final List<IPMask> m_masks = new ArrayList<IPMask>();

    public IPMaskList(String text)
    {
        for (String line : text.split("\n"))
        {
            int hash = line.indexOf('#');
            for (String entry : (hash < 0 ? line : line.substring(0, hash)).trim().split("[\\s,]+"))
            {
                if (entry.length() == 0)
                {
                    continue;
                }
                try
                {
                    m_masks.add(new IPMask(entry));
                }
                catch (IMException e)
                {
                    Helper.DEBUG("IPMaskList", e.getMessage());
                }
            }
        }
    }

    public boolean contains(IPMask ip)
    {
        for (IPMask m : m_masks)
        {
            if (m.contains(ip))
            {
                return true;
            }
        }
        return false;
    }

    /** @return whether the address is in the list; false for anything that is no IPv4 address */
    public boolean contains(String ip)
    {
        try
        {
            return contains(new IPMask(ip));
        }
        catch (IMException e)
        {
            return false;
        }
    }
}
