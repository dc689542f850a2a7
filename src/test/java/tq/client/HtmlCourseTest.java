package tq.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.security.Permission;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import tq.parser.TypeQuickParser;
import tq.utils.CourseUnit;
import tq.utils.RES;

/**
 * The html course (TTUT / WEB, install/ttut/web) run as a student runs it: each part's page is
 * shown, its form's answer page ends the part with its score, Stop Lesson and File > Exit halt it.
 */
public class HtmlCourseTest
{
  private ClientHarness h;

  @After
  public void tearDown() throws Exception
  {
    // h stays null when start() threw or the test was skipped.
    if (h != null)
      h.stop();
  }

  /** Logs in, chooses the Web Course and starts its first part (evaluation mode). */
  private void startWebCourse() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    // Every course with this short name is chosen, one call each.
    for (Object o : h.panel.currentProduct.alCourses)
      if ("WEB".equals(((CourseUnit)o).sShortName))
        h.panel.ProductCourseCallback(h.panel.currentProduct, (CourseUnit)o);
    // Must come before runOffered, which waits for the licence notice.
    h.click("OK");                     // the lesson chooser, at part 1
    runOffered(RES.s("Would you like to run the full evaluation?"));
  }

  /** Accepts the licence notice and the evaluation offer, then waits for the page. */
  private void runOffered(String sOffer) throws Exception
  {
    // The old panel is kept, so the wait below needs a new HTMLPanel for this part and not the
    // previous one.
    HTMLPanel hpOld = h.panel.htmlPanel;
    assertTrue(ClientHarness.waitFor(() -> RES.s("No licenses").equals(h.dialogText()), 10000));
    h.click("OK");
    assertTrue(ClientHarness.waitFor(() -> sOffer.equals(h.dialogText()), 10000));
    h.click("Yes");
    assertTrue(ClientHarness.waitFor(() -> h.panel.iCurrentPanel == 6 && h.panel.htmlPanel != hpOld
                                           && HTMLPanel.webBrowser != null && HTMLPanel.webBrowser.getContent() != null, 10000));
  }

  /** Sends the page's form, as the student's click on its submit button does. */
  private void answer() throws Exception
  {
    JButton[] jbFound = new JButton[1];
    // Polled, because the button exists only after the page is rendered.
    assertTrue(ClientHarness.waitFor(() -> (jbFound[0] = find(h.panel.htmlPanel)) != null, 10000));
    SwingUtilities.invokeLater(jbFound[0]::doClick);
  }

  /**
   * Depth-first search for the submit button by its exact text; a matching component wins over a
   * match among its children.
   */
  private static JButton find(Container cParent)
  {
    for (Component c : cParent.getComponents())
    {
      JButton jb = c instanceof Container ? find((Container)c) : null;
      if (c instanceof JButton && "Check my answer".equals(((JButton)c).getText()))
        return (JButton)c;
      if (jb != null)
        return jb;
    }
    return null;
  }

  @Test
  public void pagesParseAsEmptyLessons()
  {
    // A part page parses but gives nothing to type; the course's lessons.xml does not parse as a
    // lesson.
    TypeQuickParser tqp = new TypeQuickParser("ttut/web/lesson1/", "ttut/web/lesson1/part1.html");
    assertTrue(tqp.parse());
    assertEquals(0, tqp.getLongCharacterCount());
    assertFalse(new TypeQuickParser("ttut/web/", "ttut/web/lessons.xml").parse());
  }

  @Test
  public void partsAreShownScoredAndFollowedToTheCourseEnd() throws Exception
  {
    startWebCourse();
    assertTrue(ClientHarness.waitFor(() -> HTMLPanel.webBrowser.getContent().contains("Home keys quiz"), 5000));
    answer();
    // the score of the answer page (TQScore=80;) is saved, then part 2 is offered
    runOffered(RES.s("Do you want to run this part only as an evaluation?"));
    assertTrue(ClientHarness.waitFor(() -> HTMLPanel.webBrowser.getContent().contains("Posture quiz"), 5000));
    // Saving is asynchronous, so the row is awaited before its score is read.
    assertTrue(ClientHarness.waitFor(() -> h.rows("SELECT * FROM TTUTWEBLessonPartSummary WHERE LoginID=?", "STUDENT1").size() == 1, 10000));
    ArrayList<String[]> alRows = h.rows("SELECT PartID, Score FROM TTUTWEBLessonPartSummary WHERE LoginID=?", "STUDENT1");
    assertEquals("80.0", alRows.get(0)[1]);

    answer();
    // after the last part the course ends as finalLesson says (evaluation mode: Finished demo)
    assertTrue(ClientHarness.waitFor(() -> RES.s("Finished demo").equals(h.dialogText()), 10000));
    assertEquals(90.0f, h.panel.keyData.fHTMLScore, 0.0f);
    h.click("OK");
    assertTrue(ClientHarness.waitFor(() -> h.panel.iCurrentPanel == ClientPanel.PANEL_OPTIONS, 10000));
    // The summary row is checked together with the second part row, since both must be written
    // before reading.
    assertTrue(ClientHarness.waitFor(() -> h.rows("SELECT * FROM TTUTWEBLessonPartSummary WHERE LoginID=?", "STUDENT1").size() == 2
        && "2".equals(h.rows("SELECT PartsCompleted FROM TTUTWEBSummary WHERE LoginID=?", "STUDENT1").get(0)[0]), 10000));
    String[] saSummary = h.rows("SELECT BestScore, LastScore, PartsCompleted FROM TTUTWEBSummary WHERE LoginID=?", "STUDENT1").get(0);
    assertEquals("90.0", saSummary[0]);
    assertEquals("90.0", saSummary[1]);
    assertEquals("2", saSummary[2]);
  }

  @Test
  public void stopLessonAndExitHaltThePage() throws Exception
  {
    startWebCourse();
    h.menu("Lesson", "Stop Lesson");
    // the page is halted and hidden, the options come back with the menus
    assertTrue(ClientHarness.waitFor(() -> h.panel.iCurrentPanel == ClientPanel.PANEL_OPTIONS, 5000));
    assertFalse(HTMLPanel.webBrowser.asComponent().isVisible());
    // Relies on menu and item positions; reordering the Lesson menu breaks this check.
    assertTrue(ClientHarness.waitFor(() -> h.frame.getJMenuBar().getMenu(1).getItem(3).isEnabled()
                                           && !h.frame.getJMenuBar().getMenu(1).getItem(1).isEnabled(), 5000));
    assertTrue(h.rows("SELECT * FROM TTUTWEBLessonPartSummary").isEmpty());

    SwingUtilities.invokeLater(() -> h.panel.jMenuLessonRevise_actionPerformed(null));
    h.click("OK");
    runOffered(RES.s("Do you want to run this part only as an evaluation?"));
    // File > Exit during the part: the page is halted and the program exits with 0
    int[] iaStatus = {-1};
    // checkPermission allows everything, so the old manager can be set back. checkExit records the
    // status and throws, so the JVM keeps running. Needs a JVM that still allows setting a
    // security manager.
    SecurityManager smOld = System.getSecurityManager();
    System.setSecurityManager(new SecurityManager()
    {
      public void checkPermission(Permission p)
      {
      }

      public void checkExit(int iStatus)
      {
        iaStatus[0] = iStatus;
        throw new SecurityException("exit");
      }
    });
    try
    {
      SwingUtilities.invokeLater(() -> h.panel.jMenuFileExit_actionPerformed(null));
      h.click("Yes");
      assertTrue(ClientHarness.waitFor(() -> iaStatus[0] == 0, 10000));
    }
    finally
    {
      // Restored in finally, so later tests keep normal exits.
      System.setSecurityManager(smOld);
    }
    assertNull(HTMLPanel.webBrowser);
    assertEquals(0, h.panel.htmlPanel.getComponentCount());
  }
}
