package tq.utils;

import java.awt.Image;
import java.awt.Window;
import java.net.URL;

import javax.help.BadIDException;
import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Online help through JavaHelp. createHelpBroker loads the help set once; each
 * new TQHelp(owner, id).start() then opens the help window on that map id.
 */
public class TQHelp extends Thread
{
  /** The client's help set; null while help is not available. */
  public static HelpSet mainHS = null;
  /** The broker of mainHS; null while help is not available. */
  public static HelpBroker mainHB = null;

  /**
   * Shared by every help window; loaded once in createHelpBroker and left null if that fails.
   */
  private static Image imIcon = null;

  private Window wOwner;
  private String sHelpID;

  /**
   * @param owner the window asking for help (may be null); help over a modal dialog stays usable.
   * @param sHelpID the map id of the page to show.
   */
  public TQHelp(Window owner, String sHelpID)
  {
    this.wOwner = owner;
    this.sHelpID = sHelpID;
  }

  /**
   * Finds the help set sHelpSetName (sHelpSetName + ".hs" on the class path of cl) and makes its
   * broker, with the window title sTitle and the icon at the URL string sIconPath. Never throws:
   * on failure mainHS and mainHB stay null.
   */
  public static void createHelpBroker(ClassLoader cl, String sHelpSetName, String sTitle, String sIconPath)
  {
    try
    {
      URL urlHelpSet = HelpSet.findHelpSet(cl, sHelpSetName);
      if (null == urlHelpSet)
      {
        TQDebug.TQLogger.warning("Help set not found: " + sHelpSetName);
        return;
      }
      HelpSet hs = new HelpSet(cl, urlHelpSet);
      hs.setTitle(sTitle);
      try
      {
        // Passed through localString so a "\"-built URL string works on unix. A failure here costs
        // only the icon; help still loads.
        imIcon = ImageIO.read(new URL(UnixNames.localString(sIconPath)));
      }
      catch (Exception e)
      {
        TQDebug.TQLogger.warning("Help icon not loaded: " + sIconPath);
      }
      // mainHS is assigned only after its broker exists.
      mainHB = hs.createHelpBroker();
      mainHS = hs;
    }
    catch (Exception e)
    {
      TQDebug.printStackTrace(e);
    }
  }

  /** Shows the page on the event thread; the home page if the id is unknown. Nothing without help. */
  public void run()
  {
    // Read once into a local, so the event-thread task uses this broker even if mainHB is replaced
    // meanwhile.
    final HelpBroker hb = mainHB;
    if ( (null == hb) || (null == mainHS) )
      return;
    // The help window is a Swing window, so it is opened on the event thread; this thread only
    // schedules it.
    SwingUtilities.invokeLater(() ->
    {
      try
      {
        if (hb instanceof DefaultHelpBroker)
          ((DefaultHelpBroker) hb).setActivationWindow(wOwner);
        try
        {
          hb.setCurrentID(sHelpID);
        }
        catch (BadIDException e)
        {
          TQDebug.TQLogger.warning("Unknown help id " + sHelpID);
          // An unknown id shows the home page rather than nothing.
          hb.setCurrentID(mainHS.getHomeID());
        }
        hb.setDisplayed(true);
        // Done after setDisplayed: getHelpWindow is null-checked because it may not exist before
        // then.
        if ( (hb instanceof DefaultHelpBroker) && (null != imIcon) )
        {
          Window wHelp = ((DefaultHelpBroker) hb).getWindowPresentation().getHelpWindow();
          if (null != wHelp)
            wHelp.setIconImage(imIcon);
        }
      }
      catch (Exception e)
      {
        TQDebug.printStackTrace(e);
      }
    });
  }
}
