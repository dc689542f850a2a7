/*
 * Provides a Swing panel with a black background and empty lesson, logo and report callbacks, so a
 * subclass can override just the ones it needs.
 */
package tq.client;

import java.awt.Color;

import javax.swing.JPanel;

public class BaseLessonPanel extends JPanel
{
  public BaseLessonPanel()
  {
    super();
    jbInit();
  }

  private void jbInit()
  {
    setBackground(Color.black);
  }

  /**
   * Each callback from here down does nothing on this class, so calling one is always harmless.
   */
  protected void updateTitle(String sText) {}
  protected void updateStatus(String sText) {}
  public void finishedShowLogo() {}
  public void endedLesson() {}
  public void finishedLesson() {}
  public void requestFullReport() {}
  public void requestFullReportStop() {}
  public void requestLessonStop() {}
  public void requestKeyReport() {}
  public void requestKeyReportStop() {}
}
