package tq.client;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.net.URL;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

import tq.utils.ImagePanel;
import tq.utils.LogoPanel;
import tq.utils.TQDebug;

/**
 * Browser entry point. Settings come from the embedding HTML parameters instead of command line
 * switches.
 */
public class Applet extends JApplet
{
  private static final String INSTITUTE_LOGO = "InstLogo";
  private static final String INSTITUTE_TIME = "InstTime";
  private static final String COMMANDLINE_PRODUCT = "Product";
  private static final String BACKGROUND_COLOUR = "BackColour";

  private static final String AUTOLOGIN_ID = "loginid";
  private static final String AUTOLOGIN_PASSWORD = "password";
  private static final String AUTOLOGIN_FULLNAME = "fullname";
  private static final String AUTOLOGIN_COURSE = "course";
  private static final String AUTOLOGIN_LESSON = "lesson";
  private static final String AUTOLOGIN_LESSONPART = "part";
  private static final String AUTOLOGIN_SCORM = "scorm";
  private static final String AUTOLOGIN_API = "api";

  /**
   * Returns def when the HTML gives no value for key.
   */
  public String getParameter(String key, String def)
  {
    String sResult = getParameter(key);
    if (sResult == null)
    {
      sResult = def;
    }
    return sResult;
  }

  public void init()
  {
    try
    {
          UIManager.setLookAndFeel(
              UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception exc)
    {
      TQDebug.printStackTrace(exc);
    }

    //
    //  Get the parameters from the embedding HTML
    //
    String sInstituteLogo = getParameter(INSTITUTE_LOGO);
    String sInstituteTime = getParameter(INSTITUTE_TIME);
    String sCommandLineShortProduct = getParameter(COMMANDLINE_PRODUCT);
    int iInstituteTime = 3000;
    // Unlike the application, the display time and logo are applied only when InstTime is present,
    // so InstLogo on its own is ignored.
    if (null != sInstituteTime)
    {
      try
      {
        iInstituteTime = Integer.parseInt(sInstituteTime);
        if (iInstituteTime == 0)
        {
          iInstituteTime = 3000;
        }
        if (sInstituteLogo != null)
        {
          LogoPanel.sInstitutionLogo = sInstituteLogo.toLowerCase();
        }
        LogoPanel.iInstitutionTime = iInstituteTime;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    String sBackgroundColour = getParameter(BACKGROUND_COLOUR);

    //  Get default logon information: needed internally too
    ClientPanel.sAutoLoginID = getParameter(AUTOLOGIN_ID);
    ClientPanel.sAutoLoginPassword = getParameter(AUTOLOGIN_PASSWORD);
    ClientPanel.sAutoLoginFullName = getParameter(AUTOLOGIN_FULLNAME);

    //  Does this user want to have SCORM handshake?
    //  Note that we can use a couple of parameter fields here... cheap way to add information
    ClientPanel.sScormProduct = getParameter(COMMANDLINE_PRODUCT);
    ClientPanel.sScormCourse = getParameter(AUTOLOGIN_COURSE);
    ClientPanel.sScormLesson = getParameter(AUTOLOGIN_LESSON);
    ClientPanel.sScormPart = getParameter(AUTOLOGIN_LESSONPART);
    if (getParameter(AUTOLOGIN_SCORM) != null)
    {
      ClientPanel.bIsScorm = getParameter(AUTOLOGIN_SCORM).toLowerCase().compareTo("true") == 0;
    } else ClientPanel.bIsScorm = false;

    if (ClientPanel.bIsScorm)
    {
       // In SCORM mode, the login values returned by the page's JavaScript functions replace the
       // loginid, fullname and password parameters read above. Each result is cast to String, so a
       // non-string result throws ClassCastException.
       ClientPanel.JSMainWindow = JSObject.getWindow(this);
       ClientPanel.JSMainWindow.call("Startup", null);
       Object oResult = ClientPanel.JSMainWindow.call("GetLoginID", null);
       ClientPanel.sAutoLoginID = (String) oResult;
       oResult = ClientPanel.JSMainWindow.call("GetFullName", null);
       ClientPanel.sAutoLoginFullName = (String) oResult;
       oResult = ClientPanel.JSMainWindow.call("GetPassword", null);
       ClientPanel.sAutoLoginPassword = (String) oResult;
    }

    //
    //  Try to decode background colour
    //
    if (null != sBackgroundColour)
    {
      try
      {
        int iBackgroundColour = Integer.parseInt(sBackgroundColour);
        ImagePanel.cBackground = new Color(iBackgroundColour);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    //
    //  Find the parent frame (we need to base the configuration file name
    //  and help location on the parent)
    //
    try
    {
      Container cParent = getParent();
      // Walks up the containers to the enclosing Frame. Without one, no ClientPanel is created and
      // the applet stays empty.
      while ((cParent != null) && !(cParent instanceof Frame))
      {
        cParent = cParent.getParent();
      }

      //
      //  Just a final sanity check
      //
      if (cParent != null)
      {
        //
        //  Also work out the code base for the applet (just in case we're running
        //  on a different HTTP server from the Typequick installation!)
        //
        ClientPanel.prepareCodebase(getCodeBase().toString());
        // prepareCodebase drops TQClientProps; the locate thread needs tq.properties in it
        ClientPanel.TQClientProps = new Properties();
        ClientPanel.TQClientProps.load(new URL(ClientPanel.sConfigFileName).openStream());

        ClientPanel UIMain = new ClientPanel(this, sCommandLineShortProduct, (Frame) cParent, true);
        getContentPane().add(UIMain);
      }
    }
    catch (Exception e)
    {
      TQDebug.printStackTrace(e);
    }
  }


  public String getAppletInfo()
  {
  return "Client for Typequick v11.3.0";
}
}
