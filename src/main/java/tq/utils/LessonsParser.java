package tq.utils;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a course's lessons.xml into a CourseItem. Format (all values are attributes; booleans
 * are "true"/"false", default false):
 * <pre>
 * &lt;course type="normal" showParts="true" revision="false"
 *         keyLayoutType="qwerty" keyLayoutDefault="us.kbd"
 *         optionClass="tq.settings.CourseSettings" optionMethod="showDialog" optionTitle="Course Settings"
 *         audience="Primary,Secondary,Adult"&gt;
 *   &lt;lesson id="1" name="Lesson 1" folder="lesson1"/&gt;   (id: lesson number, in course order)
 * &lt;/course&gt;
 * </pre>
 * type "html" makes an html course; a missing type is "normal". The parts of each lesson are
 * in &lt;folder&gt;/lesson.xml (LessonParser).
 */
public class LessonsParser
{
  private String sFileName;
  private CourseItem ciCourse;

  /** @param sFileName URL string of lessons.xml */
  public LessonsParser(String sFileName)
  {
    this.sFileName = sFileName;
  }

  /** Reads the file; false when it is missing or invalid. */
  public boolean parse()
  {
    Element eCourse = readRoot(sFileName, "course");
    if (eCourse == null)
    {
      return false;
    }
    CourseItem ciRead = new CourseItem();
    // Without the attribute, the type keeps CourseItem's own default. A present but blank
    // attribute gives "".
    if (eCourse.hasAttribute("type"))
    {
      ciRead.sCourseType = eCourse.getAttribute("type").trim();
    }
    ciRead.bShowPartsList = flag(eCourse, "showParts");
    ciRead.bRevision = flag(eCourse, "revision");
    ciRead.sKeyLayoutType = text(eCourse, "keyLayoutType");
    ciRead.sKeyLayoutDefault = text(eCourse, "keyLayoutDefault");
    ciRead.sOptionClassName = text(eCourse, "optionClass");
    ciRead.sOptionMethodName = text(eCourse, "optionMethod");
    ciRead.sOptionTitle = text(eCourse, "optionTitle");
    String sAudience = eCourse.getAttribute("audience").trim();
    // Splits on commas with any spaces around them: "Primary, Secondary ,Adult" gives three names.
    // Trailing empty names are dropped.
    ciRead.slAudience = (sAudience.length() == 0) ? new String[0] : sAudience.split("\\s*,\\s*");
    // Lessons are taken in document order from any depth below course.
    NodeList nlLessons = eCourse.getElementsByTagName("lesson");
    for (int i = 0; i < nlLessons.getLength(); i++)
    {
      Element eLesson = (Element) nlLessons.item(i);
      LessonItem liLesson = new LessonItem();
      liLesson.sShortName = text(eLesson, "id");
      liLesson.sLessonName = text(eLesson, "name");
      liLesson.sLocation = text(eLesson, "folder");
      // Only id and folder are required; the name may stay null.
      if (liLesson.sShortName == null || liLesson.sLocation == null)
      {
        TQDebug.TQLogger.severe("Lesson without id or folder in " + sFileName);
        return false;
      }
      ciRead.alLessons.add(liLesson);
    }
    // Stored only on success, so getCourse returns null until a parse succeeds.
    ciCourse = ciRead;
    return true;
  }

  /** The course read by parse(). */
  public CourseItem getCourse()
  {
    return ciCourse;
  }

  /** The root element of the XML file at the URL string, if named sRoot; otherwise null. */
  static Element readRoot(String sFileName, String sRoot)
  {
    // try-with-resources closes the stream on both success and failure.
    try (InputStream isFile = new URL(sFileName).openStream())
    {
      // The factory is not namespace-aware by default, so the tag name is compared with any prefix
      // included.
      Element eRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(isFile)
          .getDocumentElement();
      if (eRoot.getTagName().equals(sRoot))
      {
        return eRoot;
      }
      TQDebug.TQLogger.severe("Root element of " + sFileName + " is not " + sRoot);
    }
    catch (Exception e)
    {
      TQDebug.TQLogger.severe("Cannot read " + sFileName + ": " + e);
    }
    return null;
  }

  /** The trimmed attribute, or null when absent or empty. */
  static String text(Element eElement, String sName)
  {
    // DOM getAttribute returns "" for a missing attribute, so absent and blank give the same
    // result.
    String sValue = eElement.getAttribute(sName).trim();
    return (sValue.length() == 0) ? null : sValue;
  }

  /** True when the attribute is "true", ignoring case. */
  static boolean flag(Element eElement, String sName)
  {
    // Anything other than "true", including a missing attribute, reads as false.
    return "true".equalsIgnoreCase(eElement.getAttribute(sName).trim());
  }
}
