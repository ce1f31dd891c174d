package mellevex.layout.cache;

import mellevex.layout.LayoutRoot;

import java.io.File;

/***********************************************************************
 * This class looks through the system configuration file xmlSettings.cfg
 * to find template corresponding to given LayoutType.
 ***********************************************************************/

public class SystemLayoutCacheElement extends LayoutCacheElement
{

    public SystemLayoutCacheElement(String layout_type)
    {
        super(layout_type);
    }

    /**
     *  cache element id is defined by the template name taken from the system parameters,
     *  falling back to the builtin layout
     */
    public String getFileName()
    {
        String templateName = LayoutCache.getResolvedUserLayoutXmlName(getLayoutType(), "@system");

        if (templateName != null && (!templateName.endsWith(".xml")))
        {
            templateName = templateName + ".xml";
        }

        String fname = templateName == null ? null : getXmlFileName(templateName);

        if (templateName == null || (!(new File(fname).exists())))
        {
            fname = LayoutCache.getBuiltinXmlFileName(m_layoutType);
        }

        return fname;
    }

    public LayoutRoot getContent() throws Exception
    {
        if (!isUpToDate())
        {
            update();
        }

        return content;
    }

}
