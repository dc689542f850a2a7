package tq.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import tq.objects.imageTextLine;
import tq.objects.imageTextScript;

/** The lesson jobs (issue 6) as a user runs them: Start Course in evaluation mode, Stop Lesson, autorun. */
public class LessonJobsTest
{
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
    // 39 right keys and one wrong one where f is expected
    h.type("ffxf jjj ddd kkk\nfj dk jf kd\njfk dkj fdj\n");
    assertTrue(ClientHarness.waitFor(() -> h.panel.lpiCurrentPart.iPartID == 2
        && h.rows("SELECT * FROM TTUTBASKeySummary").size() > 0 && h.rows("SELECT * FROM TTUTBASLessonPartSummary").size() > 0
        && "1".equals(h.rows("SELECT PartsCompleted FROM TTUTBASSummary WHERE LoginID=?", "STUDENT1").get(0)[0]), 10000));
    assertEquals("[Lesson 1, Typing practice 1, 97.5]", Arrays.toString(
        h.rows("SELECT Lesson, Part, Accuracy FROM TTUTBASLessonPartSummary WHERE LoginID=?", "STUDENT1").get(0)));
    assertEquals("[1, 1]", Arrays.toString(h.rows("SELECT PartsCompleted, LastLessonPart FROM TTUTBASSummary WHERE LoginID=?", "STUDENT1").get(0)));
    assertEquals("[7, 1]", Arrays.toString(h.rows("SELECT UsageCount, ErrorCount FROM TTUTBASKeySummary WHERE KeyValue='f'").get(0)));
  }

  @Test
  public void stopLessonWritesNothing() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    h.startCourse();
    h.type("fff jjj");
    h.menu("Lesson", "Stop Lesson");
    assertTrue(ClientHarness.waitFor(() -> h.panel.iCurrentPanel == ClientPanel.PANEL_OPTIONS, 10000));
    Thread.sleep(1000);
    assertEquals(0, h.rows("SELECT * FROM TTUTBASLessonPartSummary").size() + h.rows("SELECT * FROM TTUTBASKeySummary").size());
    assertEquals("[null]", Arrays.toString(h.rows("SELECT PartsCompleted FROM TTUTBASSummary WHERE LoginID=?", "STUDENT1").get(0)));
  }

  /** autorun.speed types the parts; lesson 2's last part types part3.tq, then its report shows those figures. */
  @Test
  public void autorunTypesTheCourseAndTheReportShowsItsFigures() throws Exception
  {
    imageTextLine.itScript = null;
    h = ClientHarness.start("STUDENT1", "student1", "Student One", "autorun.speed=1");
    h.startCourse();
    assertTrue(ClientHarness.waitFor(() -> h.dialogText() != null, 30000));
    h.click("Yes");
    assertTrue(ClientHarness.waitFor(() -> imageTextLine.itScript != null, 30000));
    assertEquals(4, h.panel.lpiCurrentPart.iPartID);
    assertEquals(3, h.rows("SELECT * FROM TTUTBASLessonPartSummary").size());
    Method m = imageTextScript.class.getDeclaredMethod("getConversion", char.class);
    m.setAccessible(true);
    assertEquals(h.panel.keyData.sLastWPM, m.invoke(imageTextLine.itScript, 'S'));
    assertEquals("100.0", m.invoke(imageTextLine.itScript, 'A'));
    assertTrue(Double.parseDouble(h.panel.keyData.sLastWPM) > 0);
  }
}
