package mellevex.lists;

import mellevex.jsputil.FolderToolbox;

/**
 * Names a list of a type (0: studies, others: the list types of the layouts) and its state:
 * the owner's default list, a saved list ($USERS_DATA/&lt;owner&gt;/filters[.&lt;type&gt;]/&lt;name&gt;.rec,
 * the owner a user or "#group"), a folder of the owner (its default.rec), or an unsaved (custom)
 * or new compound list, which use the default list's file.
 * <p>
 * From a list name alone (request parameter cList_&lt;type&gt;): null or "" is the default list,
 * "&lt;name&gt;" a folder, UNNAMED an unsaved list, anything else a saved list.
 */
public class ListDescriptor
{
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_SAVED = 1;
    public static final int STATE_CUSTOM = 2;
    public static final int STATE_NEW_COMPOUND = 3;
    public static final int STATE_FOLDER = 4;

    /** The name an unsaved list goes by. */
    public static final String UNNAMED = " --- Unnamed --- ";

    private final int m_listType;
    private final String m_owner;
    private final String m_listName;
    private final int m_state;

    public ListDescriptor(int listType, String owner, String listName)
    {
        m_listType = listType;
        m_owner = owner;
        if (listName == null || listName.length() == 0 || GenericUserList.DEFAULT_LIST.equals(listName))
        {
            m_listName = GenericUserList.DEFAULT_LIST;
            m_state = STATE_DEFAULT;
        }
        else if (listName.length() > 2 && listName.startsWith("<") && listName.endsWith(">"))
        {
            m_listName = listName.substring(1, listName.length() - 1);
            m_state = STATE_FOLDER;
        }
        else if (UNNAMED.equals(listName))
        {
            m_listName = GenericUserList.DEFAULT_LIST;
            m_state = STATE_CUSTOM;
        }
        else
        {
            m_listName = listName;
            m_state = STATE_SAVED;
        }
    }

    public ListDescriptor(int listType, String owner, String listName, int state)
    {
        m_listType = listType;
        m_owner = owner;
        m_listName = (listName == null || listName.length() == 0) ? GenericUserList.DEFAULT_LIST : listName;
        m_state = state;
    }

    public int getListType()
    {
        return m_listType;
    }

    /** @return the user or "#group" owning the list (or the folder), or null */
    public String getListOwner()
    {
        return m_owner;
    }

    /** @return the list's (or folder's) name; "default" for the default list */
    public String getListName()
    {
        return m_listName;
    }

    public int getState()
    {
        return m_state;
    }

    public boolean isStateDefault()
    {
        return m_state == STATE_DEFAULT;
    }

    public boolean isStateSaved()
    {
        return m_state == STATE_SAVED;
    }

    public boolean isStateCustom()
    {
        return m_state == STATE_CUSTOM;
    }

    public boolean isStateNewCompound()
    {
        return m_state == STATE_NEW_COMPOUND;
    }

    public boolean isStateFolder()
    {
        return m_state == STATE_FOLDER;
    }

    /** @return the file holding the list's settings */
    public String getFileName()
    {
        if (m_state == STATE_FOLDER)
            return FolderToolbox.getFolder(m_owner, m_listName) + "/default.rec";
        if (m_state == STATE_SAVED)
            return GenericUserList.getListFileName(m_listType, m_owner, m_listName);
        return GenericUserList.getListFileName(m_listType, m_owner, GenericUserList.DEFAULT_LIST);
    }

    public String toString()
    {
        return m_owner + "/" + m_listName + " (type " + m_listType + ", state " + m_state + ")";
    }
}
