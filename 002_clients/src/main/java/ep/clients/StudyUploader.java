/*
 * Applet that zips a study directory, uploads the archive and then sends the browser to a redirect
 * page. init reads the page parameters and, on the event thread, compressAndUpload builds the card
 * UI and starts a CompressTask. propertyChange drives the rest: when compression ends it starts an
 * UploadTask on the zip, and when the upload ends it deletes the zip and either redirects with the
 * name the server returned or shows the result card. m_uploadTask is shared between starting the
 * upload and reading its result.
 */
package ep.clients;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;

public class StudyUploader extends JApplet implements PropertyChangeListener, ActionListener {
  private static final long serialVersionUID = 558557289190196466L;
  /**
   * The upload and delete steps look for this archive at studydir/TEMPNAME.
   */
  static final String TEMPNAME = "__tmp__.zip";

  DebugFrame m_debugFrame;
  ProgressPanel m_progressPanel;
  ResultPanel m_resultPanel;
  /**
   * Switches between the "PROGRESS" and "RESULT" cards; the first card added is shown first.
   */
  CardLayout m_mainPanel;

  boolean m_debug;

  String m_uploadURL;
  String m_redirectURL;
  UploadTask m_uploadTask;
  String m_studyDir;
  String m_context;

  public void init() {

    // read the parameters
    m_studyDir = getParameter("studydir");
    // Only the exact value "true" turns on the debug window.
    m_debug = "true".equals(getParameter("debug"));
    m_uploadURL = getParameter("uploadurl");
    m_redirectURL = getParameter("redirecturl");
    m_context = getParameter("context");
    // create the gui after all initializations are over
    try {
      // init waits until the UI is built and compression has started; a failure there is only
      // printed.
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          compressAndUpload();
        }
      });
    } catch (Exception e) {
      System.err.println("compressAndUpload didn't successfully complete");
    }

  }

  public void stop() {

  }

  void compressAndUpload() {
    m_mainPanel = new CardLayout();
    setLayout(m_mainPanel);
    this.getRootPane().setBorder(new LineBorder(Color.BLACK, 1));
    m_progressPanel = new ProgressPanel("Compressing", 0, 100);
    add(m_progressPanel, "PROGRESS");

    m_resultPanel = new ResultPanel();
    add(m_resultPanel, "RESULT");

    // The frame is always created so logging works, but it is shown only in debug mode.
    m_debugFrame = new DebugFrame();
    if (m_debug == true)
      m_debugFrame.setVisible(true);
    m_debugFrame.append("Initialized");
    m_debugFrame.append("Study dir:" + m_studyDir);
    m_debugFrame.append("context:" + m_context);
    m_debugFrame.append("Compression started");
    try {
      CompressTask task = new CompressTask(m_studyDir, TEMPNAME, m_debugFrame);
      task.addPropertyChangeListener(this);
      task.execute();
    } catch (Exception e) {
      m_debugFrame.append("Exception in compressing:" + Helper.throwable2String(e));
    }
  }

  public void propertyChange(PropertyChangeEvent evt) {
    m_debugFrame.append("Property Changed: " + evt.getPropertyName());
    // SwingWorker delivers these events on the event thread, so the panel can be updated directly.
    if ("progress" == evt.getPropertyName()) {
      int progress = (Integer) evt.getNewValue();
      m_debugFrame.append("    Progress: " + progress);
      m_progressPanel.setProgress(progress);

    } else if ("state" == evt.getPropertyName()) {
      SwingWorker.StateValue state = (SwingWorker.StateValue) evt.getNewValue();
      // PENDING and STARTED changes are ignored; only completion moves to the next step.
      if (state != SwingWorker.StateValue.DONE)
        return;
      Object source = evt.getSource();
      try {
        if (source instanceof CompressTask) {
          m_debugFrame.append("compress task finished");
          // A failed compression (e.g. a read-only study dir) throws here, so nothing is uploaded.
          ((CompressTask) source).get();
          // The upload needs the zip's full path in the study directory.
          m_uploadTask = new UploadTask(m_uploadURL, m_studyDir + "/" + TEMPNAME, m_debugFrame);
          m_uploadTask.addPropertyChangeListener(this);
          m_uploadTask.execute();

          m_debugFrame.append("Upload Task started");
          m_progressPanel.setLabel("Uploading");
        } else if (source instanceof UploadTask) {
          m_debugFrame.append("upload task finished");

          // Deletion runs before the result is read, so the local zip is removed whether or not
          // the upload succeeded.
          if (new File(m_studyDir + "/" + TEMPNAME).delete() == false) {
            m_debugFrame.append("PROBLEM: couldn't delete file:" + m_studyDir + "/" + TEMPNAME);
          } else {
            m_debugFrame.append("local tmp file deleted:" + m_studyDir + "/" + TEMPNAME);
          }

          // Null when the upload failed or the server's reply lacked the "FILE:" prefix.
          String studyTempName = m_uploadTask.get();
          if (studyTempName != null) {
            m_debugFrame.append("temp file name:" + studyTempName);
            // The redirect URL must already carry a query, since "&" is appended; e.g. temp name
            // "a b.zip" is sent as "a+b.zip", and a missing context is sent as the text "null".
            this.getAppletContext().showDocument(new URL(m_redirectURL + "&cStudyTempName=" + URLEncoder.encode(studyTempName, "UTF-8")
                + "&cContext=" + URLEncoder.encode(String.valueOf(m_context), "UTF-8")));
          } else {
            m_debugFrame.append("tempFileName is null after uploading!");
            done("Upload FAILED");
          }
        }

      } catch (Exception e) {
        // Reached on a failed task (ExecutionException from get), a malformed URL or an encoding
        // error.
        m_debugFrame.append("EXCEPTION: " + e.toString());
        done("ERROR");
      }
    }
  }

  void done(String text) {
    // The result is shown without buttons.
    m_resultPanel.setResult(text, null);
    m_mainPanel.show(getContentPane(), "RESULT");
  }

  public void actionPerformed(ActionEvent evt) {

  }
}
