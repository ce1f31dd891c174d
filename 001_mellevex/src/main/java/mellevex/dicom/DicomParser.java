package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Parses a DICOM file by running herelo and reading its dump into a DicomItem
 */
public class DicomParser
{
    String 
        m_fileName, m_outputDir;
    DicomItem
        m_dataset ;

    public DicomParser(String fileName)
    {
        m_fileName = fileName ;
        m_dataset = new DicomItem(true);
        m_outputDir = null;
    }

    /**
     * Read the file's data into memory by running herelo on it.
     * With an output directory herelo also exports the file there.
     */
    public boolean parse(String outputDir)
        throws
            IOException,
            InterruptedException
    {
        // With an output directory, herelo gets the "-v" switch and the export path
        // directory/filename. Without one, it gets "-d".
        File 
            file = new File(m_fileName);
        String
            exportFileName = null;
            
        if (null != outputDir)
        {
            File
                dir;
            dir = new File(outputDir);
            exportFileName = new File(dir, file.getName()).getAbsolutePath();
        }
        m_outputDir = outputDir;

        Vector <String>
            cmd;

        cmd = new Vector <String> ();
        cmd.add(IMEnvBase.getEnv("DCVIEWER_HOME") + "/herelo");
        cmd.add("-e");
        cmd.add(exportFileName == null ? "-d" : "-v");
        cmd.add(m_fileName);
        if (null != exportFileName)
            cmd.add(exportFileName);

        // The child process gets only CONF as its environment, none of this process's other
        // variables. Its error output is discarded, so a full error pipe cannot stop the dump.
        ProcessBuilder
            builder = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD);

        builder.environment().clear();
        builder.environment().put("CONF", IMEnvBase.getEnv("CONF"));

        BufferedReader
            dumpReader = null;
        Process
            process;
        boolean
            readOk;

        IMEnv.debugLog("DICOMPARSER: calling herelo");
        
        process = builder.start();

        try
        {
            dumpReader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // The dump is read fully before waitFor so herelo cannot block on a full output pipe.
            readOk = m_dataset.read(dumpReader);
        }
        catch (Throwable thr)
        {
            // The reader and process are released before any failure is rethrown as IOException.
            if (null != dumpReader)
                dumpReader.close();
            process.destroy();
            
            throw new IOException("Dicomparser.java, error at herelo: " + 
                Helper.throwable2String(thr));
        }

        if (null != dumpReader)
            dumpReader.close();
        int exitCode = process.waitFor();
        process.destroy();
        // Both a complete read and a zero exit code are needed.
        return readOk && exitCode == 0;
    }

    public boolean parse()
        throws
            IOException,
            InterruptedException
    {
        return parse(null);
    }

/**
 * Get method to retrieve the dataset from the Dicom structure
 *
 */
    public DicomItem getDataset()
    {
        return m_dataset;
    }

/**
 * Get method to retrieve the name of the file from which the
 * DicomParser is constructed
 *
 */
    public String getFileName()
    {
        return m_fileName;
    }

/**
 * Get method to retrieve the output directory of where the
 * file exported with herelo is stored at.
 *
 */
    public String getOutputDirectory()
    {
        return m_outputDir;
    }
}
