/*
 * Relays each action event unchanged to the panel's add-licence handler; the panel reference,
 * fixed at construction, is the only state kept.
 */
package tq.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddLicenceActionListener implements ActionListener {
  private final ClientPanel clientPanel;

  AddLicenceActionListener(ClientPanel clientPanel) {
    this.clientPanel = clientPanel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    clientPanel.jMenuFileAddLicence_actionPerformed(e);
  }
}
