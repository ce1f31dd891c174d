/*
 * Abstract base for cached layout entries: it holds a parsed LayoutRoot, the modification time of
 * the file it was parsed from, and a reference count. Subclasses name the backing file and serve
 * content; update parses that file and records its time, and isUpToDate compares the file's
 * current time with the recorded one, so getContent reparses only after the file changes.
 */
package mellevex.layout.cache;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutRoot;
import mellevex.util.Syslog;

import java.io.File;

 /**
 *  Class for LayoutCacheElement.
 *  This abstract class implements basic operations for all kinds of layout xml elements
 *  It uses the LayoutRoot class
 */

abstract class LayoutCacheElement
{
    protected LayoutRoot content;
    protected long timeStamp;
    /**
     * Counts the holders of this element and changes only under m_refLock; LayoutCacheInternal
     * drops the element when decRefCount returns zero.
     */
    private Integer m_irefcount = 0;
    private final Object m_refLock = new Object();

    public int incRefCount()
    { 
        synchronized (m_refLock) {
            m_irefcount += 1;
            return m_irefcount;
        }
    }

    public int decRefCount()
    { 
        synchronized (m_refLock) {
            m_irefcount -= 1;
            return m_irefcount;
        }
    }

    public int getRefCount()
    {
        return m_irefcount;
    }

    protected String getXmlFileName(String name)
    {
        return LayoutCache.getXmlFileName(m_layoutType, name);
    }

    protected void debug(String message)
    {
        m_logger.syslog(7, getClass() + ": " + message);
    }
    
    protected final static boolean DEBUG = true;

    protected static Syslog m_logger = new Syslog("", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    protected final String m_layoutType;

    public LayoutCacheElement(String layout_type)
    {
        m_layoutType = layout_type;
    }

    public String getLayoutType()
    {
        return m_layoutType;
    }

    /**
     * @return name of the layout XML file backing this element
     */
    public abstract String getFileName();

    public void update() throws java.lang.Exception
    {
        String fname = getFileName();

        if(new File(fname).exists())
        {
            // Content is parsed before timeStamp is set, so a parse that throws keeps the old time
            // and the next check still reports stale.
            content = LayoutRoot.parseFile(fname, m_layoutType);
            timeStamp = (new File(fname).lastModified());
        }
        else
        {
            // A missing file leaves the previous content and timeStamp in place.
            throw new IMException("The file \"" + fname + "\" not found!!!");
        }
    }

    public boolean isUpToDate()
    {
         // timeStamp starts at 0, so an element never updated counts as stale whenever its file
         // exists.
         boolean rc = new File(getFileName()).lastModified() == timeStamp;

         if (DEBUG) {
              debug("File " + getFileName() + " is" + (rc ? "" : " not") + " upToDate...");
         }

        return rc;
    }

    public abstract LayoutRoot getContent() throws Exception ;
}
