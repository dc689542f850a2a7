package tq.objects;

/**
 * Automatic typing: the settings the lesson panel types by, from tq.properties, and the item
 * (&lt;autorun speed accuracy speedtest&gt;) that switches them for the rest of a part; speed 0
 * goes back to the configured settings.
 */
public class lessonAutoRun extends BaseLessonObject
{
  /** The computer types the text itself. */
  public static boolean bAutoRun = false;
  /** Time slices per typed key; not 0 while bAutoRun is set. */
  public static int iAutoRunSpeed = 0;
  /** Percentage of keys typed right. */
  public static int iAutoRunAccuracy = 100;
  /** Speed test: the expected key is not shown after an error. */
  public static boolean bSpeedTest = false;
  /** autorun.speed from tq.properties. */
  public static int iPropertiesSpeed = 0;
  /** Autorun configured on. */
  public static boolean bPropertiesAutoRun = false;
  /** autorun.accuracy from tq.properties. */
  public static int iPropertiesAccuracy = 100;

  private int iSpeed;
  private int iAccuracy;
  private boolean bSpeedTestItem;

  lessonAutoRun(int iSpeed, int iAccuracy, boolean bSpeedTestItem)
  {
    this.iSpeed = iSpeed;
    this.iAccuracy = iAccuracy;
    this.bSpeedTestItem = bSpeedTestItem;
  }

  /**
   * Parse a speed.
   * @param s the text.
   * @return slices per key, 0 (off) for invalid or negative text.
   */
  public static int convertSpeed(String s)
  {
    try
    {
      // Negative values count as 0, which is off.
      return Math.max(0, Integer.parseInt(s.trim()));
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  /**
   * Parse an accuracy percentage.
   * @param s the text.
   * @return 0 to 100; 100 for invalid text.
   */
  public static int convertAccuracy(String s)
  {
    try
    {
      return Math.min(100, Math.max(0, Integer.parseInt(s.trim())));
    }
    catch (NumberFormatException e)
    {
      return 100;
    }
  }

  /** Back to the configured settings; called before every parse. */
  public static void loadDefaultValues()
  {
    // Also run by stopLesson, so an item's settings never outlast the run.
    bAutoRun = bPropertiesAutoRun;
    iAutoRunSpeed = iPropertiesSpeed;
    iAutoRunAccuracy = iPropertiesAccuracy;
    bSpeedTest = false;
  }

  void start(lessonList llOwner)
  {
    // Marks the item done, so the next item starts in the same pass.
    super.start(llOwner);
    if (iSpeed > 0)
    {
      iAutoRunSpeed = iSpeed;
      // Clamped here because the lesson file's value is read as a plain integer.
      iAutoRunAccuracy = Math.min(100, Math.max(0, iAccuracy));
      bAutoRun = true;
    }
    else
      loadDefaultValues();
    // Set after loadDefaultValues, which clears it, so a speed-0 item can still turn the speed
    // test on.
    if (bSpeedTestItem)
      bSpeedTest = true;
  }
}
