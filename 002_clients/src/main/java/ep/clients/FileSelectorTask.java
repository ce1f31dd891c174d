/*
 * Lets the user pick one file or directory in a chooser from a worker thread. The pick, or null on
 * cancel, becomes the worker's result. m_mode is a JFileChooser selection mode, and
 * m_proposedName, when given, is preselected.
 */
package ep.clients;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class FileSelectorTask extends SwingWorker<File, Void> 
{
	int m_mode;
	String m_proposedName;

	FileSelectorTask(int mode, String proposedName) {
		m_mode = mode;
		m_proposedName = proposedName;
	}

	@Override
	protected File doInBackground() throws Exception {
		// The one-element array lets the anonymous Runnable pass its choice back, since it cannot
		// assign a local variable.
		final File[] result = new File[1];
		
		// The dialog is built and shown on the event thread; this worker waits for the choice.
		SwingUtilities.invokeAndWait(
			new Runnable() {
				@Override
				public void run() {
					JFileChooser fileChooser = new JFileChooser();
					fileChooser.setFileSelectionMode(m_mode);
					fileChooser.setMultiSelectionEnabled(false);
					if (null != m_proposedName) {
						fileChooser.setSelectedFile(new File(m_proposedName));
					}
					// A save dialog is used in every mode. Only APPROVE_OPTION yields a file.
					int returnVal = fileChooser.showSaveDialog(null);
					if (JFileChooser.APPROVE_OPTION == returnVal) {
						result[0] = fileChooser.getSelectedFile();
					}
				}
			});
		
		return result[0];
	}
}
