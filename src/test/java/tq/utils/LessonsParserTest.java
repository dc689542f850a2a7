/*
 * Reads the shipped basic course. LessonsParser turns lessons.xml into a CourseItem of
 * LessonItems, then LessonParser reads each lesson's lesson.xml into its LessonPartItems. Tests
 * check the course attributes and step parts and lessons in order with nextLessonPart and
 * nextLesson. They also step through a part's files and demo parts from a temporary lesson file,
 * and expect missing, empty or malformed files to be refused.
 */
package tq.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** (Run in install/, as surefire does.) lessons.xml and lesson.xml of the shipped course, and the part/lesson order they give. */
public class LessonsParserTest
{
  /**
   * An absolute file: URL ending in '/', so lesson locations append to it.
   */
  private static final String COURSE = "file:" + new File("ttut/basic").getAbsolutePath() + "/";

  private CourseItem loadCourse()
  {
    LessonsParser lpParser = new LessonsParser(COURSE + "lessons.xml");
    assertTrue(lpParser.parse());
    CourseItem ciCourse = lpParser.getCourse();
    for (Object oLesson : ciCourse.alLessons)
    {
      LessonItem liLesson = (LessonItem) oLesson;
      assertTrue(new LessonParser(COURSE + liLesson.sLocation + "/lesson.xml", liLesson).parse());
    }
    return ciCourse;
  }

  @Test
  public void shippedCourseIsRead()
  {
    CourseItem ciCourse = loadCourse();
    assertEquals("normal", ciCourse.sCourseType);
    assertTrue(ciCourse.bShowPartsList);
    assertEquals("qwerty", ciCourse.sKeyLayoutType);
    assertEquals("us.kbd", ciCourse.sKeyLayoutDefault);
    assertEquals("tq.settings.CourseSettings", ciCourse.sOptionClassName);
    assertEquals("showDialog", ciCourse.sOptionMethodName);
    assertArrayEquals(new String[] {"Primary", "Secondary", "Adult"}, ciCourse.slAudience);
    assertEquals(2, ciCourse.alLessons.size());
    LessonItem liSecond = (LessonItem) ciCourse.alLessons.get(1);
    assertEquals("2", liSecond.sShortName);
    assertEquals("lesson2", liSecond.sLocation);
    // Part ID 4 in the second lesson shows that IDs carry on across lessons rather than
    // restarting.
    LessonPartItem lpiReport = (LessonPartItem) liSecond.alLessonParts.get(1);
    assertEquals(4, lpiReport.iPartID);
    assertEquals("4", lpiReport.sShortName);
    assertTrue(lpiReport.bIsReport);
  }

  /** (The files of each part, in the same walk: TypeQuickParserTest.shippedCourseRunsInOrder.) */
  @Test
  public void partsFollowInCourseOrder()
  {
    CourseItem ciCourse = loadCourse();
    LessonItem liLesson = (LessonItem) ciCourse.alLessons.get(0);
    LessonPartItem lpiPart = (LessonPartItem) liLesson.alLessonParts.get(0);
    // No file is current until currentFile is first called.
    assertNull(lpiPart.sCurrentFile);
    int iExpected = 1;
    // When a lesson has no further part, the walk moves to the next lesson's first part and stops
    // when nextLesson gives null. IDs must count 1 to 4, leaving iExpected at 5.
    while (liLesson != null)
    {
      assertEquals(iExpected++, lpiPart.iPartID);
      LessonPartItem lpiNext = liLesson.nextLessonPart(lpiPart, false);
      if (lpiNext == null)
      {
        liLesson = ciCourse.nextLesson(liLesson, false);
        lpiNext = (liLesson == null) ? null : (LessonPartItem) liLesson.alLessonParts.get(0);
      }
      lpiPart = lpiNext;
    }
    assertEquals(5, iExpected);
  }

  @Test
  public void filesOfAPartAndDemoMode() throws Exception
  {
    File fLesson = File.createTempFile("lesson", ".xml");
    fLesson.deleteOnExit();
    Files.writeString(fLesson.toPath(), "<lesson><part id='1' demo='true'><file>a.tq</file>"
        + "<file>b.tq</file></part><part id='2'><file>c.tq</file></part>"
        + "<part id='3' demo='true'><file>d.tq</file></part></lesson>");
    LessonItem liLesson = new LessonItem();
    assertTrue(new LessonParser(fLesson.toURI().toString(), liLesson).parse());
    LessonPartItem lpiFirst = (LessonPartItem) liLesson.alLessonParts.get(0);
    assertEquals("a.tq", lpiFirst.currentFile(null, false, false));
    // nextFile advances and returns the new file. Past the last file it returns null but keeps
    // b.tq current.
    assertEquals("b.tq", lpiFirst.nextFile(null, false, false));
    assertEquals("b.tq", lpiFirst.currentFile(null, false, false));
    assertNull(lpiFirst.nextFile(null, false, false));
    assertEquals("b.tq", lpiFirst.currentFile(null, false, false));
    // reset clears the current file, so currentFile starts again at a.tq.
    lpiFirst.reset();
    assertNull(lpiFirst.sCurrentFile);
    assertEquals("a.tq", lpiFirst.currentFile(null, false, false));
    // Part 2 is not a demo, so the walk with true goes from part 1 to part 3, while false goes to
    // part 2.
    assertEquals(3, liLesson.nextLessonPart(lpiFirst, true).iPartID);
    assertEquals(2, liLesson.nextLessonPart(lpiFirst, false).iPartID);
  }

  @Test
  public void badFilesAreRefused() throws Exception
  {
    // A missing course file, a lesson with no parts, and a non-numeric part id each make parse
    // return false.
    assertFalse(new LessonsParser(COURSE + "missing.xml").parse());
    File fEmpty = File.createTempFile("lesson", ".xml");
    fEmpty.deleteOnExit();
    Files.writeString(fEmpty.toPath(), "<lesson></lesson>");
    LessonItem liLesson = new LessonItem();
    assertFalse(new LessonParser(fEmpty.toURI().toString(), liLesson).parse());
    Files.writeString(fEmpty.toPath(), "<lesson><part id='x'><file>a.tq</file></part></lesson>");
    assertFalse(new LessonParser(fEmpty.toURI().toString(), liLesson).parse());
    // The failed parse leaves the lesson with no parts.
    assertEquals(0, liLesson.alLessonParts.size());
  }
}
