package mellevex.checkintegrity;

/**
 * An inconsistency that can't be recovered here, e.g. a failed or missing check result of a peer.
 * ErrorList.handleErrors keeps it aside as it is.
 */
public class UnhandledIntegrityError extends IntegrityError
{
	String m_message;

	public UnhandledIntegrityError(String message)
	{
		m_message = message;
	}

	public String toString()
	{
		return "Unhandled integrity error: " + m_message;
	}

	public int calcRecoveryMethod(ErrorList errors)
	{
		return RECOVER_ERROR;
	}

	public int recover()
	{
		return RECOVER_ERROR;
	}

	/**
	 * Orders by the base comparison, then by message.
	 */
	public int compareTo(IntegrityError e)
	{
		int res = super.compareTo(e);
		if (res != 0)
			return res;
		return m_message.compareTo(((UnhandledIntegrityError) e).m_message);
	}
}
