package mellevex.dcprocessing;

import mellevex.dicom.DicomParserTest;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The description of an object's frames (&lt;file&gt;.desc): made by herelo's export of the
 * study's object, or taken over from the cache.
 */
public class DescFileTest
{
    @Test
    public void loadsTheDescriptionOfAnObject() throws Exception
    {
        String
            study = "1.2.6.5." + System.currentTimeMillis(),
            file = study + ".1.1";

        DicomParserTest.dcm(new File(RepositoryHandler.createDirectory(RepositoryHandler.DATA, study, false)),
                            file, DicomParserTest.image(study, study + ".1", file));

        DescFile
            desc = new DescFile(study, file);

        desc.load();
        assertEquals(1, desc.size());
        assertEquals("1", desc.get(0).getProperty("frame"));
        assertEquals("2", desc.get(0).getProperty("rows"));
        assertEquals("MONOCHROME2", desc.get(0).getProperty("photometric"));
        assertEquals("400", desc.get(0).getProperty("windowwidth"));
        assertTrue(new File(RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, study), file).isFile());

        // A description in the cache is moved to the processed folder and read from there.
        Helper.writeTextFile(RepositoryHandler.createDirectory(RepositoryHandler.CACHE, study, false) + "/x.desc",
                             "frame=1\trows=4\nframe=2\trows=4\twindowcenter\n");
        desc = new DescFile(study, "x");
        desc.load();
        assertEquals(2, desc.size());
        assertEquals("", desc.get(1).getProperty("windowcenter"));
        assertTrue(new File(RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, study), "x.desc").isFile());
    }
}
