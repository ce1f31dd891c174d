package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

/**
 * Runs the find.sh script against m_host and parses its text output into rows. The result is
 * cached in a text file together with the host and a cancelled flag.
 */
public class QRResult extends TextFileResult implements Limited
{
    boolean m_isCancelled;
    String m_host;
    int m_limit;
    String[] m_tags;


    /**
     * Add a row in the content array.
     * The values will be taken of the relevant tags; two tags joined by
     * an underscore are combined into one value.
     * @param props Properties with the DICOM response (tag -> value)
     * @param rows Vector for the results
     */
    private void addRowToContent(Properties props, Vector<String[]> rows)
    {
        // m_tags runs parallel to m_fields. For "A_B" the B value is appended only if A is
        // present; a missing A leaves the field null.
        String [] result = new String[m_fields.length];
        for(int i=0; i<m_fields.length; i++) {
            String value = null;
            try {
                int uscore = m_tags[i].indexOf("_");
                if(uscore==-1) {
                    value = props.getProperty(m_tags[i]);
                } else {
                    value = props.getProperty(m_tags[i].substring(0,uscore));
                    if(value != null) {
                        String value2 = props.getProperty(m_tags[i].substring(uscore+1));
                        if(value2 != null) {
                            value += "_" + value2;
                        }
                    }
                }
            } catch(Throwable t) { }
            result[i] = value;
        }
        rows.add(result);
    }


    
    /**
     * Generate the result.
     * The filled m_content array with DICOM information if it is possible.
     * Otherwise return false.
     * @return true if successful, otherwise false.
     */
    protected boolean generateResult()
    {
        DEBUG("QRResult::generateResult()");
        // m_content is null when the text file could not be created or read.
        if(m_content == null)   // could not be create => there is no content
        {
            DEBUG("QRResult::generateResult() returns false");
            return false;
        }

        // prepare the true result:
        m_firstRow = 0;
        // All rows are visible, and the cursor starts before the first row.
        m_endRow = m_content.length;
        m_currentRow = -1;

        return true;
    }


    protected boolean createTextFile()
    {
        m_isCancelled = false;

        // get all columns
        if(m_host==null) return false;

        m_tags = new String[m_fields.length];
        IMFieldManager fieldManager = (IMFieldManager)m_fieldManager;

        Properties filter = (Properties)m_filters.clone();
        for(int i=0; i<m_fields.length; i++) {
            // DATE is built from two tags joined by an underscore, which addRowToContent combines
            // into one value.
            if("DATE".equals(m_fields[i])) m_tags[i] = "0008,0020_0008,0030";
            else m_tags[i] = fieldManager.getDicomTag(m_fields[i]);
            // Every requested field, and always SYUI, is put in the query with an empty value, so
            // the host returns it.
            if(!filter.containsKey(m_fields[i])) filter.setProperty(m_fields[i], "");
        }
        if(!filter.containsKey("SYUI")) filter.setProperty("SYUI", "");

        // store the query into a file
        String qfile = IMEnvBase.getEnv("TMP") + "/qr." + m_resultID + ".dmp";
        try {
            DCMFilter tfilter = fieldManager;
            FileWriter os = new FileWriter(qfile);
            try {
	    // The query file always begins with this fixed STUDY-level line.
	    os.write("(0008,0052) CS [STUDY]\n");  // hack!
            os.write(tfilter.getDicomQuery(filter));
            } finally {
            os.close();
            }
        }
        catch(IOException ie) {
            DEBUG(Helper.throwable2String(ie));
            Helper.writeTextFile(qfile, null);
            return false;
        }

        // start the QueryRetrieve:
        Vector<String> cmd = new Vector<String>();  // command line argument (1)
        cmd.add(IMEnvBase.getEnv("QR_HOME") + "/find.sh");
        cmd.add("-h"); cmd.add(m_host);
        cmd.add("-f"); cmd.add(qfile);
        cmd.add("-l"); cmd.add(""+(m_limit));
        // The script gets only HOME in its environment.
        // Its error output is not read, so it is discarded rather than left to fill the pipe.
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().clear();
        builder.environment().put("HOME", IMEnvBase.getEnv("HOME"));
        Process process = null;
        try {
            process = builder.start();
        }
        catch(IOException ioe) {
            DEBUG(Helper.throwable2String(ioe));
            Helper.writeTextFile(qfile, null);
            return false;
        }
        
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String outLine = null;
        Vector<String[]> rows = new Vector<String[]>();
        Properties rowProps = new Properties();
        try {            
            while (null != (outLine = output.readLine())) {   // try until stream is close
                // A RESPONSE line closes the attributes gathered since the previous one into a
                // row.
                if(outLine.startsWith("RESPONSE: ")) {  // end of the result
                    if(!rowProps.isEmpty()) {
                        addRowToContent(rowProps, rows);
                        rowProps.clear();
                    }
                    continue;
                }
                // The result is marked incomplete but parsing goes on.
                if(outLine.startsWith("CANCELLED")) {  // incomplete result
                    m_isCancelled = true;
                    continue;
                }
                if(!outLine.startsWith("(")) continue;  // uninterresting lines
                String key = null;
                String value = null;
                try {
                    // A line reads "(gggg,eeee) VR value": chars 1-9 are the key, and the value
                    // starts at index 15.
                    key = outLine.substring(1, 10);     // get tag
                    String upperValue;
                    upperValue = outLine.substring(15);
                    if(upperValue.startsWith("(")) {
                        value = "";     // sequence -> ignored
                    }
                    else if(upperValue.startsWith("[")) {
                        int openbr = outLine.indexOf("[");
                        int closesbr = outLine.indexOf("]", openbr);
                        int valLength = closesbr - openbr;
                        // When the bracketed text has even length and ends in a blank, the blank
                        // is dropped: "[ABC ]" gives "ABC", while "[AB ]" stays "AB ".
                        if((valLength&1) == 1 && outLine.charAt(closesbr-1)==' ') {
                            value = outLine.substring(openbr+1, closesbr-1);            // in [] -> with a blank at the end
                        } else value = outLine.substring(openbr+1, closesbr);                  // in []
                    }
                    else {                              // not in []
                        int blank = upperValue.indexOf(" ");
                        if(blank==-1) value = upperValue;                       // use all
                        else value = upperValue.substring(0, blank);    // use to first blank
                    }
                }
                catch(Throwable t) { }
                if((key==null)||(value==null)) continue;
                rowProps.setProperty(key, value);
            }
        } catch (IOException ioe) {
            DEBUG(Helper.throwable2String(ioe));
            m_isCancelled = true;
        }

        // Called after the output stream has ended; the exit status is not read.
        process.destroy();  // free all resources from the result process

        // Output that does not end with a RESPONSE line still yields its last row.
        if(!rowProps.isEmpty()) {
            addRowToContent(rowProps, rows);
        }
        // set all rows to m_content:
        m_content = (String[][])rows.toArray(new String[0][]);
        Helper.writeTextFile(qfile, null);

        // store the result into the file
        m_metaData.setFields(m_fields);
        // Stored so that readContent can restore the flag and isRightHost can reject a file from
        // another host.
        m_metaData.setMetaValue("Cancelled", ""+m_isCancelled);
        m_metaData.setMetaValue("Host", m_host);
        writeContent();

        return true;
    }


    protected boolean checkTextFile()
    {
        // A cached file is reused only if the base check, the filters and the host all match.
        return (super.checkTextFile() && isFilteredCorrectly() && isRightHost());
    }


    /**
     * Check the correctness of the RSRC value
     * @return true if the value is correct, otherwise false
     */
    protected boolean isRightHost()
    {
        if (m_resultID == null) {
            DEBUG("TextFileResult::isFilteredCorrectly() m_resultID is null -> false");
            return false;   // should never happen
        }
        if (m_metaData == null) {
            DEBUG("TextFileResult::isFilteredCorrectly() m_metaData is null -> false");
            return false;   // should never happen
        }
        if(m_host==null) return false;
        return m_host.equals(m_metaData.getMetaValue("Host"));
    }


    protected void readContent()
    {
        super.readContent();
        if(m_metaData != null)
        {
            m_isCancelled = "true".equals(m_metaData.getMetaValue("Cancelled"));
        }
    }


    public QRResult(TableDescriptor td, String host, String fiena, String fiena2, int limit)
    {
        super(td);
        m_limit = limit;
        m_host = host;
        objectInit();
    }


    public QRResult(FieldManager fm, TableParams tp, String[] fields, String host, int limit)
    {
        super(fm, tp, fields);

        m_host = host;
        m_limit = limit;
        objectInit();
    }


    public boolean isCancelled() { return m_isCancelled; }

    public boolean isComplete() { return !m_isCancelled; }

    public int getLimit() { return m_limit; }

    public boolean isPostLimit() { return false; }

    /** SYUI identifies a row (merged results keep one row per study). */
    public String[] getIDFields() { return new String[] {"SYUI"}; }

    /**
     * Built once per instance as host@selfId, or host@ when there is no config or id.
     */
    private String RSRCValue = null;    // Host@qid

    protected String getFieldValue(String key, String defValue)
    {
        if("RSRC".equals(key))      // should not (never) be calculated here
        {
            if(RSRCValue == null)
            {
                DotcomConfig dc = DotcomConfig.getConfig();
                if(dc == null)
                    RSRCValue = m_host + "@";
                else
                {
                    String id = dc.getSelfId();
                    if(id == null) RSRCValue = m_host + "@";
                    else RSRCValue = m_host + "@" + id;
                }
            }
            return RSRCValue;
        }
        return super.getFieldValue(key, defValue);
    }


    protected void filterContent()
    {
        if( (m_content == null) || (m_filters == null) || (m_filters.isEmpty()) ) return;

        Vector<String[]> newContent = new Vector<String[]>();
        IMFieldManager fm = (IMFieldManager)m_fieldManager;
        for(int j=0; j<m_content.length; j++)
        {
            String row[] = m_content[j];
            if(row == null) continue;   // should never happen
            boolean resultOK = true;
            String value;
            for(int i=0; resultOK && (i<row.length); i++)
            {
                value = row[i];
                // RSRC is never read from the row; the computed value is checked instead.
                if("RSRC".equals(m_fields[i]))
                    value = getFieldValue("RSRC", "");
                // A row is kept only if every column passes; the loop stops at the first failure.
                resultOK = checkValue(fm, m_fields[i], value); // checkValue throws only runtime exceptions, do not need a try{}catch(){}
            }
            if(resultOK) newContent.add(row);

        }
        m_content = (String[][])newContent.toArray(new String[0][]);
        // The filters applied are recorded with the filtered content.
        m_metaData.setFilters(m_filters);
    }

    
}
