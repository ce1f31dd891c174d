/*
 * Moves a document object into its study's repository directories. The object file goes from a
 * temporary directory to the processed directory, and its PDF files go to the cache directory,
 * replacing the PDFs cached earlier for the same object. A failed move is logged, and the
 * remaining moves still run.
 */
package mellevex.dicom;

import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;

public class DocumentDicomFile extends DicomFile
{
    protected DocumentDicomFile(DicomParser parser)
    {
        super(parser);
    }
    
    /**
     * moves the object file from the given temp directory to the processed directory,
     * deletes the object's .pdf-files in the cache directory and moves the
     * .pdf-files from the temp directory to the cache directory
     *
     * @param studyIUID StudyInstanceUID of study the objects belong to
     * @param sopIUID SOPInstanceUID of object to move
     * @param tempDir temp directory
     */
    public static void moveTemp2Processed(
    		                        String studyIUID, 
                                    String sopIUID,
                                    File tempDir)
    {
        File
            processedDir,
            cacheDir;
        File
            files[];
        
        processedDir = new File(RepositoryHandler.createDirectory(
            RepositoryHandler.PROCESSED, studyIUID, false));
        cacheDir = new File(RepositoryHandler.createDirectory(
            RepositoryHandler.CACHE, studyIUID, false));    

        // Old PDFs whose names pass the sopIUID filter are deleted first, even when tempDir is
        // null, so a call with null only clears them from the cache.
        files = cacheDir.listFiles(new FilterNames(sopIUID, 1));
        if (null != files)
            for (int i = 0; i < files.length; i++)
              if (files[i].getName().endsWith(".pdf"))
                files[i].delete();
        
        if (tempDir != null)
        {
            File
                srcFile,
                dstFile;

            // The object file in the temp directory is named after its SOP instance UID and keeps
            // that name in the processed directory.
            srcFile = new File(tempDir + "/" + sopIUID);
            dstFile = new File(processedDir, sopIUID);
            try
            {
                Helper.renameTo(srcFile, dstFile);
            }
            catch (IOException exc)
            {
                Helper.ERRORLOG("ImageDicomFile.moveTemp2Processed", 
                    "Moving " +
                    srcFile.getAbsolutePath() + " to " + 
                    dstFile.getAbsolutePath() + " failed: " + Helper.toString(exc));
            }
            // After the object file has been moved, every PDF still in the temp directory goes
            // into the cache under its own name, not only those named after sopIUID; other files
            // stay where they are.
            files = tempDir.listFiles();
            if (files != null)
            {
                for (int j = 0; j < files.length; j++)
                {
                    String 
                        fileName  = null;
                    File 
                        cachedFile = null;

                    fileName = files[j].getName();
                    if (fileName.endsWith(".pdf"))
                        cachedFile = new File(cacheDir, fileName);
                    if (cachedFile != null)
                    {
                        try
                        {
                            Helper.renameTo(files[j], cachedFile);
                        }
                        catch (IOException exc)
                        {
                            Helper.ERRORLOG("ImageDicomFile.moveTemp2Processed", 
                                "Moving " +
                                files[j].getAbsolutePath() + " to " + 
                                cachedFile.getAbsolutePath() + " failed: " +
                                Helper.toString(exc));
                        }
                    }
                }
            }
        }
    }
}
