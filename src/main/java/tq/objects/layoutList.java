package tq.objects;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;

import tq.utils.ConfigFile;
import tq.utils.TQDebug;

/**
 * The image layers of a lesson, back to front; the first is the background. Images load only
 * when the panel asks (startObjectLoad) and are drawn scaled from the design size 640 x 480.
 */
public class layoutList
{
  private static boolean bVerbose = false;

  ArrayList<imageList> alLayers = new ArrayList<imageList>();
  private String sRoot;
  private boolean bChanged = false;

  /**
   * An empty layout.
   * @param sRoot lesson folder (URL string) that image names are relative to.
   */
  public layoutList(String sRoot)
  {
    this.sRoot = sRoot;
  }

  /**
   * Create every image and register it with the tracker.
   * @param mt the tracker.
   * @param iFirstID first tracker ID.
   * @return the number of images registered.
   */
  public int startObjectLoad(MediaTracker mt, int iFirstID)
  {
    int iID = iFirstID;

    for (imageList il : alLayers)
      for (imageObject io : il.alFrames)
      {
        try
        {
          io.imOriginal = Toolkit.getDefaultToolkit().createImage(lessonList.toURL(sRoot + io.sSource));
        }
        catch (java.net.MalformedURLException e)
        {
          TQDebug.TQLogger.warning("Bad image name " + io.sSource);
          // An empty image still takes a tracker ID, so IDs stay consecutive; loadSizes later
          // drops it because its size never becomes known.
          io.imOriginal = Toolkit.getDefaultToolkit().createImage(new byte[0]);
        }
        if (bVerbose)
          TQDebug.TQLogger.info("Loading image " + io.sSource);
        mt.addImage(io.imOriginal, iID++);
      }
    // IDs from iFirstID to iFirstID plus this count minus one are now in use.
    return iID - iFirstID;
  }

  /**
   * Record the loaded images' sizes; images that failed to load are dropped.
   * @return true.
   */
  public boolean loadSizes()
  {
    for (imageList il : alLayers)
      for (int i = il.alFrames.size() - 1; i >= 0; i--)
      {
        imageObject io = il.alFrames.get(i);
        // getWidth and getHeight give -1 while the size is unknown, so this must run after the
        // tracker has waited; such frames are dropped.
        io.iWidth = io.imOriginal.getWidth(null);
        io.iHeight = io.imOriginal.getHeight(null);
        if (io.iWidth <= 0 || io.iHeight <= 0)
        {
          TQDebug.TQLogger.warning("Image not loaded: " + io.sSource);
          il.alFrames.remove(i);
        }
      }
    return true;
  }

  /**
   * The scale that fits the design area into the screen; sets imageList.iDrawWidth/iDrawHeight.
   * @param rScreen the panel's bounds.
   * @return the scale factor, above 0.
   */
  public float computeScaling(Rectangle rScreen)
  {
    // The smaller ratio fits both sides and keeps the 4:3 shape: 1280 x 720 gives min(2.0, 1.5) =
    // 1.5 and a 960 x 720 area.
    float f = Math.min(rScreen.width / 640f, rScreen.height / 480f);

    // A zero-size or tiny panel still gets a positive scale, so the scaled sizes below stay
    // usable.
    if (f <= 0.01f)
      f = 0.01f;
    imageList.iDrawWidth = Math.round(640 * f);
    imageList.iDrawHeight = Math.round(480 * f);
    return f;
  }

  /**
   * Make scaled copies of the images and register them with the tracker.
   * @param f the scale factor.
   * @param mt the tracker.
   * @param iFirstID first tracker ID.
   * @return the number of images registered.
   */
  public int imageScale(float f, MediaTracker mt, int iFirstID)
  {
    int iID = iFirstID;

    for (imageList il : alLayers)
      for (imageObject io : il.alFrames)
      {
        // At least 1 pixel each way, since getScaledInstance rejects a zero width or height.
        io.imScaled = io.imOriginal.getScaledInstance(Math.max(1, Math.round(io.iWidth * f)),
                                                      Math.max(1, Math.round(io.iHeight * f)), Image.SCALE_SMOOTH);
        mt.addImage(io.imScaled, iID++);
      }
    return iID - iFirstID;
  }

  /**
   * The background layer.
   * @return the first layer that still has an image, or null.
   */
  public imageList getFirstVisibleImage()
  {
    for (imageList il : alLayers)
      if (null != il.getFirstImage())
        return il;
    return null;
  }

  /**
   * Draw all layers at their current frames.
   * @param g where to draw.
   * @param bAll unused: every layer is drawn.
   */
  public synchronized void drawImage(Graphics g, boolean bAll)
  {
    for (imageList il : alLayers)
      il.draw(g);
    // The frames just drawn are current; updateImages redraws all layers again only after the next
    // frame change.
    bChanged = false;
  }

  /**
   * Partial redraw: all layers when a frame changed, and the background behind the text window
   * and the progress bar when asked.
   * @param g where to draw.
   * @param ilBackground the background layer, or null.
   * @param ioBackground its first image, or null.
   * @param bStatus restore the progress bar area.
   * @param bTrailMap unused: no trail map in this engine.
   * @param rText the text window to restore, or null.
   * @return true if anything was drawn.
   */
  public synchronized boolean updateImages(Graphics g, imageList ilBackground, imageObject ioBackground,
                                           boolean bStatus, boolean bTrailMap, Rectangle rText)
  {
    boolean bDrawn = false;

    if (bChanged)
    {
      drawImage(g, true);
      bDrawn = true;
    }
    if (null != rText)
      restore(g, ioBackground, rText);
    if (bStatus && null != lessonList.rProgress)
      restore(g, ioBackground, lessonList.rProgress);
    // Restoring a region always draws something, even when no frame changed.
    return bDrawn || null != rText || bStatus;
  }

  private void restore(Graphics g, imageObject ioBackground, Rectangle r)
  {
    // Without a background image, or before it has a scaled copy, the region is filled black.
    if (null == ioBackground || !ioBackground.drawClipped(g, r))
    {
      g.setColor(Color.black);
      g.fillRect(r.x, r.y, r.width, r.height);
    }
  }

  /**
   * Advance the animated layers.
   * @return true when a frame changed.
   */
  synchronized boolean nextTimeSlice()
  {
    for (imageList il : alLayers)
      bChanged |= il.nextTimeSlice();
    return bChanged;
  }

  /** Release the images. */
  void dispose()
  {
    for (imageList il : alLayers)
      for (imageObject io : il.alFrames)
      {
        if (null != io.imOriginal)
          io.imOriginal.flush();
        if (null != io.imScaled)
          io.imScaled.flush();
      }
  }

  /**
   * Read the debug settings: layout.verbose=true logs image loading.
   * @param cf the configuration file.
   * @param bLogAll log everything.
   */
  public static void loadDebugPreferences(ConfigFile cf, boolean bLogAll)
  {
    bVerbose = bLogAll || "true".equalsIgnoreCase(cf.getString("layout.verbose"));
  }
}
