package tq.utils;

import java.util.ArrayList;

/** A course's content as lessons.xml describes it. */
public class CourseItem
{
  /** The lessons (LessonItem) in course order. */
  public ArrayList alLessons = new ArrayList();

  /** "html" for a course of web pages, anything else for a typing course; never null. */
  public String sCourseType = "normal";

  /** true: part selector and part names in titles; false: lesson-only selector. */
  public boolean bShowPartsList;

  /** Revision course (praise relative to the course targets). */
  public boolean bRevision;

  /** Folder under keyboards\layouts\ of the course keyboards. */
  public String sKeyLayoutType;

  /** Keyboard file used when there is no InputDevice preference. */
  public String sKeyLayoutDefault;

  /** Settings dialog: class, static method and title. */
  public String sOptionClassName;
  public String sOptionMethodName;
  public String sOptionTitle;

  /** Target-audience names offered by the settings dialog. */
  public String[] slAudience = new String[0];

  /**
   * The lesson after liCurrent that has parts, or null at the end. In demo mode lessons whose
   * first part does not support it are skipped.
   */
  public LessonItem nextLesson(LessonItem liCurrent, boolean bDemoMode)
  {
    // indexOf gives -1 for an unknown or null liCurrent. The increment makes it 0, and the loop
    // test iIndex > 0 then returns null rather than the first lesson.
    int iIndex = alLessons.indexOf(liCurrent);
    for (iIndex++; iIndex > 0 && iIndex < alLessons.size(); iIndex++)
    {
      LessonItem liLesson = (LessonItem) alLessons.get(iIndex);
      // Lessons without parts are always skipped. In demo mode only the first part's flag is
      // checked.
      if (liLesson.alLessonParts.size() > 0
          && (!bDemoMode || ((LessonPartItem) liLesson.alLessonParts.get(0)).bSupportsDemoMode))
      {
        return liLesson;
      }
    }
    return null;
  }
}
