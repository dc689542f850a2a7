package tq.client;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.MenuListener;
import tq.objects.TextMixer;
import tq.utils.ConfigFile;
import tq.utils.ImagePanel;
import tq.utils.LogoPanel;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;
import tq.utils.UnixNames;

public class ClientPanel extends BaseLessonPanel implements
   MenuListener
{

   public static String sAutoLoginID = null;
   public static boolean bIsScorm=false;
   private static JFrame ParentAsFrame;
   private static JApplet ParentAsApplet;
   protected static Frame ParentForUI;
   protected static String sConfigFileName = null;
   public static boolean isApplet = false;
   public static String sCodeBase;
   private JPanel jPanelStatus = new JPanel();
   JLabel statusBar = new JLabel();
   JButton jButtonLocateServerCancel = new JButton();
   private static tq.client.LocateServerThread lsThread;
   private BorderLayout borderLayoutMain = new BorderLayout();
   private BorderLayout borderLayoutStatus = new BorderLayout();
   LogoPanel lPanel;
   private long lStartConnectTime;

   public static boolean IsSkillEvaluator = false;
   private String sCommandLineShortProduct;

   public JMenuBar jMenuBar = new JMenuBar();
   JMenu jMenuFile = new JMenu();

   private  JMenuItem jMenuFileProficiency = new JMenuItem();
   private  JMenuItem jMenuFileAddLicence = new JMenuItem();
   private  JMenuItem jMenuFileSetPassword = new JMenuItem();

   private  JMenuItem jMenuSynchronizeData = new JMenuItem();
   private  JMenuItem jMenuFileImportStudent = new JMenuItem();
   private  JMenuItem jMenuFileExportStudent = new JMenuItem();
   JMenuItem jMenuFileLogin=new JMenuItem();
   JMenuItem jMenuFileLogout=new JMenuItem();
   private  JMenuItem jMenuFileExit = new JMenuItem();
   private JMenu jMenuLesson = new JMenu();
   private  JMenuItem jMenuLessonContinue = new JMenuItem();
   private  JMenuItem jMenuLessonRevise = new JMenuItem();
   private  JMenuItem jMenuLessonStop = new JMenuItem();
   private  JMenuItem jMenuLessonResultsShow = new JMenuItem();
   private  JMenuItem jMenuLessonResultsClose = new JMenuItem();
   private  JMenuItem jMenuLessonOptions = new JMenuItem();
   private  JMenuItem jMenuLessonCourse = new JMenuItem();
   private JMenu jMenuHelp = new JMenu();
   private  JMenuItem jMenuHelpTypequick = new JMenuItem();
   private  JMenuItem jMenuHelpWebSite = new JMenuItem();
   private  JMenuItem jMenuHelpAbout = new JMenuItem();

   //Component initialization
   public void jbInit()
   {
      URL urlIconName=null;
      Image imageIcon = null;
      try
      {
         String sIconBaseName=null;
         // The first letter of the short product name picks the icon prefix, matched
         // case-insensitively. "b", "p" and "t" keep their letter in lower case; any other letter
         // becomes "e". The rest of the name is kept as given, so "B11" gives "b11" and "X11"
         // gives "e11". An empty name makes substring throw, which the catch below absorbs,
         // leaving the window without an icon.
         if(sCommandLineShortProduct != null)
         {
            if (sCommandLineShortProduct.substring(0,1).toLowerCase().compareTo("b")==0)
               sIconBaseName=("b"+ sCommandLineShortProduct.substring(1));
            else if (sCommandLineShortProduct.substring(0,1).toLowerCase().compareTo("p")==0)
               sIconBaseName=("p"+ sCommandLineShortProduct.substring(1));
            else if (sCommandLineShortProduct.substring(0,1).toLowerCase().compareTo("t")==0)
               sIconBaseName=("t"+ sCommandLineShortProduct.substring(1));
            else
               sIconBaseName=("e"+ sCommandLineShortProduct.substring(1));
         }
         else
         {
            sIconBaseName="tqclient";
         }
         // The icon is loaded from the code base as <base>32.gif, e.g. "tqclient32.gif" when no
         // product was given on the command line.
         urlIconName=new URL(UnixNames.localString((sCodeBase + "images\\"+sIconBaseName+"32.gif")));
         imageIcon = Toolkit.getDefaultToolkit().createImage(urlIconName);
         if(imageIcon != null){
            ParentForUI.setIconImage(imageIcon);
         }
      }
      catch(Exception e)
      {
      }
      revalidate();
      repaint();
      TQDebug.TQLogger.severe(RES.s("Typequick v11.2.3"));
      String sNaughtyWords = RES.s("naughtywords");
      // RES.s may return null, or hand back the key itself when no translation exists. Either case
      // falls back to the built-in list below, so TextMixer always gets a non-null,
      // comma-separated list.
      if ((sNaughtyWords==null)||(sNaughtyWords.equalsIgnoreCase("naughtywords")))
      {
         // Built-in comma-separated fallback list, passed to TextMixer exactly as written.
         sNaughtyWords ="gvdl,dvou,tiju,ebno,bstf,hpe,btt,ifmm";
      }
      TextMixer.loadNaughtyWords(sNaughtyWords);
      // add listeners
      if (isApplet)
      {
         // In an applet, focus arriving on the applet is redirected to the offscreen focus target.
         ParentAsApplet.addFocusListener(new FocusAdapter()
         {
            public void focusGained(FocusEvent e)
            {
               requestOffscreenFocus();
            }
         });
      }
      else
      {
         // running as application
         ParentAsFrame.setTitle(RES.s("Typequick: No course selected"));
         // detect window closing
         enableEvents(AWTEvent.WINDOW_EVENT_MASK);
         // handle window closing
         ParentAsFrame.addWindowListener(new WindowAdapter()
         {
            // Closing the window shuts down the server process through LocateServerThread before
            // the JVM exits. Exiting first would skip that shutdown.
            public void windowClosing(WindowEvent e)
            {
               // clean up & close
               LocateServerThread.closeServerProcess();
               System.exit(0);
            }
         });
      }
      // This runs before the File menu is built, because the Login item below is only added when
      // sAutoLoginID is still null after this point.
      validateAutoLogin();

      statusBar.setText(RES.s("Loading..."));
      statusBar.setOpaque(true);
      pickStatusView(false);


      //setup file menu
      jMenuFile.setText(RES.s("File"));

      jMenuFile.add(jMenuFileProficiency);
      jMenuFileProficiency.setText(RES.s("Proficiency Statement"));
      // The File items start disabled and are only usable once something else enables them.
      jMenuFileProficiency.setEnabled(false);
      jMenuFileProficiency.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuFileProficiency_actionPerformed(e);
         }
      });

      jMenuFile.add(jMenuFileAddLicence);
      jMenuFileAddLicence.setText(RES.s("Add Licence"));
      jMenuFileAddLicence.setEnabled(false);
      jMenuFileAddLicence.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuFileAddLicence_actionPerformed(e);
         }
      });

      jMenuFile.add(jMenuFileSetPassword);
      jMenuFileSetPassword.setText(RES.s("Change Password"));
      jMenuFileSetPassword.setEnabled(false);
      jMenuFileSetPassword.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuFileSetPassword_actionPerformed(e);
         }
      });

      jMenuFile.add(jMenuSynchronizeData);
      jMenuSynchronizeData.setText(RES.s("Synchronize Data"));
      jMenuSynchronizeData.setEnabled(false);
      jMenuSynchronizeData.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuSynchronizeData_actionPerformed(e);
         }
      });

      jMenuFile.add(jMenuFileImportStudent);
      jMenuFileImportStudent.setText(RES.s("Import Student data"));
      jMenuFileImportStudent.setEnabled(false);
      jMenuFileImportStudent.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuFileImportStudent_actionPerformed(e);
         }
      });

      jMenuFile.add(jMenuFileExportStudent);
      jMenuFileExportStudent.setText(RES.s("Export Student data"));
      jMenuFileExportStudent.setEnabled(false);
      jMenuFileExportStudent.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuFileExportStudent_actionPerformed(e);
         }
      });
      // With an auto-login ID there is no Login item at all. The field still exists but is never
      // added or wired up.
      if(sAutoLoginID == null)
      {
         jMenuFile.add(jMenuFileLogin);
         jMenuFileLogin.setText(RES.s("Login"));
         jMenuFileLogin.setEnabled(false);
         jMenuFileLogin.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               jMenuFileLogin_actionPerformed(e);
            }
         });
      }

      jMenuFile.add(jMenuFileLogout);
      jMenuFileLogout.setText(RES.s("Logout"));
      jMenuFileLogout.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuFileLogout_actionPerformed(e);
         }
      });

      // no exit option in the menu on Mac
      if(!isApplet )
      {
         // On Mac OS the File menu gets no Exit item, and the About item is also left out further
         // down. The test is a case-insensitive substring match on the os.name property.
         if ((System.getProperty("os.name").toLowerCase().indexOf("mac os")  < 0) )
         {
            jMenuFileExit.setText(RES.s("Exit"));
            jMenuFileExit.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  jMenuFileExit_actionPerformed(e);
               }
            });
            jMenuFile.add(jMenuFileExit);
         }
      }


      // lesson options
      if (IsSkillEvaluator)
      {
         jMenuLesson.setText(RES.s("Test"));
      }
      else
      {
         jMenuLesson.setText(RES.s("Lesson"));
      }
      jMenuLesson.add(jMenuLessonContinue);
      jMenuLessonContinue.setText(RES.s("Start Course"));
      jMenuLessonContinue.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuLessonContinue_actionPerformed(e);
         }
      });

      jMenuLesson.add(jMenuLessonStop);
      if (IsSkillEvaluator)
      {
         jMenuLessonStop.setText(RES.s("Stop Test"));
      }
      else
      {
         jMenuLessonStop.setText(RES.s("Stop Lesson"));
      }
      // Stop stays disabled until a lesson or test is running. Its label, like the menu title and
      // the Choose item, switches between Test and Lesson wording on IsSkillEvaluator.
      jMenuLessonStop.setEnabled(false);
      jMenuLessonStop.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuLessonStop_actionPerformed(e);
         }
      });

      jMenuLesson.add(jMenuLessonRevise);
      if (IsSkillEvaluator)
      {
         jMenuLessonRevise.setText(RES.s("Choose Test") );
      }
      else
      {
         jMenuLessonRevise.setText(RES.s("Choose Lesson") );
      }
      jMenuLessonRevise.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuLessonRevise_actionPerformed(e);
         }
      });

      jMenuLesson.add(jMenuLessonCourse);
      jMenuLessonCourse.setText(RES.s("Choose Course"));
      jMenuLessonCourse.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuLessonCourse_actionPerformed(e);
         }
      });

      jMenuLesson.add(jMenuLessonOptions);
      jMenuLessonOptions.setText(RES.s("Settings"));
      jMenuLessonOptions.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuLessonOptions_actionPerformed(e);
         }
      });

      jMenuLesson.add(jMenuLessonResultsShow);
      jMenuLessonResultsShow.setText(RES.s("Progress Reports"));
      jMenuLessonResultsShow.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuLessonResultsShow_actionPerformed(e);
         }
      });

      jMenuLesson.add(jMenuLessonResultsClose);
      jMenuLessonResultsClose.setText(RES.s("Close Reports"));
      jMenuLessonResultsClose.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuLessonResultsClose_actionPerformed(e);
         }
      });

      // setup help menu
      jMenuHelp.setText(RES.s("Help"));
      jMenuHelp.add(jMenuHelpTypequick);
      jMenuHelpTypequick.setText(RES.s("Program Help"));
      jMenuHelpTypequick.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuHelpTypequick_actionPerformed(e);
         }
      });
      jMenuHelp.add(jMenuHelpWebSite);
      jMenuHelpWebSite.setText(RES.s("Typequick Website") );
      jMenuHelpWebSite.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuHelpWebSite_actionPerformed(e);
         }
      });
      // take out about if Mac OSX
      jMenuHelpAbout.setText(RES.s("About Typequick"));
      if ((System.getProperty("os.name").toLowerCase().indexOf("mac os")  < 0) )
      {
         jMenuHelp.add(jMenuHelpAbout);
         jMenuHelpAbout.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               jMenuHelpAbout_actionPerformed(e);
            }
         });
      }


      // add menubar
      jMenuBar.add(jMenuFile);
      jMenuBar.add(jMenuLesson);
      jMenuBar.add(jMenuHelp);
      // disable menu during startup
      if(!isApplet)
      {
         // In the standalone application the whole menu bar is disabled while startup and server
         // location run. Applets skip this step.
         jMenuBar.setEnabled(false);
      }

      // setup menu listeners
      jMenuFile.addMenuListener(this);
      jMenuLesson.addMenuListener(this);
      jMenuHelp.addMenuListener(this);

      this.setLayout(borderLayoutMain);
      // In SCORM mode no menu bar is attached and DisableMenus is not called, although the menus
      // are still built and have listeners.
      if(!bIsScorm)
      {
         if(isApplet)
         {
            ParentAsApplet.setJMenuBar(jMenuBar);
         }
         else
         {
            ParentAsFrame.setJMenuBar(jMenuBar);
            if((System.getProperty("os.name").toLowerCase().indexOf("mac os")  >= 0) )
            {
               // hook the Mac application menu
               new ClientPanel.AppleHook(this,this);
            }
         }
         DisableMenus();
      }
      // add logo center panel

      lPanel =new LogoPanel(this,sCodeBase,sCommandLineShortProduct);
      // Logo images are loaded before the panel is added to the layout.
      lPanel.setAspectRatio(false);
      lPanel.loadImages();

      jPanelStatus.setBackground(Color.white);
      jPanelStatus.setLayout(borderLayoutStatus);
      jButtonLocateServerCancel.setText(RES.s("Cancel"));
      jPanelStatus.add(statusBar,BorderLayout.CENTER);
      // The Cancel button sits beside the status text and is handed to the locate thread below,
      // which controls it while searching.
      jPanelStatus.add(jButtonLocateServerCancel,BorderLayout.EAST);

      // now add panels to main panel
      this.add(lPanel,BorderLayout.CENTER);
      this.add(jPanelStatus,BorderLayout.SOUTH);

      this.revalidate();
      this.repaint();
      // The connect start time is taken immediately before the locate thread starts, so it
      // measures only the server search.
      lStartConnectTime = System.currentTimeMillis();
      // lsThread is static, so calling jbInit again replaces the shared reference with a new
      // thread. The thread gets the frame or applet, the status label, the Cancel button and the
      // config file name.
      lsThread = new LocateServerThread(ParentForUI, this, ParentAsApplet,statusBar,
          jButtonLocateServerCancel,sConfigFileName);
      lsThread.start();
   }

   /**
    * Shows the firewall hint only for the standalone application, and only when the config entry
    * SingleMachine starts with "true", compared case-insensitively.
    */
   private void checkFirewallIssue()
   {
      if (isApplet) return;
      // check if single machine mode and tell user about firewall issue
      ConfigFile cfFile=new ConfigFile(sConfigFileName);
      // The config file is opened before any value is read from it.
      cfFile.openFile();
      String sSingleMachine=cfFile.getString("SingleMachine");
      if (sSingleMachine.toLowerCase().startsWith("true"))
      {
         TQOptionPane.showInformation(
             RES.s("If you are running a firewall, please ensure that\n")+
             RES.s("the firewall allows TQServer.exe to run.\n")+
                 RES.s("TQServer.exe is in the folder where Typequick was installed."),
             RES.s("Possible Firewall Problem"));
      }
   }
  }
