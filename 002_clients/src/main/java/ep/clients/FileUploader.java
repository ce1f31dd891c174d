/*
 * Uploads a DICOMDIR file chosen by the user and then sends the browser to a follow-up page. A
 * click shows the progress card, runs the chooser on the event thread and starts UploadTask with
 * the chosen path. On its DONE state, propertyChange redirects with the returned temporary name
 * and the study folder. Every other outcome goes through done, which shows a message and starts a
 * two-second WaitTask whose DONE brings back the Select button.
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
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

public class FileUploader extends JApplet 
	implements PropertyChangeListener, ActionListener 
{
	private static final long serialVersionUID = -8336884353653334097L;

	DebugFrame m_debugFrame;
	ProgressPanel m_progressPanel;
	ResultPanel m_resultPanel;
	ButtonPanel m_buttonPanel;
	CardLayout m_mainPanel;
	boolean m_debug;
	String m_uploadURL;
	String m_redirectURL;
	
	UploadTask m_uploadTask;
	
	/**
	 * Parent folder of the chosen DICOMDIR. It is kept from the click until the redirect URL is
	 * built.
	 */
	String m_studyDir;
	
	@Override
	public void init() {
		m_studyDir = null;
		m_debug = "true".equals(getParameter("debug"));

		m_uploadURL = getParameter("uploadurl");
		m_redirectURL = getParameter("redirecturl");

		try {
			SwingUtilities.invokeAndWait(
				new Runnable() {
					@Override
					public void run() {
						createGUI();
					}
				});
		} catch (Exception e) {
			System.err.println("createGUI didn't successfully complete");
		}
	}
	
	public void stop() {
	}
	
	void createGUI() {
        m_mainPanel = new CardLayout();
        setLayout(m_mainPanel);
        this.getRootPane().setBorder(new LineBorder(Color.BLACK, 1));
		
		JButton startButton = new JButton("Select");
		startButton.addActionListener(this);
		startButton.setAlignmentX(JButton.CENTER_ALIGNMENT);

		// The BUTTON card is added first, so CardLayout shows it at start.
		add(new ButtonPanel(startButton), "BUTTON");

        //Create the progress bar and put it in a container.
        m_progressPanel = new ProgressPanel("Progress panel", 0, 100);
		add(m_progressPanel, "PROGRESS");
    
        m_resultPanel = new ResultPanel();
        add(m_resultPanel, "RESULT");
        
        m_debugFrame = new DebugFrame();
        if (m_debug) {
        	m_debugFrame.setVisible(true);
        }

		m_debugFrame.append("Initialized");
	}
	
	/**
	 * Shows the file selector dialog to select a DICOMDIR file to upload
	 * 
	 * @return null if no file was selected.
	 */
	protected File getDicomDirFile() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileFilter(
				new FileFilter() {
					@Override
					public String getDescription() {
						return null;
					}
					
					@Override
					public boolean accept(File f) {
						// Directories stay listed so the user can browse. Among files, only those
						// named exactly DICOMDIR are offered.
						return (f.isDirectory() || "DICOMDIR".equals(f.getName()));
					}
				});
		int returnVal = fileChooser.showOpenDialog(null);
		if (JFileChooser.APPROVE_OPTION == returnVal) {
			return fileChooser.getSelectedFile();
		} else {
			return null;
		}
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// test if progress has been changed
		m_debugFrame.append("Property Changed: " + evt.getPropertyName());
		// SwingWorker delivers these events on the event thread, and progress values go straight
		// to the bar.
		if ("progress" == evt.getPropertyName()) {
            int progress = (Integer)evt.getNewValue();
            m_debugFrame.append("    Progress: " + progress);
            m_progressPanel.setProgress(progress);
        } else if ("state" == evt.getPropertyName()) {
        	SwingWorker.StateValue state = (SwingWorker.StateValue)evt.getNewValue();
        	switch (state) {
        	case DONE:
        		break;
        	default:
        		return;
        	}
    		Object src = evt.getSource();
    		try {
	    		if (src instanceof UploadTask) {
	    			m_debugFrame.append("Upload Task finished");
	    			// The task is DONE, so get returns at once. A null path or a thrown failure
	    			// both end in the ERROR message.
	    			String tempPath = m_uploadTask.get();
					if (null != tempPath) {
						m_debugFrame.append("temp file name:" + tempPath);
						m_debugFrame.append("study dir:" + m_studyDir);
						
						// the redirect URL already carries a query string,
						// so cTempName and cStudydir are appended to it
						URL url = new URL(m_redirectURL + 
								"&cTempName=" + URLEncoder.encode(tempPath, "UTF-8") + 
								"&cStudydir=" + URLEncoder.encode(String.valueOf(m_studyDir), "UTF-8"));
						// On success no result card is shown; the applet stays on the progress
						// card while the browser loads the URL.
						FileUploader.this.getAppletContext().showDocument(url);
					} else {
						done("ERROR");
					}
	    		} else if (src instanceof WaitTask) {
	    			m_mainPanel.show(getContentPane(), "BUTTON");
	    		}
    		} catch (Exception ex) {
    			m_debugFrame.append("EXCEPTION: " + ex.toString());
    			done("ERROR");
    		}
        } 
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		m_debugFrame.append("Start button has been clicked");
		m_mainPanel.show(getContentPane(), "PROGRESS");

		// The chooser runs modally inside this handler, on the event thread.
		File f = getDicomDirFile();
		if (null == f) {
			// cancelled
			m_debugFrame.append("file not selected!");
			done("Cancelled");
		} else if (!f.exists()) {
			// A typed name that does not exist is reported instead of being uploaded.
			m_debugFrame.append("file does not exist:" + f.getAbsolutePath());
			done("File does not exist");
		} else {
			String fileName = f.getAbsolutePath();
			m_studyDir = f.getParent();
			m_debugFrame.append("selected file:" + fileName);
			
			m_progressPanel.setLabel("Uploading DICOMDIR " + fileName);
			m_progressPanel.setProgress(0);
			
			m_uploadTask = new UploadTask(m_uploadURL, fileName, m_debugFrame);
			m_uploadTask.addPropertyChangeListener(this);
			m_uploadTask.execute();
			m_debugFrame.append("Upload Task started");
		}
	}

	/**
	 * Every message, ERROR included, returns to the button card two seconds later through the
	 * WaitTask event handled in propertyChange.
	 */
	void done(String text) {
		m_resultPanel.setResult(text, null);
		m_mainPanel.show(getContentPane(), "RESULT");
		
		// return to the button panel after 2 seconds
		WaitTask w = new WaitTask(2000L);
		w.addPropertyChangeListener(this);
		w.execute();
	}
}
