/*
 * Two-row panel with a left-aligned message above a progress bar that paints its own percentage
 * text; the caller gives the bar's range once, then updates it through setLabel and setProgress.
 */
package ep.clients;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

class ProgressPanel extends JPanel {
  private static final long serialVersionUID = 1965261668999038802L;
  JLabel m_label;
  JProgressBar m_progressBar;

  ProgressPanel(String message, int mn, int mx) {
    // Two rows and a computed column count, so the label and the bar each take one full-width row.
    setLayout(new GridLayout(2, 0));
    m_label = new JLabel(message, JLabel.LEFT);
    m_label.setHorizontalAlignment(JLabel.LEFT);
    m_label.setVerticalAlignment(JLabel.CENTER);
    m_progressBar = new JProgressBar(mn, mx);
    m_progressBar.setValue(0);
    m_progressBar.setStringPainted(true);
    add(m_label);
    add(m_progressBar);
  }

  void setLabel(String msg) {
    m_label.setText(msg);
    // The label takes on the panel's current colors at each update.
    m_label.setBackground(this.getBackground());
    m_label.setForeground(this.getForeground());
  }

  void setProgress(int x) {
    m_progressBar.setValue(x);
  }
}
