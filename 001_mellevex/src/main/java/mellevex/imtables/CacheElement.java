/*
 * Caches the lines of a configuration file and prefers the copy in the user directory over the one
 * in the system directory. Every getter first calls updateContent(), which re-reads the file only
 * when its modification time differs from the stored one. The getter then returns one of three
 * views: sorted case-sensitively, sorted case-insensitively, or in file order.
 */
package mellevex.imtables;

import mellevex.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

class CacheElement {

    private long m_ltimestamp;
    private String[] m_sortedCSContent;  // case sensitive
    private String[] m_sortedCIContent;  // case insensitive
    private String[] m_unsortedContent;  // content as read from file
    private File m_fconffile1;
    private File m_fconffile2;
    public static final Comparator<String> COMPARATORIC = new Comparator<String>() {
        public int compare(String o1, String o2) {
            return o1.compareToIgnoreCase(o2);
        }
    };

    /** Creates a new instance of CacheElement */
    public CacheElement(String filename, String systemTypeConfDir, String userTypeConfDir) {
        // A null directory falls back to the matching default from ConfigFileResult.
        if (userTypeConfDir != null) {
            m_fconffile1 = new File(userTypeConfDir + "/" + filename);
        } else {
            m_fconffile1 = new File(ConfigFileResult.getUserTypeConfDir() + "/" + filename);
        }
        if (systemTypeConfDir != null) {
            m_fconffile2 = new File(systemTypeConfDir + "/" + filename);
        } else {
            m_fconffile2 = new File(ConfigFileResult.getSystemTypeConfDir() + "/" + filename);
        }
        m_ltimestamp = 0;

        this.updateContent();
    }

    public CacheElement(String filename) {
        this(filename, null, null);
    }

    private void updateContent() {
        File file;
        // The file is chosen anew on each refresh, so a user copy created later takes over once
        // its timestamp differs from the stored one.
        file = m_fconffile1.exists() ? m_fconffile1 : m_fconffile2;

        if (!file.exists()) {
            m_sortedCIContent = new String[0];
            m_sortedCSContent = new String[0];
            m_unsortedContent = new String[0];
            // Zeroing the timestamp means a file that appears later is read on the next call.
            m_ltimestamp = 0;
            return;
        }
        long ltimestamp = file.lastModified();
        if (ltimestamp != m_ltimestamp) {
            String str;
            List list = new ArrayList();

            str = Helper.readTextFile(file.getAbsolutePath());
            // Tokenizing on newline drops empty lines, and a trailing carriage return stays part
            // of its line.
            StringTokenizer st = new StringTokenizer(str, "\n");
            while (st.hasMoreTokens()) {
                list.add(st.nextToken());
            }

            // Three separate toArray copies let each array be sorted without disturbing the
            // others.
            m_sortedCIContent = (String[]) list.toArray(new String[0]);
            m_sortedCSContent = (String[]) list.toArray(new String[0]);
            m_unsortedContent = (String[]) list.toArray(new String[0]);

            Arrays.sort(m_sortedCSContent);
            Arrays.sort(m_sortedCIContent, COMPARATORIC);

            m_ltimestamp = ltimestamp;
        }
    }

    public String[] getCSContent() {
        this.updateContent();
        return m_sortedCSContent;  // sorted case sensitive
    }

    public String[] getCIContent() {
        this.updateContent();
        return m_sortedCIContent;  // sorted case insensitive
    }

    public String[] getUSContent() {
        this.updateContent();
        return m_unsortedContent;
    }
}
