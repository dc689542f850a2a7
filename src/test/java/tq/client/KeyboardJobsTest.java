/*
 * End-to-end tests of the keyboard lessons, their report part, Progress Reports, the proficiency
 * statement and key mapping, driven through a ClientHarness that logs a student into a client
 * against a test server. Each test stores its harness in h so that the @After method can stop it,
 * then moves through menus and message boxes in the order the client shows them. Results are
 * checked in the server's database rows, and private fields or methods are reached by reflection.
 * Static state shared across tests (the image script and the lessonList key counters) is reset or
 * saved before use.
 */
package tq.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import tq.objects.imageTextLine;
import tq.objects.imageTextScript;
import tq.objects.lessonList;
import tq.utils.LessonItem;
import tq.utils.LessonPartItem;
import tq.utils.RES;

/** The keyboard and report jobs (issue 5) as a user runs them. */
public class KeyboardJobsTest
{
  /**
   * Stays null when start() throws first, for instance when the headless assumption skips the
   * test.
   */
  private ClientHarness h;

  @After
  public void stop() throws Exception
  {
    if (h != null)
      h.stop();
  }

  /**
   * autorun.speed types the course; lesson 2's report part shows the figures saved for part 3 and a key
   * report; then Progress Reports (statistics, Key Report, Analysis, Print, Close), the certificate.
   */
  @Test
  public void reportsAfterTyping() throws Exception
  {
    // itScript is static and can still hold an earlier test's script, so clearing it makes the
    // wait below succeed only once this run's report part has built a new one.
    imageTextLine.itScript = null;
    // The harness writes autorun.speed=0 first and appends this line after it, so the later value
    // is the one loaded and the client types the parts itself.
    h = ClientHarness.start("STUDENT1", "student1", "Student One", "autorun.speed=1");
    h.startCourse();
    assertTrue(ClientHarness.waitFor(() -> h.dialogText() != null, 30000));
    h.click("Yes");
    // The report part is recognised as a bIsReport part with nothing to type; here it is part 4,
    // after three typed parts.
    assertTrue(ClientHarness.waitFor(() -> h.panel.lpiCurrentPart.bIsReport && h.panel.tqPanel.getLesson().getCharacterCount(true) == 0
        && imageTextLine.itScript != null, 30000));
    assertEquals(4, h.panel.lpiCurrentPart.iPartID);
    assertTrue(ClientHarness.waitFor(() -> h.rows("SELECT * FROM TTUTBASLessonPartSummary").size() == 3, 10000));
    // getConversion is private, so it is made accessible; the figures it returns for 'S' and 'A'
    // must equal the saved WPM and Accuracy strings character for character.
    Method m = imageTextScript.class.getDeclaredMethod("getConversion", char.class);
    m.setAccessible(true);
    String[] saPart3 = h.rows("SELECT WPM, Accuracy FROM TTUTBASLessonPartSummary WHERE PartID=?", "3").get(0);
    assertEquals(saPart3[0], m.invoke(imageTextLine.itScript, 'S'));
    assertEquals(saPart3[1], m.invoke(imageTextLine.itScript, 'A'));
    assertTrue(Double.parseDouble(saPart3[0]) > 0);
    h.click("Key Report");
    // Key Report leaves the lesson panel (2); Close below must bring it back.
    assertTrue(ClientHarness.waitFor(() -> h.panel.iCurrentPanel != 2, 5000));
    // the keys handed to the report are part 3's: only its text holds h
    Field fKeys = ReportPanel.class.getDeclaredField("charNames");
    fKeys.setAccessible(true);
    // charNames is private, so it is read by reflection.
    assertTrue(Arrays.asList((String[])fKeys.get(h.panel.reportPanel)).contains("h"));
    h.click("Close");
    assertTrue(ClientHarness.waitFor(() -> h.panel.iCurrentPanel == 2, 5000));
    h.click("Continue");
    h.click("OK");
    assertTrue(ClientHarness.waitFor(() -> h.panel.iCurrentPanel == ClientPanel.PANEL_OPTIONS, 5000));

    // menuLater runs the click on its own thread, because menu() would block if the item opened a
    // modal dialog.
    h.menuLater("Lesson", "Progress Reports");
    assertTrue(ClientHarness.waitFor(() -> h.panel.iCurrentPanel == 4 && h.panel.resultsPanel.isShowing(), 5000));
    assertEquals(3, ClientHarness.component(h.panel.resultsPanel, JTable.class).getRowCount());
    // both views are swapped in on the event thread
    ArrayList<Boolean> alOnEventThread = new ArrayList<>();
    // Records, for each component added, whether the add ran on the event thread; the Key Report
    // and Analysis clicks should give exactly two entries.
    h.panel.resultsPanel.addContainerListener(new ContainerAdapter()
    {
      public void componentAdded(ContainerEvent e)
      {
        alOnEventThread.add(SwingUtilities.isEventDispatchThread());
      }
    });
    h.click("Key Report");
    assertTrue(ClientHarness.waitFor(() -> !h.panel.resultsPanel.bShowResultsPanel, 5000));
    h.click("Analysis");
    assertTrue(ClientHarness.waitFor(() -> h.panel.resultsPanel.bShowResultsPanel, 5000));
    assertEquals("[true, true]", alOnEventThread.toString());
    h.click("Print");
    assertTrue(ClientHarness.waitFor(() -> h.dialogText() != null, 5000));
    h.click("OK");
    h.click("Close");
    assertTrue(ClientHarness.waitFor(() -> h.panel.iCurrentPanel == ClientPanel.PANEL_OPTIONS, 5000));
    h.menuLater("File", "Proficiency Statement");
    h.click("Close");
  }

  @Test
  public void noCompletedPartNoResults() throws Exception
  {
    h = ClientHarness.start("STUDENT2", "student2", "Student Two");
    // STUDENT2 has no saved part, so a message box appears instead of the results panel.
    h.menuLater("Lesson", "Progress Reports");
    assertTrue(ClientHarness.waitFor(() -> RES.s("No results to display").equals(h.dialogText()), 5000));
    h.click("OK");
  }

  /** Without results, and without a course chosen: their messages. */
  @Test
  public void proficiencyStatementMessages() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    h.menuLater("File", "Proficiency Statement");
    assertTrue(ClientHarness.waitFor(() -> RES.s("No results to display").equals(h.dialogText()), 5000));
    h.click("OK");
    // Clearing the course directly makes the same menu item reach its second message.
    h.panel.currentCourse = null;
    h.menuLater("File", "Proficiency Statement");
    assertTrue(ClientHarness.waitFor(() -> RES.s("No course selected to create a certificate.").equals(h.dialogText()), 5000));
    h.click("OK");
  }

  /** STUDENT2's MapKeys (qwertz.map) swaps y and z in lesson 1's mapped part 2: every key types right. */
  @Test
  public void mapKeysMapsTypedKeys() throws Exception
  {
    h = ClientHarness.start("STUDENT2", "student2", "Student Two");
    // Index 0 is lesson 1 and index 1 its part 2, the part that maps keys.
    LessonItem li = (LessonItem)h.panel.ciCourse.alLessons.get(0);
    LessonPartItem lpi = (LessonPartItem)li.alLessonParts.get(1);
    h.panel.LessonReviseCallback(li, lpi);
    h.click("OK");
    h.click("Yes");
    assertTrue(ClientHarness.waitFor(() -> h.panel.lpiCurrentPart == lpi && h.panel.tqPanel.getLesson().bMapKeys, 10000));
    // The 60 s limit ends the loop if the part never finishes.
    long lEnd = System.currentTimeMillis() + 60000;
    while (h.panel.lpiCurrentPart == lpi && System.currentTimeMillis() < lEnd)
    {
      char ch = h.panel.tqPanel.getLesson().nextKeyStroke();
      // The mapping swaps y and z back, so the other key is typed; '\0' means no keystroke is
      // pending yet, so nothing is typed.
      h.type(ch == 'y' ? "z" : ch == 'z' ? "y" : ch == '\0' ? "" : String.valueOf(ch));
      Thread.sleep(10);
    }
    assertTrue(ClientHarness.waitFor(() -> h.rows("SELECT * FROM TTUTBASLessonPartSummary").size() == 1, 5000));
    // The accuracy is 100.0 only if every swapped key was mapped to the expected one.
    assertEquals("100.0", h.rows("SELECT Accuracy FROM TTUTBASLessonPartSummary WHERE LoginID=?", "STUDENT2").get(0)[0]);
  }

  /** A mapped part's words per minute are keys per minute / 5 in lessons 1 to 3 only, lesson 10 included. */
  @Test
  public void mappedSpeedByLessonNumber()
  {
    KeyData kd = new KeyData(null, null, "STUDENT2", "TTUTBAS", null);
    LessonItem li = new LessonItem();
    // These counters are static; they are saved here and restored in finally so that other tests
    // see their earlier values.
    int iKeys = lessonList.iKeysEntered, iErrors = lessonList.iKeyErrors;
    lessonList.iKeysEntered = 100;
    lessonList.iKeyErrors = 0;
    try
    {
      li.sShortName = "3";
      // 100 keys in 60000 ms is 100 keys per minute; lesson "3" divides by 5 to give 20, while
      // lesson "10" keeps 100.
      kd.computeMappedResults(60000, 1, null, li, null);
      assertEquals(20, kd.iLastWPM);
      li.sShortName = "10";
      kd.computeMappedResults(60000, 1, null, li, null);
      assertEquals(100, kd.iLastWPM);
    }
    finally
    {
      lessonList.iKeysEntered = iKeys;
      lessonList.iKeyErrors = iErrors;
    }
  }
}
