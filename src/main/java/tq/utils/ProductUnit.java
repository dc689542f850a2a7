package tq.utils;

import java.util.ArrayList;

/** A product from the server's catalogue, with its courses. */
public class ProductUnit
{
  /** Product code, prefix of the course table names. */
  public String sShortName;

  /** Display name. */
  public String sDisplayName;

  /** Product folder relative to the code base. */
  public String sLocation;

  /** The product's courses (CourseUnit). */
  public ArrayList alCourses = new ArrayList();

  /** The course with this short name (ignoring case), or null. */
  public CourseUnit findCourse(String sShort)
  {
    // A null short name finds nothing.
    for (int i = 0; sShort != null && i < alCourses.size(); i++)
    {
      CourseUnit cuCourse = (CourseUnit) alCourses.get(i);
      if (sShort.equalsIgnoreCase(cuCourse.sShortName))
      {
        return cuCourse;
      }
    }
    return null;
  }

  /** Display names (String) of the courses whose iOrder equals iOrder. */
  public ArrayList findNextCourses(int iOrder)
  {
    // Never null; it is empty when no course has that order. Entries may be null where the display
    // name column was empty.
    ArrayList<String> alNames = new ArrayList<String>();
    for (int i = 0; i < alCourses.size(); i++)
    {
      CourseUnit cuCourse = (CourseUnit) alCourses.get(i);
      if (cuCourse.iOrder == iOrder)
      {
        alNames.add(cuCourse.sDisplayName);
      }
    }
    return alNames;
  }
}
