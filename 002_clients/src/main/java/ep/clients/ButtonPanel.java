package ep.clients;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Shows the start button in the middle of the applet. The panel is transparent, so the page
 * colors set on the content pane show around the button.
 */
class ButtonPanel extends JPanel 
{
	private static final long serialVersionUID = -2395826329946360871L;

	ButtonPanel(JButton button) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		add(Box.createVerticalGlue());
		add(button);
		add(Box.createVerticalGlue());
	}
}
