package ep.clients;

import javax.swing.SwingWorker;

/**
 * Waits the given time in the background. The listeners act when its state turns DONE.
 */
public class WaitTask extends SwingWorker<Void, Void> 
{
	long m_millis;

	public WaitTask(long millis) {
		m_millis = millis;
	}

	@Override
	protected Void doInBackground() throws Exception {
		Thread.sleep(m_millis);
		return null;
	}
}
