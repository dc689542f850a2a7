package tq.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.UIManager;

import tq.utils.ConfigFile;
import tq.utils.ImagePanel;
import tq.utils.LogoPanel;
import tq.utils.TQDebug;

/**
 * Entry point when the client runs as a desktop application rather than as an applet.
 */
public class App
{
  public App(String sCommandLineShortProduct)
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
    //  Use try block to catch potential nasty errors
    //
    try
    {
      JFrame jMainFrame = new JFrame();
      // Closing the window does nothing by default, so shutdown has to be handled by the client
      // panel itself.
      jMainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      jMainFrame.pack();

      //
      //  Adjust the codebase if appropriate - this is the location where the
      //  code is running from
      //
      ClientPanel.prepareCodebase(null);

      //
      //  Attempt to read client specific information
      //
      boolean bPositionSet = false;
      boolean bMaximised = false;
      // The settings file name is built from the config name. If sConfigFileName does not contain
      // ".properties", indexOf returns -1 and substring throws.
      String sSettingsFileName = ClientPanel.sConfigFileName.substring(0, ClientPanel.sConfigFileName.indexOf(".properties")).concat("client.properties");
      ConfigFile cfFile = new ConfigFile(sSettingsFileName);
      if (cfFile.openFile())
      {
        int iXPos = cfFile.getXPos("TQClient");
        int iYPos = cfFile.getYPos("TQClient");
        if ((ConfigFile.BAD_POS != iXPos) && (ConfigFile.BAD_POS != iYPos))
        {
          jMainFrame.setLocation(iXPos, iYPos);
          bPositionSet = true;
        }

        int iWidth = cfFile.getWidth("TQClient");
        int iHeight = cfFile.getHeight("TQClient");
        if ((ConfigFile.BAD_SIZE != iWidth) && (ConfigFile.BAD_SIZE != iHeight))
        {
          jMainFrame.setSize(iWidth, iHeight);
        }

        bMaximised = cfFile.isMaximised("TQClient");
        cfFile.closeFile();
      }

      //
      //  Adjust position and size to match user request on screen size/position
      //
      if (!bPositionSet)
      {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension windowSize = new Dimension(screenSize);
        // Windows use 4/5 of the screen once it is at least 800 wide. For example, 1280x1024 gives
        // a 1024x819 window at (128,102).
        if (800 <= screenSize.width)  //If this is a "modern" screen, make the window smaller
        {
          windowSize.height *= 4; windowSize.height /= 5;
          windowSize.width *= 4; windowSize.width /= 5;
        }
        jMainFrame.setSize(windowSize);
        jMainFrame.setLocation(screenSize.width / 10, screenSize.height / 10);
      }

      //
      //  Use all the space we can if appropriate
      //
      if (bMaximised)
      {
        jMainFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
      }

      //
      //  Read the content of tq.properties: this is installation specific information
      //
      File fInstallProperties = new File(ClientPanel.sVolatileDataFolder + "tq.properties");
       // tq.properties is read before the client panel starts the thread that locates the
       // server, which reads UnicastIPAddress from it. If the file is missing, the exception is
       // only logged and no window is shown.
       FileInputStream fisInstallProperties = new FileInputStream(fInstallProperties);
       ClientPanel.TQClientProps = new Properties();
       ClientPanel.TQClientProps.load(fisInstallProperties);
       fisInstallProperties.close();

      ClientPanel UIMain = new ClientPanel(jMainFrame, sCommandLineShortProduct, null, false);
      jMainFrame.getContentPane().add(UIMain);
      jMainFrame.setVisible(true);

      //
      // Find whether it is authorised for Certification
      //
      if (ClientPanel.IsSkillEvaluator)
      {
          if (ClientPanel.TQClientProps.getProperty("Certification")!=null)
          {
                // Certification is switched on only by the exact lower-case value "true", and only
                // for the skill evaluator.
                if (ClientPanel.TQClientProps.getProperty("Certification").compareTo("true") == 0)
                {
                    ClientPanel.IsSKECertification=true;

                }
          }
      }

    }
    catch (Exception e)
    {
      TQDebug.printStackTrace(e);
    }
  }

  //
  //  Running as an application: check parameters passed in
  //
  public static void main(String[] args)
  {
    String sCommandLineShortProduct = null;

    //
    //  Process all the command line arguments
    //
    String sInstituteLogo = null;
    int iInstituteTime = 3000;
    Color cBackground = null;
    for (int iIndex=0; iIndex<args.length; iIndex++)     //Check all arguments
    {
      if (args[iIndex].startsWith("-i"))
      {
        sInstituteLogo = args[iIndex].substring(2);
      }
      else if (args[iIndex].startsWith("-t"))
      {
        // A -t value that is not a number throws and ends main. An explicit 0 falls back to the
        // 3000 default.
        iInstituteTime = Integer.parseInt(args[iIndex].substring(2));
        if (iInstituteTime == 0)    //Right value if none given
        {
          iInstituteTime = 3000;
        }
      }
      else if (args[iIndex].startsWith("-c"))
      {
        // The -c value is parsed as a decimal integer and used as a packed RGB colour.
        int iBackgroundColour = Integer.parseInt(args[iIndex].substring(2));
        ImagePanel.cBackground = new Color(iBackgroundColour);
      }
      else if (args[iIndex].startsWith("-p"))
      {
        sCommandLineShortProduct = args[iIndex].substring(2);
      }
      else if (args[iIndex].startsWith("-l"))
      {
        ClientPanel.sAutoLoginID = args[iIndex].substring(2);
      }
      else if (args[iIndex].startsWith("-s"))
      {
        ClientPanel.sAutoLoginPassword = args[iIndex].substring(2);
      }
      else if (args[iIndex].startsWith("-n"))
      {
        ClientPanel.sAutoLoginFullName = args[iIndex].substring(2);
      }
    }

    //
    //  Set institution information leave rest at default
    //
    if (null != sInstituteLogo)
    {
      // The logo name and display time are applied only when -i was given, so -t on its own has no
      // effect.
      LogoPanel.sInstitutionLogo = sInstituteLogo.toLowerCase();
      LogoPanel.iInstitutionTime = iInstituteTime;
    }

    new App(sCommandLineShortProduct);
  }
}
