/*
 * Checks TypeQuickParser, which reads a lesson XML file against a root URI into a lessonList of
 * items and a layoutList of images. One test maps each element kind to its item class and checks
 * the character counts. Another feeds malformed files and expects false. The third walks the
 * shipped course through LessonsParser and LessonParser, parsing every file of every part in
 * course order.
 */
package tq.parser;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tq.objects.lessonList;
import tq.utils.CourseItem;
import tq.utils.LessonItem;
import tq.utils.LessonParser;
import tq.utils.LessonPartItem;
import tq.utils.LessonsParser;

public class TypeQuickParserTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Only writes the file and builds the parser. Each test calls parse itself, so failing parses
   * can be asserted.
   */
  private TypeQuickParser parse(String sXml) throws Exception
  {
    File f = tmp.newFile();
    Files.write(f.toPath(), sXml.getBytes("UTF-8"));
    return new TypeQuickParser(tmp.getRoot().toURI().toString(), f.toURI().toString());
  }

  @Test
  public void eachObjectKindBecomesItsItem() throws Exception
  {
    // Reset so the character counts below do not depend on another test's gap setting.
    tq.objects.lessonTextTest.iSpacesToUse = 0;
    TypeQuickParser p = parse("<lesson timeslice='40' target='25' ime='ja' scoring='true'>"
      + "<image src='bg.png' x='0' y='0'/><caption x='1' y='2'>%S</caption><text>ab@cd\n ef </text>"
      + "<text long='true'>ghij</text><mix source='fj' size='2' count='3' lines='1'/>"
      + "<scroll fast='f' slow='s' accurate='a' inaccurate='i'/><audio src='x.wav' wait='true'/>"
      + "<autorun speed='4'/><score points='10' opponent='100'/><wait seconds='2'/></lesson>");

    assertTrue(p.parse());
    ArrayList al = p.getLesson().alLessonItems;
    // The image becomes a layer rather than an item, and the mix becomes a third lessonTextTest.
    // That turns 10 elements into 9 items, starting with the caption.
    String[] saKinds = { "imageTextLine", "lessonTextTest", "lessonTextTest", "lessonTextTest", "scrollObject",
                         "audioObject", "lessonAutoRun", "lessonScore", "lessonWait" };
    assertEquals(saKinds.length, al.size());
    for (int i = 0; i < saKinds.length; i++)
      assertEquals(saKinds[i], al.get(i).getClass().getSimpleName());
    assertNotNull(p.getLayers().getFirstVisibleImage());
    assertSame(p.getLesson(), p.getLesson());
    // The timeslice and target attributes come back through getTimeSlice and iTargetText.
    assertEquals(40, p.getTimeSlice());
    assertEquals(25, p.getLesson().iTargetText);
    // "ab" + gap + "cd" and "ef", plus 3 mixed words of 2 keys and 2 spaces, plus 4 long-only
    int iGap = (tq.objects.BaseLessonTextObject.bOneSpace ? 1 : 2);
    assertEquals(6 + iGap + 8, p.getShortCharacterCount());
    assertEquals(6 + iGap + 8 + 4, p.getLongCharacterCount());
    // The ime attribute sets lessonList.localeIME and scoring sets bUsesScoring. Both are static,
    // so a plain lesson parsed next must clear them.
    assertEquals("ja", lessonList.localeIME.getLanguage());
    assertTrue(lessonList.bUsesScoring);

    assertTrue(parse("<lesson><text>a</text></lesson>").parse());
    assertNull("statics reset by the next parse", lessonList.localeIME);
    assertFalse(lessonList.bUsesScoring);
  }

  @Test
  public void badFilesGiveFalse() throws Exception
  {
    // Each case makes parse return false rather than throw: a missing file, non-XML, an unknown
    // element, a zero timeslice, a lesson with no items, and a mix with an empty source.
    assertFalse(new TypeQuickParser("", new File(tmp.getRoot(), "none.tq").getPath()).parse());
    assertFalse(parse("not xml").parse());
    assertFalse(parse("<lesson><dance/></lesson>").parse());
    assertFalse(parse("<lesson timeslice='0'><text>a</text></lesson>").parse());
    assertFalse(parse("<lesson></lesson>").parse());
    assertFalse(parse("<lesson><mix source=''/></lesson>").parse());
  }

  /** The shipped course, walked file by file and part by part as the client does. */
  @Test
  public void shippedCourseRunsInOrder() throws Exception
  {
    // The URI of an existing directory ends in '/', so lesson locations append to it directly.
    String sCourse = new File("ttut/basic").toURI().toString();
    LessonsParser lsp = new LessonsParser(sCourse + "lessons.xml");
    assertTrue(lsp.parse());
    CourseItem ci = lsp.getCourse();
    ArrayList<String> alRun = new ArrayList<String>();

    // Every lesson.xml is parsed first so that each LessonItem has the parts the walk below needs.
    for (Object o : ci.alLessons)
      assertTrue(new LessonParser(sCourse + ((LessonItem) o).sLocation + "/lesson.xml", (LessonItem) o).parse());
    // Steps lesson by lesson, part by part after reset, and file by file with currentFile then
    // nextFile, each step ending on null. The flags are the same ones the client passes.
    for (LessonItem li = (LessonItem) ci.alLessons.get(0); null != li; li = ci.nextLesson(li, true))
    {
      String sRoot = sCourse + li.sLocation + "/";
      for (LessonPartItem lpi = (LessonPartItem) li.alLessonParts.get(0); null != lpi; lpi = li.nextLessonPart(lpi, true))
      {
        lpi.reset();
        for (String s = lpi.currentFile(null, true, true); null != s; s = lpi.nextFile(null, true, true))
        {
          TypeQuickParser p = new TypeQuickParser(sRoot, sRoot + s);
          assertTrue(s, p.parse());
          // A long character count of 0 marks a file with nothing to type, tagged ' report' in the
          // run list.
          alRun.add(li.sLocation + "/" + s + (0 == p.getLongCharacterCount() ? " report" : ""));
        }
      }
    }
    // lesson 2's last part is its report part2.tq alone
    assertEquals("[lesson1/part1.tq, lesson1/part2.tq, lesson2/part1.tq, lesson2/part2.tq report]", alRun.toString());
  }
}
