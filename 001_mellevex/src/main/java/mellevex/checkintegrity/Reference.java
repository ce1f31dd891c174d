package mellevex.checkintegrity;

import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.util.Map;

/**
 * One referrer of a reference counter (mellevex.util.ReferenceCounter) as the check found it:
 * counter type (STUDYDB, STUDYDIR, OBJECTFILE), counter id ("study" or "study/object"), the
 * referrer (e.g. "database", "dcreg", "forward_dev") and its count.
 */
public class Reference implements Comparable<Reference>
{
	/**
	 * Referrer names that end with a device or other variable part: the configuration prefix keeps
	 * only the kind, so one setting covers every device.
	 */
	static final String[] KINDS = { "commit_dev_", "commit_", "forward_", "fwd_", "child_", "link_" };

	String m_type;
	String m_id;
	String m_reference;
	int m_count;

	public Reference(String type, String id, String reference, int count)
	{
		m_type = type;
		m_id = id;
		m_reference = reference;
		m_count = count;
	}

	public String getType()
	{
		return m_type;
	}

	public String getId()
	{
		return m_id;
	}

	/**
	 * @return the referrer
	 */
	public String getReference()
	{
		return m_reference;
	}

	public int getCount()
	{
		return m_count;
	}

	/**
	 * The start of the configuration settings of this kind of reference:
	 * "Reference.&lt;type&gt;.&lt;kind&gt;", where the kind is the referrer without its variable
	 * part: "forward_dev1" gives "forward", "commit_dev_x" "commit_dev", "archive_x_get"
	 * "archive_get"; other referrers ("database", "dcreg", ...) are the kind themselves.
	 */
	public String getConfigPrefix()
	{
		String kind = m_reference;
		if (m_reference.startsWith("archive_") && m_reference.endsWith("_get"))
			kind = "archive_get";
		for (int i = 0; i < KINDS.length; i++)
		{
			if (m_reference.startsWith(KINDS[i]))
			{
				kind = KINDS[i].substring(0, KINDS[i].length() - 1);
				break;
			}
		}
		return "Reference." + m_type + "." + kind;
	}

	/**
	 * Removes every reference this referrer holds on the counter now (the count read from the
	 * counter, not the one found by the check). The last one gone releases the counter.
	 *
	 * @return false when a removal failed
	 */
	public boolean removeAll() throws IOException
	{
		ReferenceCounter counter = new ReferenceCounter(m_type, m_id);
		counter.load();
		Map<String, Integer> referrers = counter.copyReferrers();
		Integer count = referrers.get(m_reference);
		boolean ok = true;
		for (int i = (count == null) ? 0 : count.intValue(); i > 0; i--)
		{
			ok &= ReferenceCounter.removeReference(m_type, m_id, m_reference);
		}
		return ok;
	}

	/**
	 * Orders by type, id, referrer and count.
	 */
	public int compareTo(Reference other)
	{
		int res = m_type.compareTo(other.m_type);
		if (res != 0)
			return res;
		res = m_id.compareTo(other.m_id);
		if (res != 0)
			return res;
		res = m_reference.compareTo(other.m_reference);
		if (res != 0)
			return res;
		return m_count - other.m_count;
	}

	public String toString()
	{
		return m_type + " " + m_id + ": " + m_reference + " (" + m_count + ")";
	}
}
