/*
 * Drives Lesson > Settings for a logged-in student through a running ClientHarness and checks
 * three things: the dialog's values, the student's rows in TQClientPreferences, and the
 * preferences the panel holds. The helpers find showing windows and components by name or button
 * text, and they open the modal dialog from a later event so the test thread keeps control.
 * Results arrive on the event thread, so the tests poll them with ClientHarness.waitFor. The first
 * test runs OK, Cancel, Default and the warning opt-out in that order, because each step starts
 * from the rows the one before it left.
 */
package tq.client;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import tq.settings.CourseSettings;
import tq.utils.FontInfo;
import tq.utils.LessonPartItem;
import tq.utils.PreferenceItem;

/** Lesson > Settings as the student uses it: the course dialog, the saved rows, the lesson going on. */
public class SettingsTest
{
  /**
   * Each test starts its own harness here, and tearDown stops it.
   */
  private ClientHarness h;

  @After
  public void tearDown() throws Exception
  {
    // Stays null when ClientHarness.start threw, so there is nothing to stop.
    if (h != null)
      h.stop();
  }

  /** The shown settings dialog, or else the shown course-specific warning when bWarning; or null. */
  private static Window shown(boolean bWarning)
  {
    // Window.getWindows also returns hidden windows, so only showing ones count, and the first
    // match wins.
    for (Window w : Window.getWindows())
      if (w.isShowing() && (bWarning ? w instanceof JDialog && "Changes are course specific".equals(((JDialog) w).getTitle())
          : w instanceof CourseSettings))
        return w;
    return null;
  }

  /**
   * Depth-first search that returns the first component whose name, or whose button text, equals
   * sKey, or null. Buttons such as "OK" and the checkbox "Do not show this message again" are
   * matched by their text.
   */
  private static Component find(Container cParent, String sKey)
  {
    for (Component c : cParent.getComponents())
    {
      if (sKey.equals(c.getName()) || (c instanceof AbstractButton && sKey.equals(((AbstractButton) c).getText())))
        return c;
      // Descends into every container, so components nested in panels are found.
      Component cFound = c instanceof Container ? find((Container) c, sKey) : null;
      if (cFound != null)
        return cFound;
    }
    return null;
  }

  /** Settings as the menu runs it (the dialog is modal, so not on this thread). */
  private void openSettings() throws Exception
  {
    // The dialog is modal, so invokeAndWait would block this thread until the dialog closed.
    SwingUtilities.invokeLater(() -> h.panel.jMenuLessonOptions_actionPerformed(null));
    assertTrue(ClientHarness.waitFor(() -> shown(false) != null, 10000));
  }

  private void setNumber(String sName, int iValue) throws Exception
  {
    // invokeAndWait makes the value land before the next step runs.
    SwingUtilities.invokeAndWait(() -> ((JSpinner) find(shown(false), sName)).setValue(iValue));
  }

  private void press(String sText, boolean bWarning) throws Exception
  {
    // Waits for the target window before looking up the button. invokeLater is used because OK can
    // open the modal warning, which would block invokeAndWait.
    assertTrue(ClientHarness.waitFor(() -> shown(bWarning) != null, 10000));
    SwingUtilities.invokeLater(((AbstractButton) find(shown(bWarning), sText))::doClick);
  }

  /** The student's own rows for the course, "name=value ..." by name. */
  private String studentRows()
  {
    // Rows come in PropertyName order, for example "LessonFontSize=30 TargetSpeed=45", and give ""
    // when there are none.
    String s = "";
    try
    {
      for (String[] saRow : h.rows("SELECT PropertyName || '=' || PropertyValue FROM TQClientPreferences"
          + " WHERE LoginID='STUDENT1' AND ProductCourse='TTUTBAS' ORDER BY PropertyName"))
        s += saRow[0] + " ";
    }
    catch (Exception e)
    {
      // The exception text never equals an expected row string, so waitFor keeps polling instead
      // of failing at once.
      return e.toString();
    }
    return s.trim();
  }

  private int current(String sName)
  {
    return PreferenceItem.find(h.panel.alCurrentPreferences, sName).getInt();
  }

  @Test
  public void okSavesCancelKeepsDefaultRestoresWarningCanStop() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    openSettings();
    // 30 is the value before any student row exists, and the Default step returns to it.
    assertEquals(30, ((JSpinner) find(shown(false), "TargetSpeed")).getValue());
    setNumber("TargetSpeed", 45);
    setNumber("LessonFontSize", 30);
    press("OK", false);
    // The second OK confirms the course-specific warning that follows the dialog's OK.
    press("OK", true);
    assertTrue(ClientHarness.waitFor(() -> studentRows().equals("LessonFontSize=30 TargetSpeed=45"), 10000));
    assertTrue(ClientHarness.waitFor(() -> current("TargetSpeed") == 45, 10000));
    // The saved font size has to reach the font built from the current preferences.
    assertEquals(30, FontInfo.createInfo(h.panel.alCurrentPreferences, "Lesson", null).fFont.getSize());

    // the dialog shows the saved values; Cancel leaves them
    openSettings();
    assertEquals(45, ((JSpinner) find(shown(false), "TargetSpeed")).getValue());
    setNumber("TargetSpeed", 50);
    // Cancel replaces the list object, so a new reference shows that Cancel has been processed.
    java.util.ArrayList alBefore = h.panel.alCurrentPreferences;
    press("Cancel", false);
    assertTrue(ClientHarness.waitFor(() -> h.panel.alCurrentPreferences != alBefore, 10000));
    assertEquals(45, current("TargetSpeed"));
    assertEquals("LessonFontSize=30 TargetSpeed=45", studentRows());

    // Default: the student's rows go, the course defaults apply, no warning
    openSettings();
    press("Default", false);
    assertTrue(ClientHarness.waitFor(() -> current("TargetSpeed") == 30, 10000));
    // Default deletes all of the student's rows rather than writing the default values.
    assertEquals("", studentRows());
    // 24 is the course's own lesson font size once the student's 30 is gone.
    assertEquals(24, FontInfo.createInfo(h.panel.alCurrentPreferences, "Lesson", null).fFont.getSize());
    assertNull(shown(true));

    // "Do not show this message again" stores PreferenceWarning=false: no warning the next time
    openSettings();
    setNumber("TargetSpeed", 40);
    press("OK", false);
    assertTrue(ClientHarness.waitFor(() -> shown(true) != null, 10000));
    // Ticks the opt-out on the event thread before the warning's OK is pressed.
    SwingUtilities.invokeAndWait(() -> ((JCheckBox) find(shown(true), "Do not show this message again")).setSelected(true));
    press("OK", true);
    // The opt-out is saved as a student row of its own, next to TargetSpeed.
    assertTrue(ClientHarness.waitFor(() -> studentRows().equals("PreferenceWarning=false TargetSpeed=40"), 10000));
    openSettings();
    setNumber("TargetSpeed", 35);
    press("OK", false);
    // With the opt-out stored, one OK saves the change and no warning press is needed.
    assertTrue(ClientHarness.waitFor(() -> studentRows().equals("PreferenceWarning=false TargetSpeed=35"), 10000));
    assertNull(shown(true));
  }

  @Test
  public void lessonGoesOnAfterSettings() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    h.menu("Lesson", "Start Course");
    h.click("OK");
    h.click("Yes");
    assertTrue(ClientHarness.waitFor(() -> h.panel.tqPanel != null && h.panel.iCurrentPanel == 2, 10000));
    Thread.sleep(1000);
    h.type("fff ");
    // Settings while the lesson runs (the application menu's Preferences item does this)
    openSettings();
    setNumber("LessonFontSize", 28);
    press("OK", false);
    press("OK", true);
    assertTrue(ClientHarness.waitFor(() -> current("LessonFontSize") == 28, 10000));
    // A later part replacing this one shows that typing still drives the lesson after the dialog
    // closes.
    LessonPartItem lpiFirst = h.panel.lpiCurrentPart;
    h.type("jjj ddd kkk\nfj dk jf kd\njfk dkj fdj\n");
    assertTrue(ClientHarness.waitFor(() -> h.panel.lpiCurrentPart != lpiFirst, 15000));
  }
}
