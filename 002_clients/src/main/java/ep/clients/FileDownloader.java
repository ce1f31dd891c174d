/*
 * Downloads one file in a browser applet and then, depending on the mode parameter, opens it with
 * the desktop application, moves it to a chosen file, or gives it and a chosen directory to
 * ExtractTask. A start click runs DownloadTask, plus a FileSelectorTask in SAVE and EXTRACT mode,
 * on a two-thread pool. propertyChange routes each task's DONE state to its completion handler,
 * which stores the result and a finished flag. checkAndStartExtract acts once both flags are set,
 * or, in OPEN mode, once the download alone is done. Every outcome ends in done.
 */
package ep.clients;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;

public class FileDownloader extends JApplet 
	implements PropertyChangeListener, ActionListener 
{
	private static final long serialVersionUID = -512311102808769746L;

	/**
	 * OPEN is used when the mode parameter is missing or unknown. SAVE needs a chosen file and
	 * EXTRACT a chosen directory.
	 */
	enum Mode {OPEN, SAVE, EXTRACT};


	DebugFrame m_debugFrame;
	ButtonPanel m_buttonPanel;
	ProgressPanel m_progressPanel;
	ResultPanel m_resultPanel;
	CardLayout m_mainPanel;
	
	// state
	DownloadTask m_downloadTask;
	/**
	 * This stays null in OPEN mode until a save click. checkAndStartExtract uses null here to
	 * choose the open path.
	 */
	FileSelectorTask m_fileSelectorTask;
	ExtractTask m_extractTask;
	
	String m_url;
	String m_fileName;
	String m_label;
	String m_buttonUrl;
	String m_doneCallBack;
	Mode m_mode;
	/**
	 * Holds the download's result, or null when the download was cancelled. It lies in the default
	 * temporary directory because DownloadTask is given a null directory.
	 */
	File m_tempFile;
	File m_targetFile;
	/**
	 * Each flag is set to true in its completion handler and reset to false only by a restart.
	 */
	boolean m_isFileSelectionFinished;
	boolean m_isDownloadFinished;
	boolean m_isExtractFinished;
	boolean m_debug;
	/**
	 * The two threads let the file dialog task and the download run at the same time. ExtractTask
	 * is started through its own execute, not on this pool.
	 */
	ScheduledThreadPoolExecutor m_threadPool;
	
	@Override
	public void init() {
		m_threadPool = new ScheduledThreadPoolExecutor(2);
		
		m_url = getParameter("fileurl");
		m_fileName = getParameter("filename");
		String modeStr = getParameter("mode");
		// Any value other than SAVE or EXTRACT, including null, gives OPEN.
		if ("SAVE".equals(modeStr)) {
			m_mode = Mode.SAVE;
		} else if ("EXTRACT".equals(modeStr)) {
			m_mode = Mode.EXTRACT;
		} else {
			m_mode = Mode.OPEN;
		}
	
		m_label = getParameter("stlabel");
		if (null == m_label) {
			m_label = "Start";
		}
		
		m_buttonUrl = getParameter("buttonurl");
		m_doneCallBack = getParameter("donecallback");

		String dbg = getParameter("debug");
		m_debug = "true".equals(dbg);
		
		// The GUI is built on the event thread while init waits. A bad button image URL is only
		// printed, and a failed wait is logged to standard error.
		try {
			SwingUtilities.invokeAndWait(
				new Runnable() {
					@Override
					public void run() {
						try {
							createGUI();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				});
		} catch (Exception e) {
			System.err.println("createGUI didn't successfully complete");
			System.err.println(Helper.throwable2String(e));
		}
	}
	
	public void stop() {
	}
	
	@Override
	public void destroy() {
		if (null != m_threadPool) {
			// shutdownNow interrupts a download or dialog task that is still running when the
			// applet is torn down.
			m_threadPool.shutdownNow();
		}
	}
	
	/**
	 * Create the GUI and show it. For thread safety,
	 * this method should be invoked from
	 * the event-dispatching thread.
	 * @throws MalformedURLException if the button image URL is malformed
	 */
	void createGUI() throws MalformedURLException {
        // Colours come from Helper under the keys bgcolor and fgcolor. A missing entry falls back
        // to cyan or blue.
        Map colors = Helper.getPageColors(this, null);
        Color bgcolor = (Color)colors.get("bgcolor");
        Color fgcolor = (Color)colors.get("fgcolor");
        if (null == bgcolor) {
        	bgcolor = Color.CYAN;
        }
        if (null == fgcolor) {
        	fgcolor = Color.BLUE;
        }
        
        // Four cards share the content pane. CardLayout shows the first card added, so the start
        // button appears first.
        m_mainPanel = new CardLayout();
        setLayout(m_mainPanel);
        JComponent p = (JComponent)getContentPane();
        p.setBackground(bgcolor);
        p.setForeground(fgcolor);
        p.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		
		JButton startButton;
		if (null == m_buttonUrl) {
			startButton = new JButton(m_label);
		} else {
			// When buttonurl is given, the button shows that image instead of the stlabel text and
			// is painted with the page background.
			startButton = new JButton(new ImageIcon(new URL(m_buttonUrl)));
		}
		startButton.addActionListener(this);
		startButton.setActionCommand("start");
		startButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
		
		if (null != m_buttonUrl) {
			startButton.setOpaque(true);
			startButton.setBackground(bgcolor);
		}
		startButton.setBorderPainted(false);
		
		
		add(new ButtonPanel(startButton), "BUTTON");

        //Create the progress bar and put it in a container.
        m_progressPanel = new ProgressPanel("Progress panel", 0, 100);
        m_progressPanel.setBackground(bgcolor);
        m_progressPanel.setForeground(fgcolor);
		add(m_progressPanel, "PROGRESS");
    
        m_resultPanel = new ResultPanel();
        m_resultPanel.setBackground(bgcolor);
        m_resultPanel.setForeground(fgcolor);
        add(m_resultPanel, "RESULT");
        JPanel emptyPanel = new JPanel();
        add(emptyPanel, "EMPTY");
        
        // The debug frame is always created because every handler appends to it. The debug
        // parameter only decides whether it starts visible.
        m_debugFrame = new DebugFrame();
        if (m_debug) {
        	m_debugFrame.setVisible(true);
        }

		m_debugFrame.append("Initialized");
		m_debugFrame.append("Button: " + m_buttonUrl);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {

		String cmd = e.getActionCommand();
		// Restart clears the results and flags of the previous run and then falls through into the
		// start branch.
		if ("restart".equals(cmd)) {
			m_debugFrame.append("Restart button has been clicked");
			m_isFileSelectionFinished = false;
			m_isDownloadFinished = false;
			m_isExtractFinished = false;
			m_tempFile = null;
			m_targetFile = null;
			cmd = "start";
		}
		
		if ("start".equals(cmd)) {
				m_debugFrame.append("Start button has been clicked");
				
				m_mainPanel.show(getContentPane(), "PROGRESS");
				// start the file selector task
				if (m_mode == Mode.SAVE) {
					m_fileSelectorTask = new FileSelectorTask(JFileChooser.FILES_ONLY, m_fileName);
				} else if (m_mode == Mode.EXTRACT) {
					m_fileSelectorTask = new FileSelectorTask(JFileChooser.DIRECTORIES_ONLY, null);
				}
				if (null != m_fileSelectorTask) {
					m_fileSelectorTask.addPropertyChangeListener(this);
					m_threadPool.execute(m_fileSelectorTask);
					m_debugFrame.append("File Selector Task started");
				}
				

				m_progressPanel.setLabel("Downloading ...");
				// A null directory makes DownloadTask write into the default temporary directory.
				m_downloadTask = new DownloadTask(m_url, null);
				m_downloadTask.addPropertyChangeListener(this);
				m_threadPool.execute(m_downloadTask);
				m_debugFrame.append("Download Task started");
		}
			
		// The Save button only appears after opening failed. By then the download is finished, so
		// switching to SAVE means the selector's completion leads checkAndStartExtract straight to
		// the move.
		if ("save".equals(cmd)) {
			m_mode = Mode.SAVE;
			m_fileSelectorTask = new FileSelectorTask(JFileChooser.FILES_ONLY, m_fileName);
			m_fileSelectorTask.addPropertyChangeListener(this);
			m_threadPool.execute(m_fileSelectorTask);
			m_debugFrame.append("File Selector Task has been started for save");
		}
		else if ("details".equals(cmd)) {
			// details and hide switch the same button back and forth between showing and hiding
			// the debug frame.
			m_debugFrame.setVisible(true);
			JButton b = (JButton)e.getSource();
			b.setActionCommand("hide");
			b.setText("Hide details");
		} else if ("hide".equals(cmd)) {
			m_debugFrame.setVisible(false);
			JButton b = (JButton)e.getSource();
			b.setActionCommand("details");
			b.setText("Details");
		}
	}
	
	void onDownloadTaskCompleted() throws InterruptedException, ExecutionException, IOException {
		m_debugFrame.append("Download finished");
		
		// a download cancelled with the file selection has no file
		m_tempFile = m_downloadTask.isCancelled() ? null : m_downloadTask.get();
		// The flag is set even for a cancelled download, so that the cancel path can reach its
		// Canceled result.
		m_isDownloadFinished = true;
		
		checkAndStartExtract();
	}
	
	void onFileSelectorTaskCompleted() throws InterruptedException, ExecutionException, IOException {
		// The task is DONE, so get returns at once. A null result means the dialog was not
		// approved.
		m_targetFile = m_fileSelectorTask.get();
		m_isFileSelectionFinished = true;
		if (null == m_targetFile) {
			m_debugFrame.append("File selection canceled");
			// cancel also download if it is still running
			if (null != m_downloadTask && !m_downloadTask.isDone()) {
				m_debugFrame.append("Cancel Download Task");
				// cancel(true) interrupts the download. Its own DONE event later reaches
				// onDownloadTaskCompleted, which then records no file.
				m_downloadTask.cancel(true);
			}
		} else {
			m_debugFrame.append("File selected: " + m_targetFile.getAbsolutePath());
		}
		
		checkAndStartExtract();
	}
	
	/**
	 * Picks the next step from the two flags. For example, in SAVE mode the user may pick a file
	 * while the download is still running. The selector's call then only logs that it is waiting,
	 * and the download's later call finds both flags true and moves the file. In OPEN mode the
	 * selection flag never becomes true, so the download's call ends in the else branch, where a
	 * null selector leads to opening.
	 */
	void checkAndStartExtract() throws InterruptedException, ExecutionException, IOException {
		m_debugFrame.append("checkAndStartExtract: " + m_isDownloadFinished + " | " + m_isFileSelectionFinished + " " + m_mode);
		if (m_isDownloadFinished && m_isFileSelectionFinished) {
			// Both tasks are done but there is no target, which means the selection was cancelled.
			// The downloaded file, if any, is only removed when the JVM exits.
			if (null == m_targetFile) {
				m_debugFrame.append("No directory was selected");
				
				JButton restartButton = new JButton("Restart");
				restartButton.addActionListener(this);
				restartButton.setActionCommand("restart");
				restartButton.setAlignmentX(ResultPanel.CENTER_ALIGNMENT);
				done("Canceled", new JButton[]{restartButton});
				
				if (null != m_tempFile) {
					m_tempFile.deleteOnExit();
				}
				return;
			}

			if (m_mode == Mode.EXTRACT) {		
				m_debugFrame.append("Mode: EXTRACT");
				m_progressPanel.setLabel("Extracting " + m_fileName);
				m_progressPanel.setProgress(0);
				
				// ExtractTask works from the downloaded file into the chosen directory. Its DONE
				// event leads to onExtractTaskCompleted.
				m_extractTask = new ExtractTask(m_tempFile, m_targetFile);
				m_extractTask.addPropertyChangeListener(this);
				m_extractTask.execute();
				m_debugFrame.append("Extract Task started");
			} else if (m_mode == Mode.SAVE) {
				m_debugFrame.append("Mode: SAVE");
				// also across file systems; a failure throws and shows ERROR
				Files.move(m_tempFile.toPath(), m_targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				m_debugFrame.append("Save DONE");
				
				done("Saved", null);
			} else {
				m_debugFrame.append("Mode: ???");
			}
		} else {
			// Reached while a flag is still false. With no selector this is OPEN mode, and only
			// the download's handler gets here, right after setting its own flag.
			if (null == m_fileSelectorTask) {
				if (m_mode == Mode.OPEN) {
					// open
					try {
						m_debugFrame.append("Opening " + m_fileName);
						// If the desktop cannot open the file, the result offers a Save button,
						// and the downloaded file is kept for that move.
						Desktop.getDesktop().open(m_tempFile);
					} catch (java.io.IOException e) {
						m_debugFrame.append("EXCEPTION: " + e.toString());
						m_debugFrame.append(Helper.throwable2String(e));
						// add save button
						JButton b = new JButton("Save");
						b.addActionListener(this);
						b.setActionCommand("save");
						b.setAlignmentX(ResultPanel.CENTER_ALIGNMENT);
						done("Error opening " + m_fileName, new JButton[]{b});
						return;
					}
					
					// if successfully opened file
					// then clean up
					m_tempFile.deleteOnExit();
					
					done("Opening " + m_fileName, null);
				}
			} else {
				if (!m_isDownloadFinished) {
					m_debugFrame.append("Waiting for download task");
				}
				if (!m_isFileSelectionFinished) {
					m_debugFrame.append("Waiting for File Selection task");
				}
			}
		}
	}

	void onExtractTaskCompleted() throws InterruptedException, ExecutionException {
		m_debugFrame.append("Extracting " + m_fileName + " finished");
		
		// get rethrows a failed extraction as ExecutionException, which propertyChange turns into
		// ERROR. A false result gives FAILED with a Details button. The downloaded file is deleted
		// in either case.
		Boolean result = m_extractTask.get();
		
		// no need for the temp file anymore
        m_tempFile.delete();

        if (result) {
        	done("Completed", null);
        } else {
        	JButton detailsButton = new JButton("Details");
			detailsButton.addActionListener(this);
			detailsButton.setActionCommand("details");
			detailsButton.setAlignmentX(ResultPanel.CENTER_ALIGNMENT);
			done("Extracting " + m_fileName + " FAILED", new JButton[]{detailsButton});
        }
	}
	
	/**
	 * Shows the result panel with the message and the optional buttons.
	 * Then if the done callback function was defined it will be called
	 * 
	 * @param message Result message.
	 * @param buttons Buttons shown with the message, or null.
	 */
	void done(String message, JButton buttons[]) {
		m_resultPanel.setResult(message, buttons);

		m_mainPanel.show(getContentPane(), "EMPTY");
		m_mainPanel.show(getContentPane(), "RESULT");
		
		// The JavaScript function named by donecallback is called through Helper after the result
		// card is shown.
		if (null != m_doneCallBack) {
			Helper.callJSFunc(this, m_doneCallBack, null);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// test if progress has been changed
		m_debugFrame.append("Property Changed: " + evt.getPropertyName());
		// SwingWorker fires these events on the event thread, so the handlers below update the
		// panels and shared fields there. The progress value, from 0 to 100, comes from whichever
		// task is running.
		if ("progress" == evt.getPropertyName()) {
            int progress = (Integer)evt.getNewValue();
            m_debugFrame.append("    Progress: " + progress);
            m_progressPanel.setProgress(progress);
        } else if ("state" == evt.getPropertyName()) {
        	SwingWorker.StateValue state = (SwingWorker.StateValue)evt.getNewValue();
        	// Only the DONE state goes on; PENDING and STARTED return here.
        	switch (state) {
        	case DONE:
        		break;
        	default:
        		return;
        	}
    		// The event source tells which kind of task finished. Each handler then reads the
    		// result from the field that holds the latest task of that kind.
    		Object src = evt.getSource();
    		try {
	    		if (src instanceof DownloadTask) {
	    			m_debugFrame.append("Download Task finished");
	    			onDownloadTaskCompleted();
	    		} else if (src instanceof FileSelectorTask) {
					m_debugFrame.append("Download Task finished");
	    			onFileSelectorTaskCompleted();
	    		} else if (src instanceof ExtractTask) {
	    			m_debugFrame.append("Extract Task finished");
	    			onExtractTaskCompleted();	    				    			
	    		}
    		} catch (Exception ex) {
    			// Any exception from a handler, such as a task failure rethrown by get or a failed
    			// move, ends the run with ERROR and a Details button that shows the log.
    			m_debugFrame.append("EXCEPTION: " + ex.toString());
    			m_debugFrame.append(Helper.throwable2String(ex));
    			
    			JButton detailsButton = new JButton("Details");
    			detailsButton.addActionListener(this);
    			detailsButton.setActionCommand("details");
    			detailsButton.setAlignmentX(ResultPanel.CENTER_ALIGNMENT);
    			done("ERROR", new JButton[]{detailsButton});
    		}
        } 
	}
	
	@Override
    public String getAppletInfo() {
        return "Northwind PACS FileDownloader v1.0\n";
    }
	
	/**
	 * Lists the parameters that init reads, with their types and meanings.
	 */
	public String[][] getParameterInfo() {
        String[][] info = {
        		{"fileurl",    "string", "URL to the file to be downloaded"},
        		{"filename",   "string", "Name of the file to be downloaded"},
        		{"mode", 	   "string", "Save mode: SAVE, EXTRACT, OPEN"},
                {"stlabel",    "string", "Label for the start button"},
                {"buttonurl",  "string", "URL to the button image"},
                {"donecallback", "string", "name of the js function to be called when download completes"},
                {"debug", "string", "Debug mode: show debug info in debug frame"}
                };
        
        return info;
    }
}
