/*
 * Panel that shows a centered message followed by an optional row of buttons, rebuilt from scratch
 * on every setResult call.
 */
package ep.clients;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ResultPanel extends JPanel {
  private static final long serialVersionUID = -4045406517479579735L;

  void setResult(String msg, JButton buttons[]) {

    // Clears the previous label and buttons so repeated calls don't stack up components.
    removeAll();
    // Horizontal gap 20; vertical gap 15 for a bare message, 10 when buttons follow.
    setLayout(new FlowLayout(FlowLayout.CENTER, 20, ((buttons == null) ? 15 : 10)));

    JLabel label = new JLabel(msg);
    label.setVerticalAlignment(JLabel.CENTER);
    label.setHorizontalAlignment(JLabel.CENTER);
    label.setBackground(this.getBackground());
    label.setForeground(this.getForeground());
    add(label);

    if (buttons != null) {
      for (int i = 0; i < buttons.length; i++) {
        JButton button = buttons[i];
        add(button);
      }
    }
  }
}
