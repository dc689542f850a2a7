package tq.utils;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The client's logger. It exists from class load on (console output); {@link #loadStatus}
 * adds the log file and the level from the configuration file.
 */
public class TQDebug
{
  /** The logger every class writes to. */
  public static Logger TQLogger = Logger.getLogger("tq");

  /** True while logging is switched on. */
  public static boolean bLogging = true;

  /**
   * Sets up logging from the configuration: "debug.logging" (true/false, default true) and
   * "debug.level" (a java.util.logging level name, default INFO). The log file is
   * sLogFolder + "logs/" + sProgramName + ".log"; none when sLogFolder is null or not a local
   * folder.
   */
  public static void loadStatus(ConfigFile cfFile, String sLogFolder, String sProgramName)
  {
    // A null configuration leaves both keys unset, so logging stays on at INFO.
    String sLogging = (cfFile == null) ? null : cfFile.getString("debug.logging");
    String sLevel = (cfFile == null) ? null : cfFile.getString("debug.level");
    // Only an explicit "false", in any case, switches logging off; a missing key or any other
    // value leaves it on.
    bLogging = (sLogging == null) || !sLogging.equalsIgnoreCase("false");
    Level lvLevel = Level.INFO;
    if (sLevel != null)
    {
      try
      {
        // Upper-cased so that "fine" matches FINE; an unknown name is logged and INFO is kept.
        lvLevel = Level.parse(sLevel.toUpperCase());
      }
      catch (IllegalArgumentException e)
      {
        TQLogger.warning("Unknown debug.level " + sLevel);
      }
    }
    // With logging off the level is OFF, so no record reaches any handler, the console included.
    TQLogger.setLevel(bLogging ? lvLevel : Level.OFF);
    // An http: folder gets no log file; logging then goes to the console only.
    if (!bLogging || sLogFolder == null || sLogFolder.toLowerCase().startsWith("http:"))
    {
      return;
    }
    try
    {
      File fLogs = new File(sLogFolder, "logs");
      fLogs.mkdirs();
      // Opened in append mode, so earlier runs' lines stay in the same file.
      FileHandler fhFile = new FileHandler(new File(fLogs, sProgramName + ".log").getPath(), true);
      fhFile.setFormatter(new SimpleFormatter());
      TQLogger.addHandler(fhFile);
    }
    catch (Exception e)
    {
      TQLogger.warning("No log file in " + sLogFolder + ": " + e);
    }
  }

  /** Logs an exception with its stack trace; works before any set-up. */
  public static void printStackTrace(Throwable t)
  {
    TQLogger.log(Level.SEVERE, String.valueOf(t), t);
  }
}
