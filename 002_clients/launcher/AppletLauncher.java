/*
 * Loads an applet class by name and hosts it in a JFrame, acting as both its stub and its context.
 * main fills the parameters, creates the applet, calls init on the calling thread, builds the
 * frame on the event dispatch thread, then calls start. Page JavaScript calls arrive through call,
 * which answers only the colour query and the configured done callback. Status text and navigation
 * requests go to stdout and to a label under the applet, on any thread.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Does the browser's part for one of the ep.clients applets: the applet tag's parameters
 * (AppletStub), the page (AppletContext; showDocument and showStatus show in the status bar and on
 * stdout), the page's JavaScript functions (getAppletColors and the donecallback) and a frame.
 *
 * java --limit-modules java.desktop -cp target/classes:target/launcher AppletLauncher CLASS [name=value ...]
 * width and height size the applet (default 400 x 100).
 */
public class AppletLauncher extends JSObject implements AppletStub, AppletContext
{
    /** The page's colours, as its getAppletColors() gives them: "background|foreground". */
    static final String PAGE_COLORS = "255,255,255|0,0,0";

    /**
     * Parameters from the command line, read by getParameter; "width", "height", "name" and
     * "donecallback" are also used by the launcher itself.
     */
    Map<String, String> m_params = new HashMap<String, String>();
    /**
     * Streams the applet stores through setStream, kept only in memory.
     */
    Map<String, InputStream> m_streams = new HashMap<String, InputStream>();
    Applet m_applet;
    JLabel m_status = new JLabel(" ");

    public static void main(String[] args) throws Exception
    {
        final AppletLauncher page = new AppletLauncher();
        // Each argument splits at its first "=", so "a=b=c" gives key "a" and value "b=c"; an
        // argument without "=" makes substring(0, -1) throw.
        for (int i = 1; i < args.length; i++)
        {
            int eq = args[i].indexOf('=');
            page.m_params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        // The class needs a no-argument constructor that reflection can call.
        page.m_applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        // The stub is set before init, so the applet can read its parameters during init.
        page.m_applet.setStub(page);
        // as a browser's applet thread does, init runs off the event dispatch thread
        page.m_applet.init();
        // invokeAndWait returns only after the frame is built, so start runs with the applet
        // already in a frame.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                page.showFrame();
            }
        });
        page.m_applet.start();
    }

    void showFrame()
    {
        JFrame frame = new JFrame(m_applet.getClass().getName());
        // A width or height that isn't a number throws NumberFormatException.
        m_applet.setPreferredSize(new Dimension(Integer.parseInt(m_params.getOrDefault("width", "400")),
                Integer.parseInt(m_params.getOrDefault("height", "100"))));
        frame.add(m_applet, BorderLayout.CENTER);
        frame.add(m_status, BorderLayout.SOUTH);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // Closing the window stops and destroys the applet, then ends the JVM.
                m_applet.stop();
                m_applet.destroy();
                System.exit(0);
            }
        });
        frame.pack();
        frame.setVisible(true);
    }

    void status(final String text)
    {
        System.out.println(text);
        // Printing happens on the caller's thread, but the label is changed on the event dispatch
        // thread, so this may be called from any thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                m_status.setText(text);
            }
        });
    }

    // JavaScript of the page
    public Object call(String name, Object... args)
    {
        // A varargs call with no arguments passes an empty array and logs "[]"; "()" appears only
        // for a null array.
        status("JS " + name + (args == null ? "()" : Arrays.toString(args)));
        if ("getAppletColors".equals(name))
        {
            return PAGE_COLORS;
        }
        // Without a donecallback parameter, get returns null and no name matches here.
        if (name.equals(m_params.get("donecallback")))
        {
            return null;
        }
        throw new JSException(name + " is not a function");
    }

    // AppletStub
    public boolean isActive()
    {
        return true;
    }

    public URL getDocumentBase()
    {
        // The document base and the code base are both the current working directory.
        return getCodeBase();
    }

    public URL getCodeBase()
    {
        try
        {
            return new File(".").toURI().toURL();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String getParameter(String name)
    {
        return m_params.get(name);
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    /**
     * Resize requests are ignored; the size comes only from the width and height parameters.
     */
    public void appletResize(int width, int height)
    {
    }

    // AppletContext
    public AudioClip getAudioClip(URL url)
    {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name)
    {
        // The applet is found only by the value of its "name" parameter.
        return name.equals(m_params.get("name")) ? m_applet : null;
    }

    public Enumeration<Applet> getApplets()
    {
        return Collections.enumeration(Collections.singletonList(m_applet));
    }

    public void showDocument(URL url)
    {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target)
    {
        status("Browser goes to (" + target + "): " + url);
    }

    public void showStatus(String text)
    {
        status(text);
    }

    public void setStream(String key, InputStream stream)
    {
        m_streams.put(key, stream);
    }

    public InputStream getStream(String key)
    {
        return m_streams.get(key);
    }

    public Iterator<String> getStreamKeys()
    {
        return m_streams.keySet().iterator();
    }
}
