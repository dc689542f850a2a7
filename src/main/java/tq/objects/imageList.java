package tq.objects;

import java.awt.Graphics;
import java.util.ArrayList;

/**
 * One image layer: a still image, or frames that change every iDelay time slices.
 */
public class imageList
{
  /** Scaled design size in pixels, set by layoutList.computeScaling. */
  public static int iDrawWidth = 0, iDrawHeight = 0;

  ArrayList<imageObject> alFrames = new ArrayList<imageObject>();
  private int iDelay;
  private int iFrame = 0, iTicks = 0;

  imageList(String[] saSources, int x, int y, int iDelay)
  {
    for (int i = 0; i < saSources.length; i++)
      alFrames.add(new imageObject(saSources[i], x, y));
    this.iDelay = iDelay;
  }

  /**
   * The first frame of the layer.
   * @return the frame, or null when the layer has none left.
   */
  public imageObject getFirstImage()
  {
    return alFrames.isEmpty() ? null : alFrames.get(0);
  }

  /**
   * Advance the animation by one slice.
   * @return true when the frame changed.
   */
  boolean nextTimeSlice()
  {
    // Ticks count only for layers with two or more frames and a positive delay; with delay 3 the
    // frame changes on every third slice.
    if (alFrames.size() < 2 || iDelay <= 0 || ++iTicks < iDelay)
      return false;
    iTicks = 0;
    iFrame = (iFrame + 1) % alFrames.size();
    return true;
  }

  /**
   * Draw the current frame.
   * @param g where to draw.
   */
  void draw(Graphics g)
  {
    // The modulo keeps the index valid after loadSizes has removed frames that failed to load.
    if (!alFrames.isEmpty())
      alFrames.get(iFrame % alFrames.size()).draw(g);
  }
}
