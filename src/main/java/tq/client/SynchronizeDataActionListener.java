/*
 * Passes each action event straight to the panel's synchronize-data handler through the panel
 * reference fixed at construction.
 */
package tq.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SynchronizeDataActionListener implements ActionListener {
  private final ClientPanel clientPanel;

  SynchronizeDataActionListener(ClientPanel clPanel) {
    clientPanel = clPanel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    clientPanel.jMenuSynchronizeData_actionPerformed(e);
  }
}
