/*
 * Stands in for netscape.javascript.JSObject of the browser's Java plug-in (Java 11 API), whose
 * getWindow(Applet) the JDK 17 runtime no longer has. Only for the launcher, which runs with the
 * jdk.jsobject module left out; only the members the applets call.
 */
package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

public abstract class JSObject
{
    public abstract Object call(String methodName, Object... args) throws JSException;

    /**
     * The window of the page that holds the applet: its AppletContext, when that page answers
     * JavaScript calls.
     */
    public static JSObject getWindow(Applet applet) throws JSException
    {
        AppletContext page = applet.getAppletContext();
        if (page instanceof JSObject)
        {
            return (JSObject) page;
        }
        throw new JSException("the applet's page has no JavaScript window");
    }
}
