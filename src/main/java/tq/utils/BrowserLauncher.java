package tq.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens an address in the system's web browser.
 */
public class BrowserLauncher
{
  /**
   * Hands sURL to the desktop's browser, or, where the desktop cannot browse, to the platform's
   * opener command (rundll32 on Windows, open on macOS, xdg-open elsewhere).
   * @throws IOException if the address is invalid or the browser cannot be started.
   */
  public static void openURL(String sURL) throws IOException
  {
    URI uri;
    try
    {
      // Trimmed because surrounding spaces would make the URI invalid. A null sURL throws
      // NullPointerException, not IOException.
      uri = new URI(sURL.trim());
    }
    catch (URISyntaxException e)
    {
      throw new IOException("Bad web address " + sURL, e);
    }
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
    {
      Desktop.getDesktop().browse(uri);
      return;
    }
    // Without "os.name", the empty default leads to xdg-open.
    String[] asCommand = browserCommand(System.getProperty("os.name", ""), uri.toString());
    TQDebug.TQLogger.info("Starting browser: " + String.join(" ", asCommand));
    // The array form runs no shell, so the URL stays one argument. The process is not waited for.
    Runtime.getRuntime().exec(asCommand);
  }

  /** The command that opens sURL on the system named sOSName (a value of "os.name"). */
  static String[] browserCommand(String sOSName, String sURL)
  {
    String sOS = sOSName.toLowerCase();
    // Lower-casing lets names such as "Windows 10" and "Mac OS X" match.
    if (sOS.startsWith("windows"))
      return new String[] {"rundll32", "url.dll,FileProtocolHandler", sURL};
    if (sOS.startsWith("mac"))
      return new String[] {"open", sURL};
    return new String[] {"xdg-open", sURL};
  }
}
