/*
 * Forwards each action event unchanged to the panel's set-password handler; the panel reference
 * set at construction is its only state.
 */
package tq.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SetPasswordActionListener implements ActionListener {
  private final ClientPanel clientPanel;

  SetPasswordActionListener(ClientPanel clientPanel) {
    this.clientPanel = clientPanel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    clientPanel.jMenuFileSetPassword_actionPerformed(e);
  }
}
