package mellevex.dicom;

import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;

/**
 * Any DICOM object that is neither a report nor a document, mostly images.
 */
public class ImageDicomFile extends DicomFile
{
    protected ImageDicomFile(DicomParser parser)
    {
        super(parser);
    }

    /**
     * Moves the object exported by herelo and its description file &lt;sop&gt;.desc from the
     * temp directory to the processed directory of the study; an older description in the cache
     * directory is deleted.
     *
     * @param studyIUID StudyInstanceUID of study the objects belong to
     * @param sopIUID name of the object file
     * @param tempDir temp directory herelo exported to
     */
    public static void moveTemp2Processed(
                                    String studyIUID,
                                    String sopIUID,
                                    File tempDir)
    {
        String
            processedDir = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, studyIUID, false),
            cacheDir = RepositoryHandler.getLocation(RepositoryHandler.CACHE, studyIUID);

        if (processedDir == null)
            return;
        if (cacheDir != null)
            new File(cacheDir, sopIUID + ".desc").delete();
        if (tempDir == null)
            return;

        String[]
            names = { sopIUID, sopIUID + ".desc" };

        for (int i = 0; i < names.length; i++)
        {
            File
                srcFile = new File(tempDir, names[i]),
                dstFile = new File(processedDir, names[i]);

            if (!srcFile.exists())
                continue;
            try
            {
                Helper.renameTo(srcFile, dstFile, true);
            }
            catch (IOException exc)
            {
                Helper.ERRORLOG("ImageDicomFile.moveTemp2Processed",
                    "Moving " +
                    srcFile.getAbsolutePath() + " to " +
                    dstFile.getAbsolutePath() + " failed: " + Helper.toString(exc));
            }
        }
    }
}
