/*
 * Passes each action event straight to the panel's export-student handler, using the panel
 * reference fixed when the listener is built.
 */
package tq.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExportStudentActionListener implements ActionListener {
  private final ClientPanel clientPanel;

  ExportStudentActionListener(ClientPanel clPanel) {
    clientPanel = clPanel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    clientPanel.jMenuFileExportStudent_actionPerformed(e);
  }
}
