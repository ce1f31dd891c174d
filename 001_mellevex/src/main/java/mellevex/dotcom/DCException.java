package mellevex.dotcom;

/**
 * A configuration text (see DCRoot) or a field in it that does not have the expected form.
 */
public class DCException extends Exception
{
    private static final long serialVersionUID = 1;

    public DCException(String message)
    {
        super(message);
    }
}
