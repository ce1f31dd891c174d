package mellevex.layout.cache;

import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;

/***********************************************************************
 * UserLayoutCacheElement is an element of the layout cache for a
 * layout file below $LAYOUT_TEMPLATE (a template) or for the temporary
 * layout a user is editing. It is reloaded whenever the file changes
 * on disk.
 ***********************************************************************/
public class UserLayoutCacheElement extends LayoutCacheElement
{
    private final String m_fileName;

    /**
     * Element of the template templateName of the layout type, counting its first user.
     *
     * @param bRead true: read the file at once
     */
    public UserLayoutCacheElement(String layoutType, String templateName, boolean bRead) throws Exception
    {
        super(layoutType);
        m_fileName = LayoutCache.getXmlFileName(layoutType, templateName);
        incRefCount();
        if (bRead)
        {
            update();
        }
    }

    /**
     * Element of the temporary layout of the session's user.
     *
     * @param bRead true: read the file at once
     */
    public UserLayoutCacheElement(String layoutType, IMSession session, boolean bRead) throws Exception
    {
        super(layoutType);
        m_fileName = LayoutCache.getUserTmpLayoutXmlName(layoutType, session.regID);
        if (bRead)
        {
            update();
        }
    }

    public String getFileName()
    {
        return m_fileName;
    }

    public LayoutRoot getContent() throws Exception
    {
        if (content == null || !isUpToDate())
        {
            update();
        }
        return content;
    }
}
