/*
 * Stands in for netscape.javascript.JSException of the browser's Java plug-in, beside the
 * launcher's JSObject stand-in.
 */
package netscape.javascript;

public class JSException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public JSException(String message)
    {
        super(message);
    }
}
