package tq.utils;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

/**
 * A key=value settings file in java.util.Properties text format, named by a URL string
 * (file: or http:). It also keeps the main window's position in the settings file, under
 * the keys &lt;prog&gt;.x, .y, .width, .height and .maximised.
 */
public class ConfigFile
{
  /** Position value meaning "no saved position". */
  public static final int BAD_POS = Integer.MIN_VALUE;

  /** Size value meaning "no saved size". */
  public static final int BAD_SIZE = -1;

  /**
   * May be null. openFile then fails with false, because new URL(null) throws.
   */
  private String sFileName;
  private Properties prValues = new Properties();

  /** @param sFileName URL string of the file; may be null when only saving a position. */
  public ConfigFile(String sFileName)
  {
    this.sFileName = sFileName;
  }

  /** Reads the whole file; false when it is missing or unreadable. */
  public boolean openFile()
  {
    // The file is read into a fresh set and swapped in only on success, so a failed read keeps the
    // earlier values.
    Properties prRead = new Properties();
    try (InputStream isFile = new URL(sFileName).openStream())
    {
      prRead.load(isFile);
    }
    catch (Exception e)
    {
      TQDebug.TQLogger.info("Cannot read " + sFileName + ": " + e);
      return false;
    }
    prValues = prRead;
    return true;
  }

  /** Ends reading; the values stay readable. */
  public void closeFile()
  {
  }

  /** The trimmed value of sKey, or null when absent. */
  public String getString(String sKey)
  {
    String sValue = prValues.getProperty(sKey);
    return (sValue == null) ? null : sValue.trim();
  }

  public int getXPos(String sProg)
  {
    // Integer.MIN_VALUE is used because negative positions are real values, for example on a
    // screen left of the main one.
    return getInt(sProg + ".x", BAD_POS);
  }

  public int getYPos(String sProg)
  {
    return getInt(sProg + ".y", BAD_POS);
  }

  public int getWidth(String sProg)
  {
    return getInt(sProg + ".width", BAD_SIZE);
  }

  public int getHeight(String sProg)
  {
    return getInt(sProg + ".height", BAD_SIZE);
  }

  public boolean isMaximised(String sProg)
  {
    // A missing key or any value but "true" (in any case) gives false.
    return "true".equalsIgnoreCase(getString(sProg + ".maximised"));
  }

  /**
   * Writes the frame's position, size and maximised state for sProg into the settings file
   * sFileName (a file: URL string), keeping the file's other keys. Does nothing for other URLs
   * or on any error.
   */
  public void saveProgramPosition(Frame fFrame, String sFileName, String sProg)
  {
    try
    {
      // Uses the parameter sFileName, not the field read by openFile.
      URL urlFile = new URL(sFileName);
      if (!"file".equalsIgnoreCase(urlFile.getProtocol()))
      {
        return;
      }
      File fSettings = new File(urlFile.getPath());
      Properties prSettings = new Properties();
      // The existing file is loaded first so that its other keys are written back. A missing file
      // starts empty.
      if (fSettings.exists())
      {
        try (InputStream isFile = new FileInputStream(fSettings))
        {
          prSettings.load(isFile);
        }
      }
      Rectangle rBounds = fFrame.getBounds();
      prSettings.setProperty(sProg + ".x", String.valueOf(rBounds.x));
      prSettings.setProperty(sProg + ".y", String.valueOf(rBounds.y));
      prSettings.setProperty(sProg + ".width", String.valueOf(rBounds.width));
      prSettings.setProperty(sProg + ".height", String.valueOf(rBounds.height));
      prSettings.setProperty(sProg + ".maximised",
          String.valueOf((fFrame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH));
      // Rewrites the whole file. Comments and key order of the old file are lost.
      try (OutputStream osFile = new FileOutputStream(fSettings))
      {
        prSettings.store(osFile, null);
      }
    }
    catch (Exception e)
    {
      TQDebug.TQLogger.warning("Cannot save the window position to " + sFileName + ": " + e);
    }
  }

  private int getInt(String sKey, int iDefault)
  {
    try
    {
      // A missing key reaches parseInt as null, which throws NumberFormatException. So absent,
      // empty and "12.5" all give iDefault.
      return Integer.parseInt(getString(sKey));
    }
    catch (NumberFormatException e)
    {
      return iDefault;
    }
  }
}
