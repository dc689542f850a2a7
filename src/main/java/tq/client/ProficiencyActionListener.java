/*
 * Forwards each action event unchanged to the panel's proficiency handler; the panel reference set
 * at construction is its only state.
 */
package tq.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ProficiencyActionListener implements ActionListener {
  
  private final ClientPanel clientPanel;

  ProficiencyActionListener(ClientPanel clientPanel) {
    this.clientPanel = clientPanel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    clientPanel.jMenuFileProficiency_actionPerformed(e);
  }
}
