package tq.utils;

import java.util.ArrayList;

/** One lesson of a course (a &lt;lesson&gt; of lessons.xml) with its parts from lesson.xml. */
public class LessonItem
{
  /** Lesson number, a decimal string (1-based). */
  public String sShortName;

  /** Display name. */
  public String sLessonName;

  /** Lesson folder under the course folder. */
  public String sLocation;

  /** The parts (LessonPartItem) in order; filled by LessonParser. */
  public ArrayList alLessonParts = new ArrayList();

  /**
   * The part after lpiCurrent in this lesson, reset and ready to start, or null when none is
   * left. In demo mode only parts that support it count.
   */
  public LessonPartItem nextLessonPart(LessonPartItem lpiCurrent, boolean bDemoMode)
  {
    // Parts are matched by identity. A null or unknown lpiCurrent runs the index to the end, so
    // the result is then null, not the first part.
    int iIndex = 0;
    while (iIndex < alLessonParts.size() && alLessonParts.get(iIndex) != lpiCurrent)
    {
      iIndex++;
    }
    for (iIndex++; iIndex < alLessonParts.size(); iIndex++)
    {
      LessonPartItem lpiPart = (LessonPartItem) alLessonParts.get(iIndex);
      if (!bDemoMode || lpiPart.bSupportsDemoMode)
      {
        // Reset so the part begins again at its first file even if it ran before.
        lpiPart.reset();
        return lpiPart;
      }
    }
    return null;
  }
}
