package tq.objects;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import tq.utils.BaseObject;

/**
 * One image file of a layer: the loaded image, its size and its scaled copy.
 */
public class imageObject
{
  String sSource;
  Image imOriginal = null;
  Image imScaled = null;
  int iWidth = -1, iHeight = -1;
  /** Design position, that of its layer. */
  int x, y;

  imageObject(String sSource, int x, int y)
  {
    this.sSource = sSource;
    this.x = x;
    this.y = y;
  }

  /**
   * Draw the scaled image at its screen position.
   * @param g where to draw.
   */
  void draw(Graphics g)
  {
    // Design coordinates are scaled, then shifted by the indent of the lesson area.
    if (null != imScaled)
      g.drawImage(imScaled, BaseObject.iXIndent + Math.round(x * lessonList.fScale),
                  BaseObject.iYIndent + Math.round(y * lessonList.fScale), null);
  }

  /**
   * Draw the part of the image that lies inside a screen rectangle, filling the rest black.
   * @param g where to draw.
   * @param r the screen rectangle.
   * @return false if there is no scaled image to draw.
   */
  boolean drawClipped(Graphics g, Rectangle r)
  {
    if (null == imScaled)
      return false;
    // A copy of g takes the clip and colour, so the caller's Graphics is unchanged; it is disposed
    // even if drawing throws.
    Graphics gClip = g.create();
    try
    {
      gClip.clipRect(r.x, r.y, r.width, r.height);
      gClip.setColor(java.awt.Color.black);
      // Black first, so transparent parts of the image don't show what was drawn there before.
      gClip.fillRect(r.x, r.y, r.width, r.height);
      draw(gClip);
    }
    finally
    {
      gClip.dispose();
    }
    return true;
  }
}
