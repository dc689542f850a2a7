/*
 * Drives the client through a ClientHarness logged in as STUDENT1: each test starts the course,
 * types keys through the harness and then reads the database to see what the lesson saved or left
 * alone. The harness is kept in h so that stop() ends it after every test, even one whose
 * assertion failed. The IME test changes the static lessonList.localeIME and resets it in a
 * finally block, so later tests in the same JVM do not run in IME mode.
 */
package tq.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import tq.objects.lessonList;
import tq.utils.RES;

/** The lesson jobs (issue 6) as a user runs them: Start Course in evaluation mode, Stop Lesson (autorun: KeyboardJobsTest). */
public class LessonJobsTest
{
  /**
   * The harness of the running test; it stays null if start fails, which is why stop() checks it.
   */
  private ClientHarness h;

  @After
  public void stop() throws Exception
  {
    if (h != null)
      h.stop();
  }

  @Test
  public void typedPartIsSavedAndTheNextPartFollows() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    h.startCourse();
    assertTrue(h.panel.bDemoMode);
    lessonList ll = h.panel.tqPanel.getLesson();
    assertNotEquals(0, ll.showKeyboardState());
    // 39 right keys and one wrong one where f is expected: it is charged to f, which is still expected
    h.type("ffx");
    assertEquals('f', ll.nextKeyStroke());
    // The miss is recorded on the f key of the on-screen keyboard, in its normal-key miss count,
    // so one miss is counted here.
    assertEquals(1, h.panel.tqPanel.getKeyboard().findKey('f').kiNormalKey.iMissCount);
    // The rest of part 1: with "ffx" before it, the part's 40 keys are all typed, one of them
    // wrongly.
    h.type("f jjj ddd kkk\nfj dk jf kd\njfk dkj fdj\n");
    // Results are saved asynchronously, so the test polls for up to 10 s until part 2 is current
    // and all three summary tables hold the rows of part 1.
    assertTrue(ClientHarness.waitFor(() -> h.panel.lpiCurrentPart.iPartID == 2
        && h.rows("SELECT * FROM TTUTBASKeySummary").size() > 0 && h.rows("SELECT * FROM TTUTBASLessonPartSummary").size() > 0
        && "1".equals(h.rows("SELECT PartsCompleted FROM TTUTBASSummary WHERE LoginID=?", "STUDENT1").get(0)[0]), 10000));
    // 97.5 is 39 of 40 keys, the single miss charged to f.
    assertEquals("[Lesson 1, Typing practice 1, 97.5]", Arrays.toString(
        h.rows("SELECT Lesson, Part, Accuracy FROM TTUTBASLessonPartSummary WHERE LoginID=?", "STUDENT1").get(0)));
    assertEquals("[1, 1]", Arrays.toString(h.rows("SELECT PartsCompleted, LastLessonPart FROM TTUTBASSummary WHERE LoginID=?", "STUDENT1").get(0)));
    // The expected text "fff jjj ddd kkk / fj dk jf kd / jfk dkj fdj" holds 7 f's, and the one
    // error is the x typed for an f.
    assertEquals("[7, 1]", Arrays.toString(h.rows("SELECT UsageCount, ErrorCount FROM TTUTBASKeySummary WHERE KeyValue='f'").get(0)));
  }

  /** In an IME lesson the input field goes at a space and comes back at the next key; text it commits is typed once. */
  @Test
  public void imeTextAfterASpaceIsTypedOnce() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    h.startCourse();
    lessonList ll = h.panel.tqPanel.getLesson();
    try
    {
      // what loading a lesson with ime="ja" sets
      lessonList.localeIME = Locale.JAPANESE;
      // The layout is switched on the event thread, as Swing needs.
      SwingUtilities.invokeAndWait(() -> h.panel.tqPanel.setIMELayout(true));
      // The trailing space is where the IME input field is dismissed; the next key brings it back.
      h.type("fff ");
      assertTrue(ClientHarness.waitFor(() -> h.panel.tqPanel.bInitialisedIME, 5000));
      // jTextFieldMain is private, so it is reached by reflection.
      Field fField = LessonPanel.class.getDeclaredField("jTextFieldMain");
      fField.setAccessible(true);
      JTextField tfIME = (JTextField) fField.get(h.panel.tqPanel);
      SwingUtilities.invokeAndWait(() ->
      {
        tfIME.setText("jj");
        // Setting the text and posting an action event stands for the IME committing "jj".
        tfIME.postActionEvent();
      });
      // After "fff " and the two committed j's, the next key is the third j of "jjj"; had "jj"
      // been counted twice, the lesson would be past that j.
      assertEquals('j', ll.nextKeyStroke());
    }
    finally
    {
      lessonList.localeIME = null;
    }
  }

  /**
   * A login ID with an apostrophe: its part, summary and key results are saved, and the best accuracy
   * is the highest of its parts (100.0 over 9.5 and the 97.5 typed).
   */
  @Test
  public void partOfALoginWithAnApostropheIsSaved() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    // SQL literals double the apostrophe, so 'O''NEIL' stores the login O'NEIL.
    sql("INSERT INTO TQAccounts (LoginID, Password, FullName, LastProductUsed, LastCourseUsed) VALUES ('O''NEIL', 'oneil', 'Pat O''Neil', 'TTUT', 'BAS')");
    h.menu("File", "Logout");
    // Queued with invokeLater so this thread stays free to fill and press the login dialog that
    // the handler opens.
    SwingUtilities.invokeLater(() -> h.panel.jMenuFileLogin_actionPerformed(null));
    ClientHarness.fill(JPasswordField.class, "O'NEIL", "oneil");
    ClientHarness.press(JPasswordField.class, "OK");
    assertTrue(ClientHarness.waitFor(() -> ("Pat O'Neil " + RES.s("logged in")).equals(h.panel.statusBar.getText()), 20000));
    h.startCourse();
    // Two earlier parts of lesson 2, with accuracies 9.5 and 100.0, for the best-accuracy check.
    sql("INSERT INTO TTUTBASLessonPartSummary (LoginID, LessonID, PartID, WPM, Accuracy) VALUES ('O''NEIL', '2', '3', 90, 9.5)");
    sql("INSERT INTO TTUTBASLessonPartSummary (LoginID, LessonID, PartID, WPM, Accuracy) VALUES ('O''NEIL', '2', '4', 10, 100.0)");
    h.type("ffx");
    h.type("f jjj ddd kkk\nfj dk jf kd\njfk dkj fdj\n");
    assertTrue(ClientHarness.waitFor(() -> h.rows("SELECT * FROM TTUTBASKeySummary WHERE LoginID=?", "O'NEIL").size() > 0
        && h.rows("SELECT * FROM TTUTBASLessonPartSummary WHERE LoginID=? AND PartID='1'", "O'NEIL").size() == 1
        && "1".equals(h.rows("SELECT PartsCompleted FROM TTUTBASSummary WHERE LoginID=?", "O'NEIL").get(0)[0]), 10000));
    // 100.0 beats both 9.5 and the 97.5 just typed, so BestAccuracy comes from every part row, not
    // only from the last part.
    assertEquals("[1, 100.0]", Arrays.toString(h.rows("SELECT LastLessonPart, BestAccuracy FROM TTUTBASSummary WHERE LoginID=?", "O'NEIL").get(0)));
  }

  private void sql(String sSql)
  {
    // Each statement here is an INSERT of one row, so 1 is the expected result.
    assertEquals(1, h.panel.TQServer.SQLStatement(sSql, new ArrayList(), new ArrayList(), new StringBuffer()));
  }

  @Test
  public void stopLessonWritesNothing() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    h.startCourse();
    h.type("fff jjj");
    h.menu("Lesson", "Stop Lesson");
    assertTrue(ClientHarness.waitFor(() -> h.panel.iCurrentPanel == ClientPanel.PANEL_OPTIONS, 10000));
    // Saving is asynchronous, so the test waits a second to let any late write appear before
    // checking that there is none.
    Thread.sleep(1000);
    assertEquals(0, h.rows("SELECT * FROM TTUTBASLessonPartSummary").size() + h.rows("SELECT * FROM TTUTBASKeySummary").size());
    // The summary row exists, but PartsCompleted is still null.
    assertEquals("[null]", Arrays.toString(h.rows("SELECT PartsCompleted FROM TTUTBASSummary WHERE LoginID=?", "STUDENT1").get(0)));
  }
}
