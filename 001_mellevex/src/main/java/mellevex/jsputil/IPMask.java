/*
 * Parses an IPv4 address with an optional prefix length or dotted mask into 32-bit values kept in
 * longs, so they stay non-negative, and tests whether one net lies inside another.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;

/**
 * An IPv4 address with a net mask: "a.b.c.d" (one address), "a.b.c.d/nn" or "a.b.c.d/m.m.m.m".
 */
public class IPMask
{
    private final long m_address;
    private final long m_mask;

    public IPMask(String text) throws IMException
    {
        String s = text.trim();
        int slash = s.indexOf('/');
        m_address = parse(slash < 0 ? s : s.substring(0, slash));
        if (slash < 0)
        {
            // A bare address is a net of exactly one address.
            m_mask = 0xffffffffL;
        }
        else if (s.indexOf('.', slash) > 0)
        {
            m_mask = parse(s.substring(slash + 1));
        }
        else
        {
            try
            {
                int bits = Integer.parseInt(s.substring(slash + 1));
                if (bits < 0 || bits > 32)
                {
                    throw new IMException("Invalid net mask: " + text);
                }
                // The long shift keeps bit 32 for bits=0, so the mask becomes 0 and matches every
                // address; bits=24 gives 0xffffff00.
                m_mask = (0xffffffffL << (32 - bits)) & 0xffffffffL;
            }
            catch (NumberFormatException e)
            {
                throw new IMException("Invalid net mask: " + text);
            }
        }
    }

    private static long parse(String ip) throws IMException
    {
        // The limit -1 keeps trailing empty parts, so "1.2.3." fails the parse instead of passing
        // as three parts.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4)
        {
            throw new IMException("Invalid IP address: " + ip);
        }
        long value = 0;
        for (String part : parts)
        {
            try
            {
                int b = Integer.parseInt(part);
                if (b < 0 || b > 255)
                {
                    throw new IMException("Invalid IP address: " + ip);
                }
                value = (value << 8) | b;
            }
            catch (NumberFormatException e)
            {
                throw new IMException("Invalid IP address: " + ip);
            }
        }
        return value;
    }

    /** Whether every address of other lies in this one's net. */
    public boolean contains(IPMask other)
    {
        return (other.m_mask & m_mask) == m_mask && (other.m_address & m_mask) == (m_address & m_mask);
    }
}
