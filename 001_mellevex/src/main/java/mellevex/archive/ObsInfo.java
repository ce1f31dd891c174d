package mellevex.archive;

import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The obsolete information of a study in the archive: the record
 * &lt;study dir&gt;/.info/obsoleted.rec that archive.Obs writes (IMProperties):
 * <ul>
 * <li>WHOLE=true: the whole study is obsolete;</li>
 * <li>FILES: the obsolete file names, separated by spaces;</li>
 * <li>INVALIDATE_DATE (YYYYMMDD) and INVALIDATE_TIME (hhmmss): objects acquired up to that
 * moment are invalid.</li>
 * </ul>
 * A missing record means nothing is obsolete.
 */
public class ObsInfo
{
    String m_studyDir;
    boolean m_whole;
    Set<String> m_files = new HashSet<String>();
    String m_invalidateDate;
    String m_invalidateTime;

    public ObsInfo(String studyDir)
    {
        m_studyDir = studyDir;
        IMProperties rec = new IMProperties();
        rec.recRead(studyDir + "/.info/obsoleted.rec");
        m_whole = "true".equals(rec.getProperty("WHOLE"));
        StringTokenizer st = new StringTokenizer(rec.getProperty("FILES", ""));
        while (st.hasMoreTokens())
        {
            m_files.add(st.nextToken());
        }
        m_invalidateDate = rec.getProperty("INVALIDATE_DATE");
        m_invalidateTime = rec.getProperty("INVALIDATE_TIME");
    }

    public boolean isStudyObsolete()
    {
        return m_whole;
    }

    /**
     * A file is obsolete when it is listed or when it was acquired up to the invalidation time
     * (read from the file; a file that can't be read is not invalidated). A whole obsolete study
     * (isStudyObsolete) leaves its files as they are: archive.Get -f still gets them.
     *
     * @param fname the file name in the study dir
     */
    public boolean isFileObsolete(String fname)
    {
        if (m_files.contains(fname))
        {
            return true;
        }
        if (m_invalidateDate == null || m_invalidateTime == null)
        {
            return false;
        }
        try
        {
            return StudyToolbox.isInvalidated(new File(m_studyDir).getName(), m_invalidateDate, m_invalidateTime, m_studyDir + "/" + fname);
        }
        catch (Exception e)
        {
            Helper.ERRORLOG("ObsInfo", "Could not read " + m_studyDir + "/" + fname + ": " + Helper.throwable2String(e));
            return false;
        }
    }
}
