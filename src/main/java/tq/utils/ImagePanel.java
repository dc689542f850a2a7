package tq.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Paints one image from the code base over the background colour, scaled to the panel:
 * stretched, or with its proportions kept and centred.
 */
@SuppressWarnings("serial")
public class ImagePanel extends JPanel
{
  /** Colour where no image is drawn (-c argument, BackColour parameter). */
  public static Color cBackground = Color.black;

  /** Short product name: images named "&lt;product lower-case&gt;&lt;file&gt;" take precedence. */
  public String sProgramName;

  private String sCodeBase;
  private boolean bKeepAspect = true;
  /**
   * Volatile so that an image set from another thread is seen by paintComponent.
   */
  private volatile Image imCurrent;

  /**
   * @param owner the component the panel works for (may be null).
   * @param sCodeBase URL string of the code base, ending in a separator.
   */
  public ImagePanel(Component owner, String sCodeBase)
  {
    this.sCodeBase = sCodeBase;
    // Opaque is correct because paintComponent fills the whole area.
    setOpaque(true);
  }

  /** @param bKeep true keeps the image's proportions, false stretches it over the panel. */
  public void setAspectRatio(boolean bKeep)
  {
    bKeepAspect = bKeep;
    repaint();
  }

  /** Loads and shows sCodeBase + sFolder + "\" + sFileName; false (and no image) if missing. */
  public boolean loadImage(String sFolder, String sFileName)
  {
    setImage(readImage(sFolder, sFileName));
    return null != imCurrent;
  }

  /** Shows imNew (null for none); safe from any thread. */
  protected void setImage(Image imNew)
  {
    imCurrent = imNew;
    repaint();
  }

  /**
   * Reads an image from the code base, first the product's own variant of the name; null when
   * neither can be read.
   */
  protected Image readImage(String sFolder, String sFileName)
  {
    Image imRead = null;
    if (null != sProgramName)
      imRead = readFile(sFolder, sProgramName.toLowerCase() + sFileName);
    if (null == imRead)
      imRead = readFile(sFolder, sFileName);
    if (null == imRead)
      TQDebug.TQLogger.warning("Image not found: " + sFolder + "/" + sFileName);
    return imRead;
  }

  private Image readFile(String sFolder, String sFileName)
  {
    try
    {
      // A malformed URL is also an IOException and gives null. ImageIO.read itself returns null
      // for an unrecognised format.
      return ImageIO.read(new URL(UnixNames.localString(sCodeBase + sFolder + "\\" + sFileName)));
    }
    catch (IOException e)
    {
      return null;
    }
  }

  protected void paintComponent(Graphics g)
  {
    int iWidth = getWidth(), iHeight = getHeight();
    // cBackground is static, so changing it affects every panel.
    g.setColor(cBackground);
    g.fillRect(0, 0, iWidth, iHeight);
    // The field is read once, so a concurrent setImage cannot change the image mid-paint.
    Image imShow = imCurrent;
    if (null == imShow)
      return;
    int iImageWidth = imShow.getWidth(null), iImageHeight = imShow.getHeight(null);
    // Skips an image whose size is not yet known (-1).
    if ( (iImageWidth <= 0) || (iImageHeight <= 0) )
      return;
    if (!bKeepAspect)
      g.drawImage(imShow, 0, 0, iWidth, iHeight, this);
    else
    {
      // The smaller scale fits the panel. For example, a 200x100 image in 96x96 gives 0.48, is
      // drawn at 96x48, and is placed 24 pixels down.
      double dScale = Math.min((double) iWidth / iImageWidth, (double) iHeight / iImageHeight);
      int iDrawWidth = (int) (iImageWidth * dScale), iDrawHeight = (int) (iImageHeight * dScale);
      g.drawImage(imShow, (iWidth - iDrawWidth) / 2, (iHeight - iDrawHeight) / 2, iDrawWidth, iDrawHeight, this);
    }
  }
}
