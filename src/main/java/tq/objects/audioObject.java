package tq.objects;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import tq.utils.TQDebug;

/**
 * Plays a sound file named relative to the lesson folder. With wait set the item lasts until the
 * sound ends; otherwise the lesson goes on while it plays. Without sound (preference off, no audio
 * device, bad file) the item simply ends.
 */
public class audioObject extends BaseLessonObject
{
  /** The student allows sounds. */
  public static boolean bAllowSounds = true;

  private String sSource;
  private boolean bWait;
  private Clip clPlaying = null;
  private volatile boolean bEnded = false;

  audioObject(String sSource, boolean bWait)
  {
    this.sSource = sSource;
    this.bWait = bWait;
  }

  void start(lessonList llOwner)
  {
    bStarted = true;
    // Done by default, so any failure below lets the lesson go on without waiting.
    bDone = true;
    if (!bAllowSounds)
      return;
    try
    {
      AudioInputStream ais = AudioSystem.getAudioInputStream(lessonList.toURL(llOwner.sResourcesRoot + sSource));
      Clip cl = AudioSystem.getClip();
      // Cleared before the listener is added; any STOP event, including the one caused by stop(),
      // sets it.
      bEnded = false;
      cl.addLineListener(new LineListener()
      {
        public void update(LineEvent le)
        {
          if (LineEvent.Type.STOP == le.getType())
            bEnded = true;
        }
      });
      cl.open(ais);
      cl.start();
      clPlaying = cl;
      // Only a waiting sound keeps the item unfinished; nextTimeSlice ends it once the clip stops.
      bDone = !bWait;
    }
    catch (Exception e)
    {
      TQDebug.TQLogger.warning("No sound " + sSource + ": " + e);
    }
  }

  boolean nextTimeSlice(lessonList llOwner)
  {
    if (bEnded)
      stop();
    return false;
  }

  /** Stop and release the sound. */
  synchronized void stop()
  {
    // Closing frees the audio line; setting clPlaying to null makes a second call do nothing but
    // mark the item done.
    if (null != clPlaying)
    {
      clPlaying.stop();
      clPlaying.close();
      clPlaying = null;
    }
    bDone = true;
  }
}
