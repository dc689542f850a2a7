package tq.utils;

/** A course of a product, from the server's catalogue. */
public class CourseUnit
{
  /** Course code, second part of the course table names. */
  public String sShortName;

  /** Display name; may be empty. */
  public String sDisplayName;

  /** Course folder under the product folder (one level). */
  public String sLocation;

  /** Optional sub-folder inside each lesson folder; null when absent. */
  public String sUnitLocation;

  /** 0 normal, 1 standalone, 2 standalone and hidden from the course selector. */
  public int iType;

  /** Position in the course sequence. */
  public int iOrder;

  /** Preselected course. */
  public boolean bDefaultFlag;

  /** Last course of the sequence. */
  public boolean bLastCourse;

  /** The course keeps per-key results. */
  public boolean bKeyResults;
}
