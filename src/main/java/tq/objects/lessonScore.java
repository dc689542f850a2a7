package tq.objects;

/**
 * Scoring: adds points to the course score and, given an opponent speed, runs the race against
 * this run's speed so far (&lt;score points opponent&gt;).
 */
public class lessonScore extends BaseLessonObject
{
  /** The student's last speed in keys per minute. */
  public static int iLastKPM = 0;
  /** The opponent won the last race. */
  public static boolean bKewalaWon = false;

  private int iPoints;
  private int iOpponentKPM;

  lessonScore(int iPoints, int iOpponentKPM)
  {
    this.iPoints = iPoints;
    this.iOpponentKPM = iOpponentKPM;
  }

  void start(lessonList llOwner)
  {
    super.start(llOwner);
    // Points are added on every start, so running this object again adds them again.
    llOwner.iTotalScore += iPoints;
    // An opponent speed of zero or less means no race, and the last race result is kept.
    if (iOpponentKPM > 0)
      bKewalaWon = (llOwner.getRunKPM() < iOpponentKPM);
  }
}
