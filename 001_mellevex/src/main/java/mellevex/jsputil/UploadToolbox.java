package mellevex.jsputil;

import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The server side of the upload applets (ep.clients.FileUploader, StudyUploader):
 * <ul>
 * <li>/iface/upload.jsp receives the multipart part cFile (saved under $TMP by MultipartRequest)
 * and answers "FILE:&lt;name of the saved file&gt;";</li>
 * <li>the pages the applets go to next name that file (cTempName, cStudyTempName): a DICOMDIR,
 * whose studies /iface/dicomdir.jsp lists, or a zipped study folder, whose DICOM objects
 * /iface/uploadstudy.jsp hands to registration as the DICOM receiver does with a received one.</li>
 * </ul>
 */
public class UploadToolbox
{
    /** An uploaded study UID or SOP instance UID, used as folder and file name */
    static final String UID = "[0-9][0-9.]*";

    /**
     * @return "FILE:&lt;name&gt;" of the saved upload cFile, or "ERROR: no file" without one
     */
    public static String receiveUpload(IMSession session) throws IOException
    {
        String saved = session.getMpRequest().getParameter("cFile");
        if (null == saved || 0 == saved.length())
        {
            return "ERROR: no file";
        }
        Helper.DEBUG("UploadToolbox", session.regID + " uploaded " + saved);
        return "FILE:" + new File(saved).getName();
    }

    /**
     * @param name the name receiveUpload answered
     * @return the uploaded file in $TMP, or null when the name is not that of an upload there
     */
    public static File getUpload(String name)
    {
        if (null == name || !name.startsWith("upload.") || name.indexOf('/') >= 0)
        {
            return null;
        }
        File f = new File(IMEnvBase.getEnv("TMP"), name);
        return f.isFile() ? f : null;
    }

    /**
     * Registers the DICOM objects of an uploaded zip as received objects: each goes to
     * $STUDY_DATA/&lt;study&gt;/&lt;SOP instance UID&gt;, gets its OBJECTFILE reference "dcreg"
     * and the task cases.Dcreg (priority DCREG). Other files are skipped. The zip is removed.
     *
     * @return "study/file" of each object handed on
     */
    public static List<String> registerStudy(IMSession session, File zip) throws IOException, InterruptedException
    {
        List<String> done = new ArrayList<String>();
        File dir = new File(zip.getPath() + ".d");
        dir.mkdirs();
        IMScriptContext ctx = new IMScriptContext(new IMScriptContext.JobInfo(session.regID, "Upload " + zip.getName()));
        ZipFile zf = new ZipFile(zip);
        try
        {
            for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();)
            {
                ZipEntry entry = e.nextElement();
                if (entry.isDirectory())
                {
                    continue;
                }
                File tmp = new File(dir, "object");
                InputStream in = zf.getInputStream(entry);
                Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                in.close();
                DicomParser parser = new DicomParser(tmp.getPath());
                String study = parser.parse() ? parser.getDataset().getElementValue(0x0020, 0x000d) : null;
                String sop = (null == study) ? null : parser.getDataset().getElementValue(0x0008, 0x0018);
                if (null == sop || !study.matches(UID) || !sop.matches(UID))
                {
                    Helper.DEBUG("UploadToolbox", "skipped " + entry.getName() + " of " + zip + ": not a DICOM object");
                    continue;
                }
                File target = new File(IMEnvBase.getEnv("STUDY_DATA") + "/" + study, sop);
                target.getParentFile().mkdirs();
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (!ReferenceCounter.createReference("OBJECTFILE", study + "/" + sop, "dcreg")
                    || !ctx.createChildTask("DCREG", Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))
                                            + ".Dcreg -s " + study + " -f " + sop + " -u " + session.regID, "class"))
                {
                    Helper.ERRORLOG("UploadToolbox", "Registering " + study + "/" + sop + " could not be queued");
                    continue;
                }
                done.add(study + "/" + sop);
            }
        }
        finally
        {
            zf.close();
            Helper.removeDirectoryRecursively(dir.getPath());
            zip.delete();
        }
        return done;
    }
}
