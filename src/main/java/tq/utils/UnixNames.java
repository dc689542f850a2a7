package tq.utils;

import java.io.File;

/**
 * Path conventions of the platform. Paths are built with "\" separators and passed through
 * {@link #localString(String)}, which turns them into "/" on unix systems.
 */
public class UnixNames
{
  /** True when the path separator is "/" (Linux, macOS). */
  public static boolean bUnixSystem;

  /** True on macOS. */
  public static boolean bMacOS;

  static
  {
    // Runs at class load, so the flags are set before any other member is used; initialise() may
    // be called again.
    initialise();
  }

  /** Sets the flags from the running system. */
  public static void initialise()
  {
    // Decided by the separator, so any system using "/" counts as unix.
    bUnixSystem = (File.separatorChar == '/');
    bMacOS = System.getProperty("os.name", "").toLowerCase().startsWith("mac");
  }

  /**
   * Converts a path or URL string built with "\" separators to the local form: on unix every "\"
   * becomes "/", elsewhere the string is returned unchanged.
   */
  public static String localString(String sPath)
  {
    // null comes back as null.
    if (sPath == null || !bUnixSystem)
    {
      return sPath;
    }
    return sPath.replace('\\', '/');
  }
}
