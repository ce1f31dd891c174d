/*
 * Serves the lines of a config file as a one-column result. The lines are read through a static
 * cache of CacheElement objects keyed by file name, each holding an unsorted, a case-sensitive
 * sorted and a case-insensitive sorted array. generateResult picks the array once into m_lresult.
 * With a prefix and sorting it takes the slice of the sorted array that starts with the prefix.
 * Otherwise it takes the whole array filtered by the table filter for the column, reversed for a
 * descending sort. nextRow and getFieldValue then walk m_lresult with m_ipointer.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.types.IMType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Comment for <code>ConfigFileResult</code>
 *
 *  The result object based on a config file (e.g series.lst)
 *
 */
public class ConfigFileResult  extends Result
{
    /**
     * Used both as the cache key and as the file CacheElement reads.
     */
    private final String m_sconfigName;
    private String m_sprefix;
    private final String m_scolid;
    /**
     * Starts before the first row, so the first nextRow moves to index 0.
     */
    private int m_ipointer = -1;
    /**
     *  if is true then there will not be sorting at all
     * */
    private boolean m_bdontSort = false;
    /**
     *  if is true then there will caseINsensitive sorting
     * */
    private boolean m_bcaseInsensitive = false;

    /**
     * Only the seven-argument constructor sets these; they reach CacheElement only when the cache
     * entry for the name is first created.
     */
    private String m_sdefaultPath;
    private String m_suserPath;

    public static final String getSystemTypeConfDir()
    {
        return IMEnvBase.getEnv("CLASSES_HOME") +"/mellevex/types/config";
    }

    public static final String getUserTypeConfDir()
    {
        return IMEnvBase.getEnv("CONF") +"/types";
    }

    public static final String getCalculatedFieldsDir()
    {
        return IMEnvBase.getEnv("DATA") +"/calculated_fields";
    }

    /**
     *  cached contents of the config files, keyed by the config file name
     * */
    private static Map<String, CacheElement> CONFCACHE = new HashMap<>();

    /**
     * Creates the cache entry on the first request for a name, and later calls reuse it whatever
     * paths this instance holds. Unsorted content wins over the case flag; otherwise the flag
     * selects the case-insensitive or case-sensitive sorted array.
     */
    private String[] getFromCache(String configFile , boolean bdontSort, boolean bCaseInsensitive)
    {
        if (! CONFCACHE.containsKey(configFile) )
        {
            CONFCACHE.put(configFile  , new CacheElement(configFile,m_sdefaultPath,m_suserPath));
        }
        if (bdontSort)
        {
            return CONFCACHE.get(configFile).getUSContent();
        }
        else
        {
            if (bCaseInsensitive)
            {
                return CONFCACHE.get(configFile).getCIContent();
            }
            else
            {
                return CONFCACHE.get(configFile).getCSContent();
            }
        }
    }

    /**
     * If  prefix=="" ==> noPrefix
     * */
    public  String [] getFromCachePref(String configFile , String prefix, boolean bCaseInsensitive)
    {
        // Always asks for sorted content, because the binary searches below need a sorted array.
        String[] mainA = getFromCache(configFile, false, bCaseInsensitive);
        if (mainA == null)
        {
            // no content available for this config file
            return new String[0];
        }

        if (prefix  == null || prefix.length() ==  0)
            return mainA;

        // A miss yields -(insertion point)-1, which the next step turns into the insertion point,
        // e.g. -3 becomes abs(-2) = 2.
        int fromTemp = bCaseInsensitive ? Arrays.binarySearch(mainA ,prefix, CacheElement.COMPARATORIC)
                                        : Arrays.binarySearch(mainA ,prefix);
        if ( fromTemp < 0 )
        {
            fromTemp = Math.abs(fromTemp +1);
        }

        // Raises the last character by one, so "ab" becomes "ac". Every entry starting with "ab"
        // sorts at or after "ab" and before "ac". For {"aa","ab1","ab2","b"} the searches give 1
        // and 3, and the result is {"ab1","ab2"}.
        String toPrefix = prefix.substring(0,prefix.length() -1)+(char)(prefix.charAt(prefix.length() -1) +1);

        int toTemp = bCaseInsensitive ? Arrays.binarySearch(mainA ,toPrefix, CacheElement.COMPARATORIC)
                                      : Arrays.binarySearch(mainA ,toPrefix);
        if ( toTemp < 0 )
        {
            toTemp = Math.abs(toTemp +1);
        }

        // Empty when nothing starts with the prefix, since both searches then land on the same
        // insertion point.
        String result[] = new String[toTemp - fromTemp];

        for (int k = fromTemp; k < toTemp ; k++)
        {
            result[k -fromTemp] = mainA[k];
        }

        return result;
    }

    /**
     * If  prefix=="" ==> noPrefix
     * */
    private String [] getFromCache(String configFile , String filter
    	,boolean bdontSort, boolean bCaseInsensitive)
    {
        // The decision for the usage of the content depends on the sort of the table
        String[] mainA = getFromCache(configFile ,bdontSort  ,bCaseInsensitive);
        if (mainA == null)
        {
            // no content available for this config file
            return new String[0];
        }
        // Returns the cached array itself, not a copy, so callers must not modify it.
        if (filter  == null || filter.length() ==  0)
            return mainA;

        List Res = new ArrayList<>();
        IMType type = IMType.getTypeFor("");
        for (int i = 0; i < mainA.length; i++)
        {
            // Keeps each entry for which the matcher of the type returned for "" accepts the
            // filter; order of the source array is preserved.
            if (type.isMatching (filter,mainA[i],false) )
            {
                Res.add(mainA[i]);
            }
        }
        return (String[]) Res.toArray(new String [0]);
    }

    //
    //***** CONSTRUCTORS *****
    //

    public ConfigFileResult(String colid, String prefix) {
		// Reads "<colid>.lst", sorted case-sensitively, with no table parameters, so no filter or
		// descending sort applies.
		this(colid, colid+".lst",prefix , false,false,null,null);
	}

    public ConfigFileResult(String defCfg, String userCfg, String colid) {
        // The column id becomes "" and the second argument becomes the config name. Content is
        // unsorted, so generateResult skips the prefix slice.
        this("",colid,"" , true,false,defCfg,userCfg);
    }

    public ConfigFileResult(String colid, String configName, String prefix, boolean dontSort,boolean bCaseInsensitive)
    {
        this(colid, configName, prefix, dontSort,bCaseInsensitive,null,null);
    }

    public ConfigFileResult(String colid, String configName, String prefix, boolean dontSort,boolean bCaseInsensitive
                           ,String defCfg, String userCfg)
    {
        // No field manager or table parameters are handed to the base, which is why generateResult
        // checks m_tableParams for null.
        super(null, null, null);
        m_sconfigName = configName;
        m_sprefix = prefix;
        m_scolid = colid;
        m_bdontSort = dontSort;
        m_bcaseInsensitive = bCaseInsensitive;

        m_sdefaultPath = defCfg;
        m_suserPath = userCfg;
    }

    public ConfigFileResult(String colid, TableParams tableParams)
    {
        this(colid, colid+".lst",tableParams);
    }

    public ConfigFileResult(String colid, String configName, TableParams tableParams)
    {
        // m_sprefix stays null here, so generateResult always takes the filter branch.
        super(IMBaseFieldManager.DEFAULTFIELDMANAGER, tableParams, null);
        m_sconfigName = configName;
        m_scolid = colid;
        // m_bdontSort stays false here, so the sort given in the TableParams applies.
    }


    public int countAll()
    {
        // Generates on demand; an empty config yields a count of 0.
        if ( ! m_hasResult)
        {
            generateResult();
        }
        return m_lresult.length;
    }

    String [] m_lresult;

    protected boolean generateResult()
    {
        // The prefix slice is used only with sorted content; a non-null empty prefix returns the
        // whole sorted array.
        if (m_sprefix != null && ! m_bdontSort)
            m_lresult = this.getFromCachePref(m_sconfigName,m_sprefix,m_bcaseInsensitive);
        else
        {
            m_lresult = this.getFromCache(m_sconfigName
                   ,m_tableParams == null?null:m_tableParams.getFilters().getProperty(m_scolid) //filter
                   ,m_bdontSort,m_bcaseInsensitive);
            // Unsorted content is returned as read, ignoring any descending sort.
            if ( m_bdontSort) return true;

            String sort[] =  m_tableParams == null ? null : m_tableParams.getSort();

            // A first sort key of "d_" plus this column means descending. A copy of the ascending
            // array (the cache's own, without a filter) is reversed, e.g. for length 5 swap 0↔4 and 1↔3.
            if (sort != null && sort.length > 0 && ("d_" + m_scolid).equals(sort[0]))
            {
                // Needed because an unfiltered array is the cache's own; reversing it in place
                // would change the order seen by every later user of that config.
                m_lresult = m_lresult.clone();
                for (int i = 0; i < m_lresult.length/2; i++)
                {
                    String temp = m_lresult[i];
                    m_lresult[i] = m_lresult[m_lresult.length-i-1];
                    m_lresult[m_lresult.length-i-1] = temp;
                }
            }
        }

        return true;
    }

    protected String getFieldValue(String fieldName, String defaultValue)
    {
        try{
            // Only the column id yields a value; other names get the default.
            if (! m_scolid.equals(fieldName)) return defaultValue;
            // Before the first nextRow (index -1) or past the end the index is out of range, which
            // the catch turns into the default.
            return m_lresult[m_ipointer];
        }
        catch( ArrayIndexOutOfBoundsException e)
        {
            return defaultValue;
        }
    }

    protected String[] getFieldValues(String fieldName){
        // Always one element, which is null when the field is not this column or no row is
        // current.
        return new String[]{getFieldValue(fieldName,null)};
    }

    protected boolean nextRow()
    {
        // Returns false once the pointer passes the last element, and on every call after that.
        m_ipointer++;
        return m_ipointer < m_lresult.length ;
    }
}
