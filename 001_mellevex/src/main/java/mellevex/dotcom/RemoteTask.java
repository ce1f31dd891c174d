/*
 * Runs one child's traverse request on its own thread. run posts the session's multipart request
 * with the given headers to /dotcom/traverse.jsp on the child address, and stores the page and
 * response headers. The getters return these after run.
 */
package mellevex.dotcom;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * This class represents a parallel runner of a traverse request.
 */
public class RemoteTask extends Thread {

    private final IMSession m_is;
    private final String m_childName;
    private final Properties m_reqHeaders;

    private String m_result;
    private Properties m_rspHeaders;

    public RemoteTask(IMSession is, String addr, Properties ps) {
        m_result   = null;
        m_rspHeaders = null;
        m_childName = addr;
        m_is = is;
        m_reqHeaders = ps;
    }

    public void run() {
        Properties rsph = new Properties();
        String pg = null;
        try {
            pg = Dotcom.getMultipartHttpPage(m_childName, "/dotcom/traverse.jsp", m_is.getMpRequest(), m_reqHeaders, rsph);
        }
        catch (Exception e) {
            Helper.ERRORLOG("RemoteTask.run", "EXCEPTION: " + Helper.throwable2String(e));
        }
        // A failed request leaves the result null, while the response headers are still stored,
        // possibly empty. Before run finishes, both getters return null.
        m_result = pg;
        m_rspHeaders = rsph;
    }

    public String getResult() {
        return m_result;
    }

    public Properties getRspHeaders() {
        return m_rspHeaders;
    }

}
