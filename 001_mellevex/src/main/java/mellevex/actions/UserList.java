package mellevex.actions;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * A saved list of a user: its query is ${USERS_DATA}/${USER}/filters/${LIST}.rec, holding the
 * filters of the list as qf_&lt;colid&gt; entries. A compound list names other lists of the same
 * user in cCompoundLists (one per line) and holds the studies of any of them.
 */
public class UserList
{

    protected String m_user;
    protected String m_list;

    public void setUser(String user)
    {
        m_user = user;
    }

    public void setList(String list)
    {
        m_list = list;
    }

    /** the .rec file of the list */
    public String getListFileName()
    {
        return IMType.getFilterDirectoryName(0, m_user) + "/" + m_list + ".rec";
    }

    /**
     * The SQL condition of a list file, " AND ..." to append to a where clause (" AND 1" for a
     * list without filters), and the tables its fields are in, separated by commas.
     * @param user the owner of the list, whose lists the parts of a compound list are
     */
    public static String[] getFilterClauseWithTables(String user, String listFileName)
    {
        return getFilterClauseWithTables(user, listFileName, new TreeSet<String>());
    }

    static String[] getFilterClauseWithTables(String user, String listFileName, TreeSet<String> seen)
    {
        IMProperties props = new IMProperties();
        props.recRead(listFileName);
        IMBaseFieldManager fm = IMBaseFieldManager.DEFAULTFIELDMANAGER;

        Properties filters = new Properties();
        TreeSet<String> tables = new TreeSet<String>();
        for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            String value = props.getProperty(key);
            if (key.startsWith("qf_") && value != null && value.length() > 0)
            {
                filters.setProperty(key.substring(3), value);
                tables.addAll(fm.getTableNames(key.substring(3)));
            }
        }
        String clause = fm.createFilterClause(filters, null);

        // a compound list: any of its parts
        String compoundLists = props.getProperty("cCompoundLists");
        if (compoundLists != null && seen.add(new File(listFileName).getAbsolutePath()))
        {
            StringBuffer parts = new StringBuffer();
            StringTokenizer st = new StringTokenizer(compoundLists, "\n");
            while (st.hasMoreTokens())
            {
                UserList part = new UserList();
                part.setUser(user);
                part.setList(st.nextToken().trim());
                String[] partClause = getFilterClauseWithTables(user, part.getListFileName(), seen);
                String condition = stripAnd(partClause[0]);
                parts.append(parts.length() == 0 ? "" : " OR ").append("(").append(condition).append(")");
                if (partClause[1].length() > 0)
                {
                    tables.addAll(Arrays.asList(partClause[1].split(",")));
                }
            }
            if (parts.length() > 0)
            {
                clause += " AND (" + parts + ")";
            }
        }

        if (clause.length() == 0)
        {
            clause = " AND 1";
        }
        StringBuffer tableList = new StringBuffer();
        for (String table : tables)
        {
            tableList.append(tableList.length() == 0 ? "" : ",").append(table);
        }
        return new String[] { clause, tableList.toString() };
    }

    /** the conditions of a clause " AND a AND b" as "a AND b" */
    static String stripAnd(String clause)
    {
        String c = clause.trim();
        if (c.regionMatches(true, 0, "AND ", 0, 4))
        {
            c = c.substring(4).trim();
        }
        return c;
    }
}
