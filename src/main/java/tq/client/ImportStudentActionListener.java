/*
 * Hands each action event to the panel's import-student handler, then reloads the student
 * preferences and after them the lesson parts list.
 */
package tq.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ImportStudentActionListener implements ActionListener {
  private final ClientPanel clientPanel;

  ImportStudentActionListener(ClientPanel clPanel) {
    clientPanel = clPanel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    clientPanel.jMenuFileImportStudent_actionPerformed(e);

    clientPanel.LoadStudentPreferences();

    clientPanel.LoadLessonPartsList();

  }
}
