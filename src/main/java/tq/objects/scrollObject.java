package tq.objects;

import java.awt.Graphics;

/**
 * A results scroll: a message picked from the last results that unrolls one character a slice.
 * The message is the fast or slow text (speed against the target), then the accurate or
 * inaccurate text, then the lost text if the opponent won the last race; %-codes as for captions.
 */
public class scrollObject extends BaseLessonObject
{
  /** The student's target speed. */
  public static int iTargetSpeed = 30;
  /** The last speed, in the same units. */
  public static int iSpeed = 0;
  /** The last accuracy was good enough. */
  public static boolean bAccuracy = false;
  /** The opponent won the last race. */
  public static boolean bKingLost = false;

  /** fast, slow, accurate, inaccurate, lost. */
  private String[] saTexts;
  private int x, y;
  private String sMessage = "";
  private int iShown = 0;

  scrollObject(String[] saTexts, int x, int y)
  {
    this.saTexts = saTexts;
    this.x = x;
    this.y = y;
  }

  /**
   * The message for the current results.
   * @return the chosen texts joined, codes expanded.
   */
  String compose()
  {
    // saTexts needs at least four entries, or five when the opponent won; the trim drops a space
    // left by an empty first or last text.
    String s = ((iSpeed >= iTargetSpeed) ? saTexts[0] : saTexts[1]) + " " + (bAccuracy ? saTexts[2] : saTexts[3]);
    if (bKingLost)
      s += " " + saTexts[4];
    return imageTextLine.expand(s.trim());
  }

  void start(lessonList llOwner)
  {
    bStarted = true;
    sMessage = compose();
    iShown = 0;
    // An empty message is done at once, so it never holds up the lesson.
    bDone = (0 == sMessage.length());
  }

  boolean nextTimeSlice(lessonList llOwner)
  {
    boolean bMore = (iShown < sMessage.length());

    if (bMore)
      iShown++;
    // Returns true only on slices that revealed a character; done as soon as the last one shows.
    bDone = (iShown >= sMessage.length());
    return bMore;
  }

  void stop()
  {
    // Stopping shows the whole message at once.
    iShown = sMessage.length();
    bDone = true;
  }

  void drawText(Graphics g, lessonList llOwner)
  {
    if (bStarted)
      llOwner.drawCaption(g, sMessage.substring(0, iShown), x, y);
  }
}
