/*
 * Reads a properties-style file of prior-matching rules and answers per-rule queries about them.
 * load() first scans the raw text for lines beginning with MatchingCriteria to collect rule names
 * in file order. For each name it then builds a PriorConfigEntry from the rule's MatchingNum
 * limit, its MatchingCriteria filters and its optional MatchingCondition conditions, and finally
 * derives the global limit and the column list. The query methods read the entry map that load
 * fills, so they see no rules before a load, and getFields then falls back to the single minimal
 * column.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.Result;
import mellevex.util.Configuration;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class PriorRetrieveConfig implements Configuration
{
    /**
     * Built from the FIELDSTBL and TYPESTBL environment values when the object is created; load
     * uses it to look up the VR of each column named in a filter or condition.
     */
    IMFieldManager  m_fm = new IMFieldManager(IMEnvBase.getEnv ("FIELDSTBL"),
                                              IMEnvBase.getEnv ("TYPESTBL"));
    // global limit
    int m_globalLimit = -1;
    // config details 
    Hashtable<String,PriorConfigEntry> m_entries = new Hashtable<String,PriorConfigEntry> ();
    /**
     * Rule names in the order their MatchingCriteria lines appear in the file; m_entries maps each
     * name to its entry.
     */
    List<String> m_entryIds = new ArrayList<String> ();
    /**
     * Null until load succeeds; after that it holds SYUI followed by the distinct columns used by
     * the rules.
     */
    String[] m_colids = null;

    static String[] m_minColids = new String[1];
    static {
        m_minColids[0] = "SYUI";
    }

    
    public PriorRetrieveConfig()
    {
    }


    /**
       \return field manager used in config
    */
    public IMFieldManager getFieldManager()
    {
        return m_fm;
    }

    /**
       \return global limit (-1 - no limit, 0 no priors)
    */
    public int getGlobalLimit()
    {
        return m_globalLimit;
    }

    /**
       \return config entries
    */
    public List<String> getConfigEntryNames()
    {
        return m_entryIds;
    }

    /**
       \return entry limit (-1 - no limit, 0 no priors)
    */
    public int getEntryLimit(String name)
    {
        PriorConfigEntry entry = m_entries.get (name);
        if (entry == null) {
            // An unknown name reports -1, the same value as an entry with no limit.
            return -1;
        }
        return entry.getLimit();
    }
    
    /**
       Checks if entry with given name is usable for given properties.

       \param name -- config entry name
       \param properties -- image properties
       \return true - yes, false - nope
    */
    public boolean isEntryUsableFor(String name, Properties properties)
    {
        // There is no null check here, so name must be one that load stored; the same holds for
        // getEntryDescription.
        PriorConfigEntry entry = m_entries.get (name);
        return entry.isUsableFor (properties, null);
    }
    
    
    /**
       \return entry description
    */
    public String getEntryDescription(String name)
    {
        PriorConfigEntry entry = m_entries.get (name);
        return entry.getDescription();
    }


    /**
       Checks if entry with given name matches given properties and item result

       \param name -- config entry name
       \param properties -- image properties
       \param result -- prior result
       \param log -- logging
       \return true - yes, false - nope
    */
    public boolean isEntryMatching(String name, Properties properties,
                                   Result result, StringBuffer log)
    {
        PriorConfigEntry entry = m_entries.get (name);
        if (entry == null) {
            return false;
        }
        
        // The condition is checked first and gates the criteria, which are evaluated only when the
        // condition accepts the properties; a null log skips all tracing.
        if (!entry.isUsableFor (properties, log)) {
            if (log != null) {
                log.append("  Rule "+name + 
                           " condition does not match, do not apply\n");
            }
            return false;
        }
        if (log != null) {
            log.append("  Rule "+name + 
                       " condition matches, check criteria\n");
        }
        boolean res = entry.isMatching (properties, result, log);
        if (log != null) {
            log.append("  Rule "+name + 
                       " criteria "+(res?"matches":"does not match")+"\n");
        }
        return res;
    }

    
    /**
       \return fields to be returned by prior query.
    */
    public String[] getFields()
    {
        if (m_colids != null) {
            return m_colids;
        }
        else {
            // Shared static array returned when load has not run or returned false, so callers get
            // at least SYUI.
            return m_minColids;
        }
        
    }



    /**
       Loads matching rules, conditions and limits from given config file.
     */
    public boolean load(File f)
    {
        IMProperties props = new IMProperties();
        // The file is read twice: the properties object serves key lookups, while the raw text
        // below supplies the rule names in file order.
        props.recRead (f.getAbsolutePath());
        String data = Helper.readTextFile (f.getAbsolutePath());
        if (data == null) {
            // no config file: no rules
            return false;
        }
        StringTokenizer stoken = new StringTokenizer (data, "\n");
        while (stoken.hasMoreTokens ()) {
            String line = stoken.nextToken ();
            if (line.startsWith ("MatchingCriteria")) {
                // MatchingCriteria is 16 characters long, so for a line MatchingCriteriaA=... n is
                // A=... and the name is the text before the first '='; pos > 0 skips lines with an
                // empty name.
                String n = line.substring (16);
                int pos = n.indexOf ("=");
                if (pos > 0) {
                    m_entryIds.add(n.substring (0,pos));
                }
            }
        }

        boolean hasGlobalNum = false;

        HashSet<String> _colids = new HashSet<String> ();
        for (int i=0; i<m_entryIds.size(); i++) {
            String n = m_entryIds.get(i);
            String key = "MatchingCriteria"+n;
            // Stays -1 (no limit) when MatchingNum<name> is missing or not an integer, because the
            // parse exception is swallowed.
            int limit = -1;

            try {
                limit = Integer.parseInt (props.getProperty ("MatchingNum"+n));
            } catch (Throwable th) {
            }

            String filters = props.getProperty (key, "");
            PriorConfigEntry nmEntry = new PriorConfigEntry (limit);
            StringTokenizer sp = new StringTokenizer (filters, ",");
            while (sp.hasMoreTokens ()) {
                try {
                    String s = sp.nextToken ().trim ();
                    // Only tokens shaped qf_XXXX=value qualify, since '=' at index 7 means a
                    // 4-character column id: qf_ABCD=x gives column ABCD and value x. Other
                    // tokens, and any failure in getVR or addFilter, are dropped by the catch
                    // below without stopping later tokens.
                    if (!(s.startsWith ("qf_") && s.indexOf ('=')==7)) {
                        throw new Throwable();
                    }
                    String colId = s.substring (3,7);
                    String value = s.substring (8);
                    nmEntry.addFilter (colId, m_fm.getVR(colId), value);
                    _colids.add (colId);
                }
                catch (Throwable th) {
                }
            }

            key = "MatchingCondition"+n;
            if (props.containsKey (key)) {
                String cond = props.getProperty (key);
                StringTokenizer stok = new StringTokenizer (cond, ",");
                while (stok.hasMoreTokens()) {
                    String s = stok.nextToken ().trim ();
                    // Conditions use the same qf_XXXX=value form and malformed tokens are passed
                    // over, but there is no catch, so an exception from getVR or addCondition
                    // leaves load.
                    if (s.startsWith("qf_") && s.indexOf('=') == 7) {
                        String colId = s.substring (3,7);
                        String value = s.substring (8);
                        nmEntry.addCondition (colId, m_fm.getVR (colId),
                                              value);
                        _colids.add (colId);
                    }
                }
            }
            m_entries.put (n, nmEntry);
        }

        if (props.containsKey ("GlobalNum")) {
            try {
                // The flag is set before parsing, so a GlobalNum that is present but not an
                // integer leaves the limit at -1 instead of taking the default below.
                hasGlobalNum = true;
                m_globalLimit = Integer.parseInt (props.getProperty ("GlobalNum"));
            } catch (Throwable th) {
            }
        }

        if (!hasGlobalNum) {
            // Without GlobalNum, any loaded rule makes the global limit 0, meaning no priors; with
            // no rules it stays -1.
            if (!m_entries.isEmpty()) {
                m_globalLimit = 0;
            }
        }



        // SYUI goes first so it leads the field list, and the contains check keeps it from
        // appearing twice. The remaining columns follow in HashSet iteration order, which is not
        // file order.
        Vector<String> cc = new Vector<String> ();
        for (int i=0; i<m_minColids.length; i++) {
            cc.add (m_minColids[i]);
        }
        for (String colid : _colids) {
            if (!cc.contains (colid)) {
                cc.add (colid);
            }
        }

        m_colids = cc.toArray(new String[0]);


        
        return true;
    }
}
