/*
 * Builds a small DICOMDIR of three studies with dump2dcm and dcmmkdir, then prints it through
 * DicomDirResult two rows per page. printPage renders one request with the DICOMDIR field manager
 * and keeps the cached rows after printing. The test checks that the second page is served while
 * the DICOMDIR is renamed away. It also checks that an added filter narrows the cached rows, and
 * that the unfiltered link works again once the file is back.
 */
package mellevex.imtables;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.PageSession;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertTrue;

/**
 * The studies of a DICOMDIR made by DCMTK's dcmmkdir ($CD_HOME/dd2txtrec.sh), shown page by page:
 * the next page comes from the cached text file ($TMP/txt.&lt;cResultID&gt;.*), a filter no longer
 * in force makes it anew.
 */
public class DicomDirTest
{
    static String printPage(String dicomdir, String... params)
    {
        PageSession p = new PageSession("doc", "I", params);
        TableDescriptor td = new TableDescriptor("/cd/index.jsp");
        td.setFieldManager(new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), "DICOMDIR"));
        td.setTableParams(new WorklistTableParams(p.session, "doc", false, false));
        DicomDirResult r = new DicomDirResult(td, dicomdir);
        // The cached rows must outlive this request, because the next page is read from them while
        // the DICOMDIR is away.
        r.setCleanupOnClose(false);
        td.setResult(r);
        try
        {
            new Table(td).print(p.session);
        }
        catch (Exception e)
        {
            // Wrapped so that callers can use printPage without declaring Exception.
            throw new RuntimeException(e);
        }
        return p.text();
    }

    @Test
    public void studiesOfADicomDirPageByPage() throws Exception
    {
        File cd = new File(TestSupport.dir("TMP"), "cd");
        // Starts from an empty directory, so objects from an earlier run don't enter the new
        // DICOMDIR.
        Helper.runCommand(new String[]{"rm", "-rf", cd.getPath()});
        new File(cd, "IMG").mkdirs();
        String[][] studies = {{"1", "Cd^Ann", "20230101", "CT"}, {"2", "Cd^Bob", "20230102", "MR"}, {"3", "Cd^Cy", "20230103", "CT"}};
        // +D names the DICOMDIR to write, and +id names the input directory the three IMG paths
        // are relative to.
        String[] cmd = {"dcmmkdir", "+D", cd + "/DICOMDIR", "+id", cd.getPath(), "IMG/S1", "IMG/S2", "IMG/S3"};
        for (String[] s : studies)
        {
            // Each dump is a minimal Secondary Capture object for study n, with study UID 5.6.n,
            // series 5.6.n.1, instance 5.6.n.1.1 and patient ID Cn.
            Helper.writeTextFile(cd + "/s.dump", "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [5.6." + s[0]
                + ".1.1]\n(0008,0020) DA [" + s[2] + "]\n(0008,0030) TM [1200]\n(0008,0060) CS [" + s[3] + "]\n"
                + "(0010,0010) PN [" + s[1] + "]\n(0010,0020) LO [C" + s[0] + "]\n(0020,000d) UI [5.6." + s[0] + "]\n"
                + "(0020,000e) UI [5.6." + s[0] + ".1]\n(0020,0010) SH [1]\n(0020,0011) IS [1]\n(0020,0013) IS [1]\n");
            QRTest.run("dump2dcm", cd + "/s.dump", cd + "/IMG/S" + s[0]);
        }
        QRTest.run(cmd);

        String dicomdir = cd + "/DICOMDIR";
        // A page size of 2 over three studies gives two pages. Descending patient name puts Cd^Cy
        // and Cd^Bob on page 1.
        String page = printPage(dicomdir, "cFields", "PNAM,PAID,SYDT,MODY", "cSort_0", "d_PNAM", "cPageSize", "2");
        assertTrue(page, page.matches("(?s).*Cd, Cy.*C3.*01/03/2023.*CT.*Cd, Bob.*Page 1 of 2 \\(3\\).*"));
        // the next page from the cached rows, though the DICOMDIR is gone
        new File(dicomdir).renameTo(new File(dicomdir + ".away"));
        // The parameters of the next-page link, reused as the second request.
        String[] next = WorklistTest.linkParams(page, "&gt;&gt;");
        page = printPage(dicomdir, next);
        assertTrue(page, page.contains("Cd, Ann") && page.contains("Page 2 of 2 (3)"));
        // a filter narrows the cached rows; dropping it again reads the DICOMDIR anew
        String[] filtered = java.util.Arrays.copyOf(next, next.length + 2);
        filtered[next.length] = "qf_MODY";
        filtered[next.length + 1] = "MR";
        // Back to page 1, since the filtered list has a single row.
        filtered[java.util.Arrays.asList(next).indexOf("cPage") + 1] = "1";
        page = printPage(dicomdir, filtered);
        assertTrue(page, page.contains("Cd, Bob") && page.contains("Page 1 of 1 (1)"));
        new File(dicomdir + ".away").renameTo(new File(dicomdir));
        // With the filter gone, the earlier link reads the DICOMDIR anew, which is in place again.
        assertTrue(printPage(dicomdir, next).contains("Cd, Ann"));
    }
}
