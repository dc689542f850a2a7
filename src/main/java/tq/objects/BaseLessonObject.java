package tq.objects;

import java.awt.Graphics;

/**
 * One item of a lesson's timeline. The lesson list starts the items in file order; an item that
 * is done lets the next one start. Items that show something stay shown for the rest of the part.
 */
public abstract class BaseLessonObject
{
  /** True when this part has been run more than once before; Escape may then skip features. */
  public static boolean bShortCuttingLessons = false;

  /** Only run in long lessons. */
  boolean bLongOnly = false;
  /** Audience code the item is meant for, or -1 for every audience. */
  int iAudience = -1;
  /** Started since the last reset. */
  boolean bStarted = false;
  /** Finished since it was started. */
  boolean bDone = false;

  /**
   * Whether the item runs under the student's audience.
   * @param bLong a long lesson.
   * @return false for long-only items in short lessons and for other audiences.
   */
  boolean applies(boolean bLong)
  {
    // Both tests must pass: a long-only item is dropped from short lessons, and an item with an
    // audience code runs only for that audience.
    return (!bLongOnly || bLong) &&
           (iAudience < 0 || iAudience == lessonList.iTargetAudience);
  }

  /** Back to the state before the lesson started. */
  void reset()
  {
    bStarted = false;
    bDone = false;
  }

  /**
   * Begin the item.
   * @param llOwner the list running the item.
   */
  void start(lessonList llOwner)
  {
    bStarted = true;
    // Items with nothing to wait for finish at once, so the lesson list moves on to the next item
    // in the same pass.
    bDone = true;
  }

  /**
   * One clock tick while this item is the current one.
   * @param llOwner the list running the item.
   * @return true when what the item shows has changed.
   */
  boolean nextTimeSlice(lessonList llOwner)
  {
    return false;
  }

  /**
   * Whether Escape may end this item early.
   * @return true if it can be skipped now.
   */
  boolean canSkip()
  {
    // Skipping is offered only on repeated runs of a part; subclasses that must be completed
    // override this.
    return bShortCuttingLessons;
  }

  /** End the item early, or at the end of the lesson. */
  void stop()
  {
    bDone = true;
  }

  /**
   * Draw the item's text, if it has any and has been started.
   * @param g where to draw.
   * @param llOwner the list holding the fonts and scale.
   */
  void drawText(Graphics g, lessonList llOwner)
  {
  }
}
