package mellevex.layout.cache;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.validator.Validator;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class LayoutCache
{
    // temporary layouts being edited, keyed by user id
    private final static Map<String, LayoutCacheElement> USER_EDIT_CACHE = Collections.synchronizedMap(new HashMap<String, LayoutCacheElement>());

    protected final static boolean DEBUG = true;

    protected static Syslog m_logger = new Syslog(LayoutCache.class.getSimpleName(), 0, IMEnvBase.getEnv("LOG_FACILITY"));

    // On first start (no @system xmlSettings.cfg yet) move the *_template entries
    // of every user's settings.cfg into that user's xmlSettings.cfg
    static
    {
        File systemConfig = new File(getXmlConfigFileName("@system"));
        if (!systemConfig.exists())
        {
            systemConfig.getParentFile().mkdirs();
            new IMProperties().recWrite(systemConfig.getAbsolutePath());
            File usersDir = systemConfig.getParentFile().getParentFile();
            for (String userDirName : usersDir.list())
            {
                File settingsFile = new File(usersDir.getAbsolutePath() + "/" + userDirName, "settings.cfg");
                if (settingsFile.exists())
                {
                    IMProperties settings = new IMProperties();
                    IMProperties xmlSettings = new IMProperties();
                    settings.recRead(settingsFile.getAbsolutePath());
                    Enumeration keys = settings.keys();
                    while (keys.hasMoreElements())
                    {
                        String key = (String) keys.nextElement();
                        // plain "template" is the old name of the report template entry
                        boolean isReportTemplate = "template".equals(key);
                        if (!key.endsWith("_template") && !isReportTemplate)
                        {
                            continue;
                        }
                        String value = settings.getProperty(key);
                        settings.remove(key);
                        xmlSettings.setProperty(isReportTemplate ? "report_template" : key, value);
                    }
                    if (!xmlSettings.isEmpty())
                    {
                        xmlSettings.recWrite(getXmlConfigFileName(userDirName));
                        settings.recWrite(settingsFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    protected static void DEBUG(String msg)
    {
        m_logger.syslog(7, msg);
    }

////////////////////////////////////////////////////////////////////////////////////////////////
//////////// Methods to maintain properties file for user-defined layouts
////////////////////////////////////////////////////////////////////////////////////////////////
    public static String getBuiltinXmlFileName(String layoutType)
    {
        layoutType = Validator.getDotlessLayoutType(layoutType);
        return IMEnvBase.getEnv("CLASSES_HOME") + "/mellevex/layout/defaults/default_" + layoutType + ".xml";
    }

    public static String getXmlDir(String layoutType)
    {
        String dir = IMEnvBase.getEnv("LAYOUT_TEMPLATE") + "/" + LayoutPart.getShortLayoutType(layoutType);
        new File(dir).mkdirs();
        return dir;
    }

    public static String getXmlFileName(String layoutType, String name)
    {
        if (!name.endsWith(".xml")) {
            name += ".xml";
        }
        String dir = getXmlDir(layoutType);
        String fileName = dir + "/" + name;
        if (!isInsideDir(dir, fileName)) {
            throw new IllegalArgumentException("Invalid layout name: " + name);
        }
        return fileName;
    }

    private static boolean isInsideDir(String dir, String fileName)
    {
        Path base = new File(dir).getAbsoluteFile().toPath().normalize();
        Path path = new File(fileName).getAbsoluteFile().toPath().normalize();
        return path.startsWith(base) && !path.equals(base);
    }

    /**
     * get file name for temporary Layout XML for regID
     * It is stored in the directory with other user-related data
     *
     * @param regID
     * @param layoutType
     * @return name for temp file
     */
    public static String getUserTmpLayoutXmlName(String layoutType, String regID)
    {
        return IMEnvBase.getEnv("USERS_DATA") + "/" + regID + "/" + LayoutPart.getShortLayoutType(layoutType) + "_layout_tmp.xml";
    }

    /* Each user, group ("#group") and the system ("@system") has a config file
     * $USERS_DATA/<name>/xmlSettings.cfg holding entries "<layoutType>_template = <value>",
     * where <value> is a template file name below $LAYOUT_TEMPLATE/<layoutType>
     * or one of the special names "@group@", "@system@" or "@builtin@".
     */

    private static final String getXmlConfigFileName(String anyName)
    {
        return IMEnvBase.getEnv("USERS_DATA") + "/" + anyName + "/xmlSettings.cfg";
    }

    /**
     * Reads the template setting for the given layout type from the
     * xmlSettings.cfg of regID.
     *
     * @param layoutType -- string like "memnote", "report"
     * @param regID -- user id, group name starting with "#" or "@system"
     *
     * @return value of the "<layoutType>_template" entry or null
     */

    public static String getUserLayoutXmlName(String layoutType, String regID)
    {

        // get the name of template file from $USERS_DATA/$regID/xmlSettings.cfg
        return IMProperties.readValueFromFile(getXmlConfigFileName(regID), Validator.getDotlessLayoutType(layoutType) + "_template");
    }

    /**
     * getResolvedUserLayoutXmlName -- get a layout xml for specific layout type and user id.
     * It relies on the info from $USERS_DATA/$regID/xmlSettings.cfg file!
     *
     * A user without a setting (or with "@group@") falls back to his group,
     * a group without a setting (or with "@system@") falls back to "@system".
     * "@builtin@" resolves to null, i.e. the builtin layout.
     *
     * @param layoutType
     * @param regID may be a group name started with a sharp
     *
     * @return template name corresponding to user id, or null for the builtin layout
     *
     * @see mellevex.layout.cache.LayoutCache#getUserLayoutXmlName(String, String)
     *
     */

    public static String getResolvedUserLayoutXmlName(String layoutType, String regID)
    {
        boolean regIDIsGroup = regID.startsWith("#");
        boolean regIDIsAdmin = regID.startsWith("@");
        boolean regIDIsUser = !(regIDIsGroup || regIDIsAdmin);

        String userxml = getUserLayoutXmlName(layoutType, regID); // may be a template file name, @group@, @system@, @builtin@

        if ((userxml != null) && !userxml.startsWith("@") && !(new File(getXmlFileName(layoutType, userxml)).exists()))
        {
            // the configured template file is missing, treat it as not set

            if (DEBUG)
            {
                DEBUG("File " + getXmlFileName(layoutType, userxml) + " does not exist!");
            }

            userxml = null;
        }

        if ("@group@".equals(userxml) || ((userxml == null) && regIDIsUser))
        { // regID is a user

            return getResolvedUserLayoutXmlName(layoutType, "#" + IMAdminToolbox.getUserGroup(regID));
        }

        if ("@system@".equals(userxml) || ((userxml == null) && regIDIsGroup))
        {
            return getResolvedUserLayoutXmlName(layoutType, "@system");
        }

        if ("@builtin@".equals(userxml))
        {
            return null; // null selects the builtin layout
        }

        // user template is here (may be "default.xml")

        return userxml;
    }

    /**
     * setUserLayoutXmlName
     *
     * Stores the template setting for the layout type in the config file
     * of regID in the $USERS_DATA directory
     *
     * @param layoutType -- the layout type
     * @param regID -- user id, group name starting with "#" or "@system"
     * @param newfilename -- string like "user_templates/my_report.xml" or "@builtin@"
     *
     */

    public static void setUserLayoutXmlName(String layoutType, String regID, String newfilename)
    {
        IMProperties.setValueInFile(getXmlConfigFileName(regID), Validator.getDotlessLayoutType(layoutType) + "_template", newfilename);
    }

    /**
     * clearUserLayoutXmlName -- remove the line matching the layout type from
     * user settings config file in user data directory
     *
     * @param layoutType
     * @param regID
     */

    public static void clearUserLayoutXmlName(String layoutType, String regID)
    {
        IMProperties.removeValueFromFile(getXmlConfigFileName(regID), Validator.getDotlessLayoutType(layoutType) + "_template");
    }

////////////////////////////////////////////////////////
////////////////////////////////////////////////////////

    /**
     *
     * Wrapper returning the report layout root from user session
     *
     */
    public static LayoutRoot getSystemReport(IMSession session) throws Exception
    {
        return getSystemLayout(session, "report");
    }

    /**
     * Basic method to get layout object.
     *
     * @param session is user session; request parameter cActingUser overrides its regID
     * @param layoutType desired layout type, e.g. "report", "memnote"
     * @param templateName is the name of xml file.
     * @return LayoutRoot object, the builtin layout if templateName is null
     *
     */

    public static LayoutRoot getLayout(IMSession session, String layoutType, String templateName) throws Exception
    {
        // Acting user case. Request parameter cActingUser must be set

        String acting_regid = session.regID;

        if(session.request != null){
            String act_user=session.request.getParameter("cActingUser");
            if(act_user!=null && act_user.length()>0) {
               acting_regid=act_user;
            }
        }

        return getLayout(acting_regid, layoutType, templateName);
    }
    /**
     *
     * Wrapper returning layout root for given user id, layout type and template name
     *
     */
    public static LayoutRoot getLayout(String acting_regid, String layoutType, String templateName) throws Exception
    {
        if (templateName == null) {
             return LayoutCacheInternal.getBuiltIn(layoutType);
        }
        return LayoutCacheInternal.getLayout(acting_regid, layoutType, templateName);
    }

    /**
     * Wrapper to get system layout cache element by regID, template type, and (possibly) template name set on the page
     * @param session
     * @param layoutType
     * @return
     * @throws Exception
     */

    public static LayoutRoot getSystemLayout(IMSession session, String layoutType) throws Exception
    {
        if ("true".equals(session.imRequest.getVal("cPreview"))) { // preview shows the user's temporary layout
             return getUserTempLayout(layoutType, session);
        }

        // Acting user case. Request parameter cActingUser must be set

        String acting_regid = session.regID;

        if(session.request!=null)
        {
            String act_user=session.request.getParameter("cActingUser");
            if(act_user!=null && act_user.length()>0) {
                acting_regid=act_user;
            }
        }

        String cTemplateName = getResolvedUserLayoutXmlName(layoutType, acting_regid);

        String templateName = session.imRequest.getVal("cTemplate"); // template given directly in the request

        if (templateName != null && templateName.length() > 0) {
            cTemplateName = templateName;
        }

        // return cache element
        LayoutRoot lr = LayoutCacheInternal.getLayout(acting_regid, layoutType, cTemplateName);
        lr.checkErrorMessages();
        return lr;
    }

    /****************************************************************************************************************
     * Static class "LayoutCacheInternal"
     * This class stores all loaded xml templates and provides quick operations with them.
     * User-defined templates are loaded into XML_CACHE, builtin ones into BUILTIN_CACHE.
     * A cached template is dropped when its reference count falls to zero.
     ***************************************************************************************************************/
    static class LayoutCacheInternal
    {

        /**
         * USER_XML_MAP is initialized at runtime.
         * USER_XML_MAP.get(layout_type).get(regID) is expected to contain full xml filename
         *
         *
         */
        private final static Map<String, Map<String,String>> USER_XML_MAP      = Collections.synchronizedMap(new HashMap<String, Map<String,String>>());
        private final static Map<String, Map<String,LayoutCacheElement>> XML_CACHE = Collections.synchronizedMap(new HashMap<String, Map<String,LayoutCacheElement>>());
        private final static Map<String, BuiltinLayoutCacheElement> BUILTIN_CACHE = Collections.synchronizedMap(new HashMap<String, BuiltinLayoutCacheElement>());

        protected static LayoutRoot getBuiltIn(String layoutType) throws Exception
        {
            if (!BUILTIN_CACHE.containsKey(layoutType))
            {
                BuiltinLayoutCacheElement new_element = new BuiltinLayoutCacheElement(layoutType);
                BUILTIN_CACHE.put(layoutType, new_element);
            }

            return BUILTIN_CACHE.get(layoutType).getContent();
        }

        /**
         * getLayout -- use cache if possible
         *
         * @param acting_regid -- regID may be a group starting with a sharp! @system@ is considered as a particular case
         * @param layoutType -- string like "memnote", "report", ...
         * @param layoutName -- string like "mredmemo.xml", "memno.xml"
         *
         * @return pointer to the root of a layout XML
         */

        public static synchronized LayoutRoot getLayout(String acting_regid, String layoutType, String layoutName) throws Exception
        {
            if (layoutName == null) {
                 return getBuiltIn(layoutType);
            }
            String file_name       = LayoutCache.getXmlFileName(layoutType, layoutName);


            if (!new File(file_name).exists())
            {
                if (DEBUG)
                {
                     DEBUG("File " + file_name + " does not exist!");
                }

                throw new RuntimeException("The layout " + layoutName + " does not exist.");
            }

            Map<String, String> layoutName_map     = null;
            if (!(USER_XML_MAP.containsKey(layoutType)))
            {
                layoutName_map      = new HashMap<String,String>();
                USER_XML_MAP.put(layoutType, layoutName_map);
            }
            layoutName_map = USER_XML_MAP.get(layoutType);

            Map<String,LayoutCacheElement> cache_map = null;

            synchronized (XML_CACHE)
            {
                if (!(XML_CACHE.containsKey(layoutType)))
                {
                    cache_map = Collections.synchronizedMap(new HashMap<String, LayoutCacheElement>());
                    XML_CACHE.put(layoutType, cache_map);
                }
                cache_map =  XML_CACHE.get(layoutType);

            }

            if (!file_name.equals(layoutName_map.get(acting_regid))) // something new
            {
                String oldfile_name = layoutName_map.get(acting_regid);
                if (oldfile_name != null)
                {
                    LayoutCacheElement oldElement = cache_map.get(oldfile_name);
                    if ((oldElement.decRefCount()) == 0)
                    {
                        cache_map.remove(oldfile_name);
                    }
                }

                LayoutCacheElement element = cache_map.get(file_name);

                if (element != null)
                {
                    element.incRefCount();
                }
                else
                {
                    cache_map.put(file_name, new UserLayoutCacheElement(layoutType, layoutName, true));
                }
                layoutName_map.put(acting_regid, file_name);
            }
            return cache_map.get(file_name).getContent();
        }
    }

    /*----------------------------------------------------------------------
    Returns the layout type of the user's temporary layout, or null if there is none
    -----------------------------------------------------------------------*/
    public static String getCurrentTempLayoutType(String userId)
    {
        LayoutCacheElement cache_element = USER_EDIT_CACHE.get(userId);
        if (cache_element == null)
        {
            return null;
        }

        return cache_element.getLayoutType();
    }

    public static LayoutRoot getUserTempLayout(String layoutType, IMSession session) throws Exception
    {
        String userId = session.regID; // acting user id doesn't matter

        LayoutCacheElement cache_element = USER_EDIT_CACHE.get(userId);
        if (cache_element == null || !(cache_element.getLayoutType()).equals(LayoutPart.getShortLayoutType(layoutType))) // Either no cache element or layout type is different
        {
            cache_element = new UserLayoutCacheElement(LayoutPart.getShortLayoutType(layoutType), session, false);
            USER_EDIT_CACHE.put(userId, cache_element);
        }

        return cache_element.getContent();
    }

    /*----------------------------------------------------------------------
    //  This function reloads the user's temporary layout if it has the given type,
    //  otherwise it creates a new element and stores it in the map
    -----------------------------------------------------------------------*/
    public static void forceUpdateTempLayout(String layoutType, IMSession session) throws Exception
    {
        layoutType = LayoutPart.getShortLayoutType(layoutType);
        String userId = session.regID; // acting user id doesn't matter

        LayoutCacheElement cache_element = USER_EDIT_CACHE.get(userId);
        if (cache_element != null && cache_element.getLayoutType().equals(layoutType))
        {
            cache_element.update();
        }
        else
        {
            UserLayoutCacheElement new_element = new UserLayoutCacheElement(layoutType, session, false);
            USER_EDIT_CACHE.put(userId, new_element);
        }
    }

}
