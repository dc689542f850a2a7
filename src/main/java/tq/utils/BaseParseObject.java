package tq.utils;

/**
 * Base of the parsed lesson objects. Target audiences (lessons.xml audience list, the
 * TargetAudience preference, lesson content) are the names primary, secondary and adult.
 */
public class BaseParseObject
{
  /** Code of the audience "primary". */
  public static final int AUDIENCE_PRIMARY = 0;

  /** Code of the audience "secondary". */
  public static final int AUDIENCE_SECONDARY = 1;

  /** Code of the audience "adult", also used for unknown names. */
  public static final int AUDIENCE_ADULT = 2;

  /** The code of a lower-cased audience name; unknown names give AUDIENCE_ADULT (2). */
  public static int convertAudience(String sAudienceLower)
  {
    // A null name also falls through to AUDIENCE_ADULT. Names must already be lower-cased, because
    // "Primary" gives 2.
    if ("primary".equals(sAudienceLower))
    {
      return AUDIENCE_PRIMARY;
    }
    if ("secondary".equals(sAudienceLower))
    {
      return AUDIENCE_SECONDARY;
    }
    return AUDIENCE_ADULT;
  }
}
