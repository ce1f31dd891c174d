package ep.clients;

import java.io.File;

import javax.swing.JFileChooser;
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
		File result = null;
		
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(m_mode);
		fileChooser.setMultiSelectionEnabled(false);
		if (null != m_proposedName) {
			fileChooser.setSelectedFile(new File(m_proposedName));
		}
		int returnVal = fileChooser.showSaveDialog(null);
		if (JFileChooser.APPROVE_OPTION == returnVal) {
			result = fileChooser.getSelectedFile();
		}
		
		return result;
	}
}
