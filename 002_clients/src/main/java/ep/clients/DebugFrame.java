package ep.clients;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The debug log window of the applets. It is shown only in debug mode, but always collects the lines.
 * The worker threads write to it too, so append hands each line to the event dispatch thread.
 */
public class DebugFrame extends JFrame 
{
	private static final long serialVersionUID = 4061772466306815238L;

	JTextArea m_textArea;

	public DebugFrame() {
		super("Debug");
		m_textArea = new JTextArea(25, 80);
		m_textArea.setEditable(false);
		add(new JScrollPane(m_textArea));
		pack();
	}

	public void append(final String line) {
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
					m_textArea.append(line + "\n");
				}
			});
	}
}
