package tq.utils;

/** Runs {@link #construct()} on a new background thread. */
public abstract class SwingWorker
{
  /** The work done on the background thread. */
  public abstract Object construct();

  /** Starts the background thread and returns at once. */
  public void start()
  {
    // Each start makes a new thread, so two calls run construct twice at the same time.
    Thread tWorker = new Thread(new Runnable()
    {
      public void run()
      {
        // The return value is discarded. An exception ends only this thread and goes to its
        // uncaught-exception handler.
        construct();
      }
    }, "SwingWorker");
    tWorker.start();
  }
}
