package mellevex.checkintegrity;

import java.io.IOException;
import java.io.Writer;

/**
 * Base of the integrity check objects: carries the writer the debug messages go to (none when
 * null).
 */
public class CIObject
{
	protected Writer m_debugOut;

	public CIObject()
	{
		this(null);
	}

	public CIObject(Writer debugOut)
	{
		m_debugOut = debugOut;
	}

	public void setDebugOutput(Writer debugOut)
	{
		m_debugOut = debugOut;
	}

	/**
	 * Writes one line to the debug writer and flushes it, so the messages are there even when the
	 * check aborts later.
	 */
	protected void DEBUG(String str) throws IOException
	{
		if (m_debugOut != null)
		{
			m_debugOut.write(str);
			m_debugOut.write("\n");
			m_debugOut.flush();
		}
	}
}
