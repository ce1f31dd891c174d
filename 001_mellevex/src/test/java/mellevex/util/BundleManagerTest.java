/*
 * Builds ZIP bundles in TMP, runs BundleManager's main on one and checks which entries were
 * written below HOME and which were refused, including a path that climbs out with "..".
 * applyBundle is also called directly with a file that is not a ZIP archive, to check its error
 * text.
 */
package mellevex.util;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A settings bundle applied as bin/run mellevex.util.BundleManager and the upload of
 * /imadmin/dicomsrv.jsp apply it: the allowed files put under $HOME, the others denied.
 */
public class BundleManagerTest
{
    /**
     * Each entry holds "content of <name>" and a newline, so a written file can be checked against
     * its entry name.
     */
    static File zip(String... entries) throws Exception
    {
        File f = File.createTempFile("bundle", ".zip", TestSupport.dir("TMP"));
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
        for (String e : entries)
        {
            zos.putNextEntry(new ZipEntry(e));
            zos.write(("content of " + e + "\n").getBytes("UTF-8"));
            zos.closeEntry();
        }
        zos.close();
        return f;
    }

    @Test
    public void bundleFilesAreAppliedOrDenied() throws Exception
    {
        String home = IMEnvBase.getEnv("HOME");
        File applied = new File(home, "data/main/bundletest.txt");
        // Removes a leftover from an earlier run so the read below shows this run's content.
        applied.delete();
        String out = TestSupport.runMain(BundleManager.class, zip("data/main/bundletest.txt", "etc/passwd", "var/conf/../../x").getPath());
        // The output lists applied, then denied entries in zip order; the whole output is the
        // failure message.
        assertTrue(out, out.startsWith("Applied:\n  data/main/bundletest.txt\nDenied:\n  etc/passwd\n  var/conf/../../x\n messages written to "));
        assertEquals("content of data/main/bundletest.txt\n", Helper.readTextFile(applied.getPath()));
        // Neither denied entry may exist below HOME.
        assertFalse(new File(home, "etc/passwd").exists() || new File(home, "../x").exists());
        applied.delete();

        // the page shows the result; a file that is no ZIP file is refused
        File notZip = new File(TestSupport.dir("TMP"), "notzip.zip");
        Helper.writeTextFile(notZip.getPath(), "no zip\n");
        assertEquals("The file seems to be corrupted, or not a ZIP file at all.", BundleManager.applyBundle(notZip.getPath(), "boss", true));
    }
}
