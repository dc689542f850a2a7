package tq.objects;

/**
 * Waits a number of milliseconds, or without one until Continue or Escape.
 */
class lessonWait extends BaseLessonObject
{
  private long lWait;
  private long lWaited = 0;

  lessonWait(long lWait)
  {
    this.lWait = lWait;
  }

  void start(lessonList llOwner)
  {
    bStarted = true;
    bDone = false;
    lWaited = 0;
  }

  boolean nextTimeSlice(lessonList llOwner)
  {
    lWaited += llOwner.getTimeSlice();
    // A wait of zero or less never ends by time; only Continue or Escape end it.
    if (lWait > 0 && lWaited >= lWait)
      bDone = true;
    return false;
  }

  /** Escape always ends a wait. */
  boolean canSkip()
  {
    return true;
  }
}
