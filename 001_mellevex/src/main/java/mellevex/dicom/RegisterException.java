package mellevex.dicom;

/**
 * Registration of a DICOM file failed. The error code is the task's exit code: negative for a
 * final failure (e.g. {@link #NOT_DICOM}), positive for one worth a retry.
 */
public class RegisterException extends Exception
{
    private static final long serialVersionUID = 1L;

    /** The file can't be read as DICOM */
    public static final int NOT_DICOM = -1;
    /** The study or file name can't be used (no repository location) */
    public static final int INVALID_NAME = -2;
    /** The file to register is not there */
    public static final int NO_FILE = -4;
    /** Database error; retried */
    public static final int DB_ERROR = 1;
    /** Moving the file or changing a reference counter or the study state failed; retried */
    public static final int STORE_ERROR = 2;

    int
        m_errorCode;

    public RegisterException(int errorCode, String message)
    {
        super(message);
        m_errorCode = errorCode;
    }

    public RegisterException(int errorCode, String message, Throwable cause)
    {
        super(message, cause);
        m_errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }
}
