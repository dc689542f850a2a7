package tq.client;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;

import tq.TQServerConnection.TQServerConnection;
import tq.TQServerConnection.util.LicenceDlg;
import tq.TQServerConnection.util.StudentExportImport;
import tq.TQServerConnection.util.UserChangePassword;
import tq.inpdev.keyCache;
import tq.objects.imageTextLine;
import tq.respanel.TQResultPanel;
import tq.utils.ClientBasePanel;
import tq.utils.ConfigFile;
import tq.utils.CourseItem;
import tq.utils.CourseUnit;
import tq.utils.LessonItem;
import tq.utils.LessonPartItem;
import tq.utils.LogoPanel;
import tq.utils.ProductList;
import tq.utils.ProductUnit;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;

public class ClientPanel extends BaseLessonPanel implements MenuListener {
    private static long lShutdownWaitLimit = 30000L;
    private static long lQueryWaitLimit = 60000L;
    private static long lLogoutWaitLimit = 60000L;
    private static JFrame ParentAsFrame;
    private static JApplet ParentAsApplet;
    protected static Frame ParentForUI;
    public static boolean isApplet;
    private boolean bShuttingDown;
    protected static String sConfigFileName = null;
    public static String sCodeBase;
    public static String sVolatileDataFolder;
    private static LocateServerThread lsThread;
    private long lStartConnectTime;
    JLabel statusBar = new JLabel();
    JButton jButtonLocateServerCancel = new JButton();

    LogoPanel lPanel;
    public OptionListPanel olPanel;
    public LessonPanel tqPanel;
    public TQServerConnection TQServer;
    private StringBuffer sbTQServerError = new StringBuffer("");
    public String sUserLoginID = "";
    public String sUserName = null;
    public static boolean IsSkillEvaluator = false;
    public boolean IsSkillDemo = false;
    public HTMLPanel htmlPanel;
    public ServerProperties sqlProperties;
    public ArrayList alCurrentPreferences;
    private String sCommandLineShortProduct;
    public ProductUnit currentProduct;
    public CourseUnit currentCourse;
    public LessonItem liCurrentLesson;
    public LessonPartItem lpiCurrentPart;
    public boolean bDemoMode;
    private boolean bStudentStoppedLesson;
    public ProductList listProducts;
    public CourseItem ciCourse;
    private int iRequestUseError;
    private keyCache kcKeys;
    public KeyData keyData;
    private Thread tScene;
    // Menus
    JMenuItem jMenuFileLogin = new JMenuItem();
    private JMenuItem jMenuLessonStop = new JMenuItem();
    private JMenuItem jMenuHelpTypequick = new JMenuItem();

    /**
     * Stops any running lesson, waits a bounded time for the scene thread, saves the frame
     * position for the standalone client, then exits the JVM. The wait cursor stays set until the
     * finally block.
     */
    private void shutdownWindow() {
        try {
            TQDebug.TQLogger.info("Shutting down");
            ClientPanel.ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            updateStatus(RES.s("Shutting down"));
            this.bShuttingDown = true;

            if (this.tqPanel != null) {
                // When tqPanel is set, ciCourse and its sCourseType must be non-null. The HTML
                // panel is halted before the lesson is ended.
                if (this.ciCourse.sCourseType.toLowerCase().compareTo("html") == 0) {
                    this.htmlPanel.HaltPanel();
                }
                // This is set before end() so the lesson-ending code can treat the stop as
                // student-initiated rather than a normal completion.
                this.bStudentStoppedLesson = true;
                this.tqPanel.showOptions(false, false);
                this.tqPanel.end();

                long lWaitStartTime = System.currentTimeMillis();
                // This polls every 10 ms until tScene is cleared elsewhere. bShuttingDown is
                // always true here, so the effective bound is lShutdownWaitLimit (30 s).
                // lQueryWaitLimit (60 s) only matters if the flag is cleared while waiting.
                while (true) {
                    if (ClientPanel.this.tScene == null)                // Wait for the scene thread to finish
                        break;
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        TQDebug.printStackTrace(e);
                    }
                    long lTimeWaited = System.currentTimeMillis() - lWaitStartTime;
                    if (this.bShuttingDown) {
                        if (ClientPanel.lShutdownWaitLimit < lTimeWaited) {
                            break;
                        }
                    }
                    if (ClientPanel.lQueryWaitLimit < lTimeWaited) {
                        break;
                    }
                }
            }
            // runSQLThread(null) runs whether or not a lesson was active. Any failure is only
            // logged, so shutdown always continues to System.exit.
            runSQLThread(null);
        } catch (Exception e) {
            TQDebug.printStackTrace(e);
        } finally {
            // Restores the default cursor even when stopping the lesson throws.
            ClientPanel.ParentForUI.setCursor(null);
        }
        if (!ClientPanel.isApplet) {            // client-server only
            if (ClientPanel.sCodeBase != null) {
                // Derives the settings file from the config file name: "x.properties" becomes
                // "xclient.properties". This throws StringIndexOutOfBounds if the name lacks
                // ".properties", and it runs after the catch block, so it is not caught there.
                String sSettingsFileName = sConfigFileName.substring(0, sConfigFileName.indexOf(".properties")) + "client.properties";
                ConfigFile cfFile = new ConfigFile(null);
                cfFile.saveProgramPosition(ClientPanel.ParentAsFrame, sSettingsFileName, "TQClient");
            }
        }
        // The JVM terminates here, so the dispose() calls in the callers after shutdownWindow()
        // are never reached.
        System.exit(0);
    }

    final void this_windowClosing(WindowEvent e) {
        // While the server locator thread is still running, the window closes without a
        // confirmation prompt, after a firewall check.
        if (ClientPanel.lsThread != null && ClientPanel.lsThread.bFinished != true) {
            checkFirewallIssue();
            shutdownWindow();
            if (ClientPanel.isApplet == false) {
                ClientPanel.ParentAsFrame.dispose();
            }
            return;
        }
        // A non-zero result means the user did not confirm the exit, so the window stays open.
        if (TQOptionPane.confirmDialog(RES.s("Are you sure you want to exit?"), RES.s("TQClient")) != 0) {
            return;
        }
        // The extra notice is shown only when the server properties flag a USB setup; it is
        // informational and does not block exit.
        if (this.sqlProperties.bIsTQUSB) {
            TQOptionPane.showInformation(RES.s("USBSafeWarning"), RES.s("TQClient"));
        }

        shutdownWindow();
        if (ClientPanel.isApplet == false) {
            ClientPanel.ParentAsFrame.dispose();
        }
    }

    // -------------------------------------------------------------------------------
    // Various Menu actions
    // -------------------------------------------------------------------------------

    /**
     * Shows the Statement of Proficiency certificate for the current product and course.
     *
     * @param e ActionEvent
     */
    public void jMenuFileProficiency_actionPerformed(ActionEvent e) {
        TQDebug.TQLogger.info("Menu: File/Proficiency");

        TQResultPanel jPanelResults;

        // Only one message is shown: the product check wins when both the product and the course
        // are missing.
        if ((this.currentProduct == null) || (this.currentCourse == null)) {

            if (this.currentProduct == null) {

                TQDebug.TQLogger.warning("No product selected.");

                TQOptionPane.showInformation(RES.s("No product selected to create a certificate."), RES.s("TQClient"));

            } else if (this.currentCourse == null) {

                TQDebug.TQLogger.warning("No course selected.");
                TQOptionPane.showInformation(RES.s("No course selected to create a certificate."), RES.s("TQClient"));

            }
            return;
        }
        // The same value, sCodeBase, is passed for two separate path arguments.
        jPanelResults = new TQResultPanel(0, null, null, RES.s("Statement of Proficiency"), this.currentProduct.sShortName,
                this.currentCourse.sShortName, ParentForUI, 3,
                this.sUserLoginID, sCodeBase, sCodeBase, isApplet, null, null, null, null);
        if (jPanelResults != null) {
            jPanelResults.DoCertificate(ParentForUI, TQServer, this.sUserLoginID, this.currentProduct, this.currentCourse,
                    this.ciCourse, IsSkillEvaluator);
        }
        return;
    }//EO jMenuFileProficiency_actionPerformed()

    public void jMenuFileAddLicence_actionPerformed(ActionEvent e) {
        LicenceDlg dlgLicence;
        
        TQDebug.TQLogger.info("Menu: File/Add Licence");
        
        boolean bisMultiUser = true;
        
        // Always opens in multi-user mode. The empty string is passed through as given.
        dlgLicence = new LicenceDlg(ParentForUI, true, TQServer, sVolatileDataFolder, bisMultiUser,sCommandLineShortProduct, "", ParentAsApplet, false);
        
        // This centers the licence dialog in the frame
        Dimension frmSize = ParentForUI.getSize();
        Point loc = ParentForUI.getLocationOnScreen();
        Dimension dlgSize = dlgLicence.getPreferredSize();
        // Centers the dialog over the parent frame on screen. For example, a 800x600 frame at
        // (100,50) with a 400x300 dialog places the dialog at (300,200). A dialog larger than the
        // frame gets a negative offset.
        dlgLicence.setLocation(((frmSize.width - dlgSize.width) / 2) + loc.x, ((frmSize.height - dlgSize.height) / 2) + loc.y);
        
        dlgLicence.setModal(true);
        // pack() runs before show(), so the dialog is sized to its preferred layout after the
        // location is set. The position is therefore computed from the preferred size, not the
        // packed size.
        dlgLicence.pack();
        dlgLicence.SizeColumns();
        dlgLicence.show();
    }

    public void jMenuFileSetPassword_actionPerformed(ActionEvent e) {
        UserChangePassword dlgPassword;

        TQDebug.TQLogger.info("Menu: File/Set Password");
        dlgPassword = new UserChangePassword(ClientPanel.ParentForUI, this.sUserLoginID, this.TQServer, this.listProducts);
        
        
        // This centers the password dialog in the frame
        Dimension frmSize = ParentForUI.getSize();
        Point loc = ParentForUI.getLocationOnScreen();
        Dimension dlgSize = dlgPassword.getPreferredSize();
        dlgPassword.setLocation(((frmSize.width - dlgSize.width) / 2) + loc.x, ((frmSize.height - dlgSize.height) / 2) + loc.y);
     
        dlgPassword.setModal(true);
        dlgPassword.pack();
        dlgPassword.show();
    }

    public void jMenuSynchronizeData_actionPerformed(ActionEvent e) {
        SynchDlg dlgSynch;
        TQDebug.TQLogger.info("Menu: File/Synchronize Data");
        dlgSynch = new SynchDlg(ParentForUI, true, this, TQServer, sVolatileDataFolder, ParentAsApplet);
        Dimension frmSize = ParentForUI.getSize();
        Point loc = ParentForUI.getLocationOnScreen();
        Dimension dlgSize = dlgSynch.getPreferredSize();
        dlgSynch.setLocation(((frmSize.width - dlgSize.width) / 2) + loc.x, ((frmSize.height - dlgSize.height) / 2) + loc.y);
        dlgSynch.setModal(true);
        dlgSynch.pack();
        dlgSynch.show();
    }

    /**
     * Imports student data for the logged in user, passing the current
     * course and lesson part names.
     *
     * @param e ActionEvent
     */
    public void jMenuFileImportStudent_actionPerformed(ActionEvent e) {
        TQDebug.TQLogger.info("Menu: File/Import Student");
        StudentExportImport seImport = new StudentExportImport(ClientPanel.ParentForUI, this.TQServer);

        String sProdCourseSectionName = "";
        if (this.currentCourse != null) {
            sProdCourseSectionName = this.currentCourse.sDisplayName;
        }

        String sProdCourseSummary = "";
        // Only currentCourse is tested, but currentProduct is dereferenced too, so a course
        // without a product throws NullPointerException. The key is the product short name, then
        // the course short name, then "Summary".
        if (this.currentCourse != null) {
            sProdCourseSummary = (this.currentProduct.sShortName + this.currentCourse.sShortName) + "Summary";
        }

        String sLessonPartSummary = "";
        if (this.lpiCurrentPart != null) {
            sLessonPartSummary = this.lpiCurrentPart.sShortName;
        }

        seImport.ImportStudentData(this.sUserLoginID, sProdCourseSectionName, sProdCourseSummary, sLessonPartSummary);
    }

    /**
     * Exports the data of the logged in student.
     *
     * @param e ActionEvent
     */
    public void jMenuFileExportStudent_actionPerformed(ActionEvent e) {
        TQDebug.TQLogger.info("Menu: File/Export Student");
        StudentExportImport seImport = new StudentExportImport(ClientPanel.ParentForUI, this.TQServer);

        seImport.ExportStudentData(new String[]{this.sUserLoginID});
    }

    /**
     * Login to client
     * Starts a new thread that locates the server
     *
     * @param e ActionEvent
     */
    public void jMenuFileLogin_actionPerformed(ActionEvent e) {
        TQDebug.TQLogger.info("Menu: File/Login");
        // Records when this connection attempt began, for timing the server search.
        this.lStartConnectTime = System.currentTimeMillis();
        this.jButtonLocateServerCancel.setEnabled(true);
        this.jButtonLocateServerCancel.setVisible(true);

        // Drops the previous locator reference without stopping it. A new search replaces it, and
        // this_windowClosing then checks only the newest thread.
        ClientPanel.lsThread = null;
        ClientPanel.lsThread = new LocateServerThread(ParentForUI, this, ParentAsApplet, this.statusBar,
                this.jButtonLocateServerCancel, sConfigFileName);
        ClientPanel.lsThread.start();
    }

    /**
     * User logs out and we return to the screen where a login is needed.
     *
     * @param e ActionEvent
     */
    public void jMenuFileLogout_actionPerformed(ActionEvent e) {
        try {
            TQDebug.TQLogger.info("Menu: File/Logout");
            ClientPanel.ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            if (this.tqPanel != null) {                 // If a lesson is running
                updateStatus(RES.s("Stopping lesson"));
                this.bStudentStoppedLesson = true;
                this.tqPanel.showOptions(false, false);
                this.tqPanel.end();

                long lWaitStartTime = System.currentTimeMillis();
                // Waits up to lLogoutWaitLimit (60 s), in 10 ms steps, for the lesson code to
                // clear tqPanel. On timeout, logout proceeds with the panel still set.
                while (true) {
                    if (this.tqPanel != null) {

                        try {
                            Thread.sleep(10);
                        } catch (Exception e1) {
                            TQDebug.printStackTrace(e1);
                        }
                        long lTimeWaited = System.currentTimeMillis() - lWaitStartTime;
                        if (ClientPanel.lLogoutWaitLimit < lTimeWaited) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // The scene thread reference is cleared unconditionally, even if the wait timed
                // out.
                this.tScene = null;
                pickStatusView(false);
            }
            runSQLThread(null);
        } catch (Exception ex) {
            TQDebug.printStackTrace(ex);
        } finally {
            ClientPanel.ParentForUI.setCursor(null);
        }
        // Reset the session state
        this.alCurrentPreferences = null;
        this.currentProduct = null;
        this.currentCourse = null;
        this.listProducts = null;
        this.kcKeys = null;
        this.keyData = null;
        // This static script is shared by all instances, so it is cleared on logout.
        imageTextLine.itScript = null;
        this.selectPanel(0);
        updateStatus(RES.s("Not logged in"));
        this.lPanel.requestFocusInWindow();
        this.sUserName = null;
        if (!ClientPanel.isApplet) {
            ClientPanel.ParentAsFrame.setTitle(RES.s("Typequick: No course selected"));
        }

        // Buttons
        this.olPanel.UnselectButtons();
        this.olPanel.DisableCourseOptions();
        // Menu items
        UnselectMenus();
        DisableMenus();
        this.jMenuFileLogin.setEnabled(true);
        this.jMenuHelpTypequick.setEnabled(true);

        // Log off from the server
        this.TQServer.Logoff();
        this.TQServer = null;
    }// End jMenuFileLogout_actionPerformed()

    
    
    
    /**
     * Asks for confirmation, then shuts down and exits.
     *
     */
    public void jMenuFileExit_actionPerformed(ActionEvent e) {
        TQDebug.TQLogger.info("Menu: File/Exit");
        if (TQOptionPane.confirmDialog(
        		RES.s("Are you sure you want to exit?"), RES.s("TQClient")) != 0 ) {
        	return;
        }
        
        if (this.sqlProperties.bIsTQUSB) {
            TQOptionPane.showInformation(RES.s("USBSafeWarning"), RES.s("TQClient"));
        }
        
        shutdownWindow();
        if (ClientPanel.isApplet == false) {
            ClientPanel.ParentAsFrame.dispose();
        }
    }// End jMenuFileExit_actionPerformed(e)

    /**
     * Continues the current lesson part, handing the request to a
     * background ProcessResults thread.
     *
     * @param e ActionEvent
     */
    public void jMenuLessonContinue_actionPerformed(ActionEvent e) {
        TQDebug.TQLogger.info("Menu: Lesson/Continue");
        if ((this.currentProduct == null) || (this.currentCourse == null) || (this.liCurrentLesson == null)
                || (this.lpiCurrentPart == null)) {
            if (this.currentProduct == null) {
                TQDebug.TQLogger.warning("No product selected.");
            }
            if (this.currentCourse == null) {
                TQDebug.TQLogger.warning("No course selected.");
            }
            if (this.liCurrentLesson == null) {
                TQDebug.TQLogger.warning("No lesson selected.");
            }
            if (this.lpiCurrentPart == null) {
                TQDebug.TQLogger.warning("No lesson part selected.");
            }
            TQOptionPane.showError(RES.s("Cant run lesson"), RES.s("TQClient"));
            return;
        }

        boolean bStarted = true;
        try {
            ClientPanel.ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            this.olPanel.DisableCourseOptions();
            this.DisableMenus();
            this.jMenuLessonStop.setEnabled(true);
            this.jMenuHelpTypequick.setEnabled(true);

            // The request runs off the event thread. On success the cursor and menus stay disabled
            // until the lesson start completes or reports an error.
            ProcessResults prRequest = new ProcessResults(this, 2);
            Thread tRequest = new Thread(prRequest);
            tRequest.start();
        } catch (Exception ex) {
            TQDebug.printStackTrace(ex);
            bStarted = false;
        } finally {
            // The UI is restored here only if the thread could not be started; otherwise the
            // background work restores it.
            if (!bStarted) {
                ClientPanel.ParentForUI.setCursor(null);
                this.olPanel.EnableOptions();
                this.EnableMenus();
            }
        }// End finally
    }//EO jMenuLessonContinue_actionPerformed()

    /**
     * Called from the background request. Any previous lesson panel is disposed before a new one
     * is created, so at most one LessonPanel is live at a time.
     */
    protected void StartLessonCallback() {

        boolean bStarted = true;
        try {
            if (this.tqPanel != null) {
                this.tScene = null;
                this.tqPanel.dispose();
                this.tqPanel = null;
                pickStatusView(false);
            }
            this.bDemoMode = false;

            this.tqPanel = new LessonPanel(ClientPanel.this, ClientPanel.ParentForUI, this.lpiCurrentPart);
            // This static is set before product use is requested, so it holds this product even
            // when the request is refused.
            ProductList.CurrProductShortName = this.currentProduct.sShortName;

            this.IsSkillDemo = false;

            int iResult = this.TQServer.RequestUseOfProduct(this.currentProduct.sShortName, this.currentCourse.sShortName,
                    this.sbTQServerError);
            // A non-zero result means the server refused use of the product. The code is kept in
            // iRequestUseError.
            if (iResult != 0) {
                TQDebug.TQLogger.severe("RequestUseOfProduct returned " + iResult + ". Error: " + this.sbTQServerError.toString());
            }

            if (iResult == 0) {
                StartRunCallback();
            } else {
                this.iRequestUseError = iResult;
                // Report the refused product use on the event thread and restore the UI
                Runnable startErrorCallback = new Runnable() {
                    public void run() {
                        ClientPanel.ParentForUI.setCursor(null);
                        TQOptionPane.showError(RES.s("Cant run lesson"), RES.s("TQClient"));
                        ClientPanel.this.olPanel.EnableOptions();
                        ClientPanel.this.EnableMenus();
                    }
                };
                // The error dialog and the UI restore are posted to the event thread because this
                // method runs on a background thread.
                SwingUtilities.invokeLater(startErrorCallback);
            }
        } catch (Exception ex) {
            TQDebug.printStackTrace(ex);
            ((ClientBasePanel) this.olPanel).repaintNow();
            this.tScene = null;
            bStarted = false;
            pickStatusView(false);
        } finally {
            if (!bStarted) {
                ClientPanel.ParentForUI.setCursor(null);
                this.olPanel.EnableOptions();
                this.EnableMenus();
                // sUserName may still be null here, in which case the status reads "null logged
                // in".
                updateStatus(this.sUserName + " " + RES.s("logged in"));
            }
        }// End finally
    }//EO StartLessonCallback()



}// end of ClientPanel class
