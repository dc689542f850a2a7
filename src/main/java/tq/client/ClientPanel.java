package tq.client;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.MenuListener;

import netscape.javascript.JSObject;

import tq.TQServerConnection.TQServerConnection;
import tq.inpdev.keyCache;
import tq.objects.lessonList;
import tq.parser.TypeQuickParser;
import tq.utils.ConfigFile;
import tq.utils.CourseItem;
import tq.utils.CourseUnit;
import tq.utils.DateUtility;
import tq.utils.LessonItem;
import tq.utils.LessonPartItem;
import tq.utils.LogoPanel;
import tq.utils.PreferenceItem;
import tq.utils.ProductList;
import tq.utils.ProductUnit;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;
import tq.utils.UnixNames;

/**
 * This class runs the client panel
 * 
 * <p>
 * Title: TypeQuick
 * </p>
 * <p>
 * Description: A Typing Tutor
 * </p>
 */

public class ClientPanel extends BaseLessonPanel implements MenuListener {
	public String OS = "";

	TypeQuickParser parser;

	public ClientPanel me = this;

	public static Properties TQClientProps;

	// Timing constants
	private final static long SHUTDOWN_WAIT_LIMIT = 30000;

	private final static long QUERY_WAIT_LIMIT = 60000;

	private final static long LOGOUT_WAIT_LIMIT = 60000;

	/**
	 * These limits start at the constants above but are not final, so they may be changed while
	 * the program runs.
	 */
	private static long lShutdownWaitLimit = SHUTDOWN_WAIT_LIMIT;

	private static long lQueryWaitLimit = QUERY_WAIT_LIMIT;

	private static long lLogoutWaitLimit = LOGOUT_WAIT_LIMIT;

	// Panels on display
	private static final int PANEL_LOGO = 0;

	public static final int PANEL_OPTIONS = 1;

	private static final int PANEL_LESSON = 2;

	private static final int PANEL_REPORT = 3;

	private static final int PANEL_RESULTS = 4;

	private static final int PANEL_SKILLEVALUATOR = 5;

	private static final int PANEL_HTML = 6;

	int iCurrentPanel;

	int iNextPanel;

	// Screen info
	Dimension sDim;

	// Automatic student login information
	public static String sAutoLoginID;

	public static String sAutoLoginPassword;

	public static String sAutoLoginFullName;

	// SCORM related - keep track of student(user) activities
	public static String sScormProduct;

	public static String sScormCourse;

	public static String sScormLesson;

	public static String sScormPart;

	public static boolean bIsScorm;

	public static String sScormAPI;

	public static JSObject JSMainWindow;

	public static boolean bScormSavedResults = false;

	// Runtime mode
	private static Frame AppletFrame;

	private static JFrame ParentAsFrame;

	private static JApplet ParentAsApplet;

	protected static Frame ParentForUI;

	public static boolean isApplet;

	private boolean bIsStopped;

	private boolean bShuttingDown;

	boolean bMinimised;

	// Config file
	protected static String sConfigFileName = null;

	public static String sCodeBase;

	public static String sVolatileDataFolder;

	private static String sWebSiteAddress;

	// Locate server
	private static LocateServerThread lsThread;

	private long lStartConnectTime;

	private boolean bHaveLoggedIn = false;

	private JPanel jPanelStatus = new JPanel();

	JLabel statusBar = new JLabel();

	String sNextStatusText;

	JButton jButtonLocateServerCancel = new JButton();

	private BorderLayout borderLayoutMain = new BorderLayout();

	private BorderLayout borderLayoutStatus = new BorderLayout();

	LogoPanel lPanel;

	public OptionListPanel olPanel;

	public LessonPanel tqPanel;

	public TQServerConnection TQServer;

	private StringBuffer sbTQServerError = new StringBuffer("");

	// User details
	public String sUserLoginID = "";

	public String sUserName = null;

	AnalysisPanel resultsPanel;

	ReportPanel reportPanel;

	public SkillEvaluatorPanel skillevaluatorPanel;

	public static boolean IsSkillEvaluator = false;

	public static boolean IsSKECertification = false;

	public boolean IsSkillDemo = false;

	public Certification CertificationObject;

	public HTMLPanel htmlPanel;

	private String[] charNames;

	private double[][] daWPM;

	private double[][] daErrorRate;

	protected boolean bBonusAvailable;

	// Student preferences
	public ServerProperties sqlProperties;

	private static boolean bPraiseLogging;

	public ArrayList alCurrentPreferences;

	public lessonList pLessonList;

	private PreferenceItem pLongLesson;

	private PreferenceItem pOneSpace;

	private PreferenceItem pEnterKey;

	private PreferenceItem pInputDevice;

	private PreferenceItem pWordPerMinute;

	private boolean bWordPerMinute;

	private PreferenceItem pTargetSpeed;

	private PreferenceItem pTargetAudience;

	private PreferenceItem pControlSounds;

	private PreferenceItem pErrorBeep;

	private PreferenceItem pKeyMappingFile;

	// Current data
	private String sCommandLineShortProduct;

	public ProductUnit currentProduct;

	public CourseUnit currentCourse;

	public LessonItem liCurrentLesson;

	public LessonPartItem lpiCurrentPart;

	public int iPartsCompleted;

	public boolean bDemoMode; /*
								 * true if the current lesson is to be run in
								 * demo mode.
								 */

	private boolean bStudentStoppedLesson;

	public String sCurrentProductRoot;

	public String sCurrentLessonRoot;

	private String sCurrentSourceFile;

	public boolean bHaveLessonList; /*
									 * true once the lesson list has been
									 * loaded
									 */

	// Help page
	public String sHelpPage = "typequick_client_program";

	// Current product progress
	public ProductList listProducts;

	public CourseItem ciCourse;

	// Date manipulation
	protected DateUtility duCurrent = new DateUtility();

	// SQL column results
	ArrayList ColumnResults = new ArrayList();

	// Returned column names
	ArrayList ReturnedColumnNames = new ArrayList();

	// SQL error
	StringBuffer sbSQLError = new StringBuffer(500);

	// Error from RequestUse
	private int iRequestUseError;

	// Network keyboard mapping file
	private keyCache kcKeys;

	// Keyboard data
	public KeyData keyData; // Network keyboard mapping data

	// Thread for running lessons
	private Thread tScene;

	// Last keyboard map path used
	private String sLastKeyboardPath;

	// A collection of deferred queries
	private ExecuteMultiSQL deferredQueries;

	// The query thread that may be running
	private Thread tQuery;

	// The paused state
	private boolean bPausedLesson;

	// Menu items
	public JMenuBar jMenuBar = new JMenuBar();

	JMenu jMenuFile = new JMenu();

	private JMenuItem jMenuFileProficiency = new JMenuItem();

	private JMenuItem jMenuFileAddLicence = new JMenuItem();

	private JMenuItem jMenuFileSetPassword = new JMenuItem();

	private JMenuItem jMenuSynchronizeData = new JMenuItem();

	private JMenuItem jMenuFileImportStudent = new JMenuItem();

	private JMenuItem jMenuFileExportStudent = new JMenuItem();

	JMenuItem jMenuFileLogin = new JMenuItem();

	JMenuItem jMenuFileLogout = new JMenuItem();

	private JMenuItem jMenuFileExit = new JMenuItem();

	private JMenu jMenuLesson = new JMenu();

	private JMenuItem jMenuLessonContinue = new JMenuItem();

	private JMenuItem jMenuLessonRevise = new JMenuItem();

	private JMenuItem jMenuLessonStop = new JMenuItem();

	private JMenuItem jMenuLessonResultsShow = new JMenuItem();

	private JMenuItem jMenuLessonResultsClose = new JMenuItem();

	private JMenuItem jMenuLessonOptions = new JMenuItem();

	private JMenuItem jMenuLessonCourse = new JMenuItem();

	private JMenu jMenuHelp = new JMenu();

	private JMenuItem jMenuHelpTypequick = new JMenuItem();

	private JMenuItem jMenuHelpWebSite = new JMenuItem();

	private JMenuItem jMenuHelpAbout = new JMenuItem();

	// Help
	private String sHelpName = "TQClientHelp";

	/**
	 * Name used for the current DOS user, read from the config file.
	 */
	public static String sDOSUserName = "USERNAME";

	public static String sSingleMachine = "false";

	/**
	 * The frame that calls up help.
	 */
	public Window HelpCallerFrame;

	/**
	 * If the AutoLoginID, AutoLoginPassword or AutoLoginFullName is invalid
	 * (i.e. it is blank) log it and reset it
	 */
	private int validateAutoLogin() {
		// A blank ID turns auto login off; otherwise the ID is trimmed and stands in for a blank
		// password, e.g. ID " abc " gives ID and password "abc".
		if ((sAutoLoginID != null) && (sAutoLoginID.trim().length() != 0)) {
			sAutoLoginID = sAutoLoginID.trim();
			if ((sAutoLoginPassword == null)
					|| (sAutoLoginPassword.length() == 0)
					|| (sAutoLoginPassword.trim().length() == 0)) {
				TQDebug.TQLogger.warning("AutoLoginPassword "
						+ sAutoLoginPassword + " is invalid."
						+ "Setting it to the AutoLoginID.");
				sAutoLoginPassword = sAutoLoginID;
			}

			// A null full name is left as it is; only a blank one is reset to null.
			if ((sAutoLoginFullName != null)
					&& ((sAutoLoginFullName.length() == 0) || (sAutoLoginFullName
							.trim().length() == 0))) {
				TQDebug.TQLogger.warning("AutoLoginFullName "
						+ sAutoLoginFullName + " is invalid."
						+ "Resetting it to null.");
				sAutoLoginFullName = null;
			}
		} else {
			if (sAutoLoginID != null) {
				TQDebug.TQLogger.severe("AutoLoginID " + sAutoLoginID
						+ " is invalid." + "Resetting it to null.");
			}
			// Set the AutoLoginID as null (and so the AutoLogin will not occur)
			sAutoLoginID = null;
		}

		// This always returns 0.
		return 0;
	}

	// Get the environment variables
	public Properties getEnvVars() throws Throwable {
		Process p = null;
		Properties envVars = new Properties();
		Runtime r = Runtime.getRuntime();
		OS = System.getProperty("os.name").toLowerCase();

		// The command that lists the environment depends on the OS name; any OS name not matched
		// here is treated as unix and runs "env".
		if (OS.indexOf("windows 9") > -1) {
			p = r.exec("command.com /c set");
		} else if ((OS.indexOf("nt") > -1)
				|| (OS.indexOf("windows 2000") > -1)
				|| (OS.indexOf("windows xp") > -1)) {
			p = r.exec("cmd.exe /c set");
		} else {
			p = r.exec("env");
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(p
				.getInputStream()));
		String line;
		while ((line = br.readLine()) != null) {
			// Each line is split at its first '=', so a value may itself contain '='; e.g. "A=b=c"
			// gives key "A" and value "b=c".
			int idx = line.indexOf('=');
			// Skip continuation lines of multi-line values
			if (idx < 0) {
				continue;
			}
			String key = line.substring(0, idx);
			String value = line.substring(idx + 1);
			// A key seen twice keeps the value of its last line.
			envVars.setProperty(key, value);
		}
		return envVars;
	}

	/**
	 * Construct the panel
	 */

	public ClientPanel(Object ParentObject, String sCommandLineShortProduct,
			Frame ParentFrame, boolean RunningAsApplet) {
		super();

		this.sCommandLineShortProduct = sCommandLineShortProduct;

		AppletFrame = ParentFrame;
		// ParentAsFrame is static, so this holds the frame from an earlier panel, or null; it is
		// assigned only further down.
		HelpCallerFrame = ParentAsFrame;

		isApplet = RunningAsApplet;

		// An applet uses the enclosing AppletFrame as the UI parent; a standalone program uses its
		// own JFrame and also watches it for iconify changes.
		if (isApplet) {
			ParentAsApplet = (JApplet) ParentObject;
			ParentForUI = AppletFrame;
			TQOptionPane.bIsApplet = true;
			TQOptionPane.bIsIconised = false;
			TQOptionPane.ParentAsApplet = ParentAsApplet;
		} else {
			ParentAsFrame = (JFrame) ParentObject;
			ParentForUI = ParentAsFrame;
			TQOptionPane.ParentAsFrame = ParentAsFrame;
			TQOptionPane.bIsIconised = false;

			// Respond to icon/de-icon event of MainFrame.
			WindowStateListener listener = new WindowStateListener() {
				public void windowStateChanged(WindowEvent e) {
					// Intercept de-iconified event. Un-iconify any dialogs that
					// are open.
					if (((e.getNewState() & Frame.ICONIFIED) == 0)
							&& ((e.getOldState() & Frame.ICONIFIED) > 0)) {

						// The flag is cleared before setState so that a nested window event caused
						// by setState does not restore the dialog again.
						if (TQOptionPane.bIsIconised) {
							TQOptionPane.bIsIconised = false;
							TQOptionPane
									.optionDialog.setState(Frame.NORMAL); /*
																			 * Note:
																			 * This
																			 * might
																			 * cause
																			 * another
																			 * window
																			 * event.
																			 */
						}
					}

				}
			};

			ParentForUI.addWindowStateListener(listener);
		}

		// Any product name containing "ske", in any case, turns on skill evaluator mode; a null
		// product name throws here, so the no-parameter constructor cannot reach jbInit.
		if (sCommandLineShortProduct.toLowerCase().indexOf("ske") >= 0) {
			IsSkillEvaluator = true;
		}

		jbInit();
	}

	/**
	 * No-parameter constructor.
	 */

	public ClientPanel() {
		this(null, null, null, false);
	}

	/**
	 * prepareCodebase: To setup the Config file.
	 * 
	 * @param sCodeBase
	 *            the codebase the install properties are read from, or null
	 */
	public static void prepareCodebase(String sCodeBase) {
		String sResourcesFolder = null;
		File fInstallProperties;
		try {
			if (sCodeBase != null) {
				System.out.println("Codebase: " + sCodeBase);
			} else {
				System.out.println("Codebase: NULL");
			}
			/* Set up the unix names */
			UnixNames.initialise();
			// Read the tqinstall.properties as TQClientProps from the
			// codebase, or from the current folder
			TQClientProps = new Properties();

			URL urlProperties = null;
			fInstallProperties = null;
			FileInputStream fisInstallProperties = null;

			if (sCodeBase != null)
			{
				urlProperties = new URL(sCodeBase + "tqinstall.properties");
				// The stream opened from the URL is never stored and so is not closed here.
				TQClientProps.load(urlProperties.openStream());
			}
			else
			{
				fInstallProperties = new File("tqinstall.properties");
				fisInstallProperties = new FileInputStream(fInstallProperties);
				TQClientProps.load(fisInstallProperties);
			}

			sVolatileDataFolder = TQClientProps
					.getProperty("VolatileDataFolder");
			// Only VolatileDataFolder is kept from tqinstall.properties; the Properties object is
			// dropped once it has been read.
			TQClientProps = null;
			urlProperties = null;
			if ( fisInstallProperties != null)
			{
				fisInstallProperties.close();
				fisInstallProperties = null;
			}
		} catch (FileNotFoundException ee) {
			TQDebug.printStackTrace(ee);
			TQOptionPane
					.showError(
							"The tqinstall.properties file was not found.\n"
									+ "This file needs to be created or a re-install done.",
							"TQClient");

			// Any failure to read tqinstall.properties ends the program after the message is
			// shown, and the method returns without reading tq.properties.
			exit(0, true);
			return;
		} catch (IOException ee) {
			TQDebug.printStackTrace(ee);
			TQOptionPane
					.showError(
							"Error reading the tqinstall.properties file.\n"
									+ "Try checking your access rights to this file.",
							"TQClient");

			exit(0, true);
			return;
		}

		try {

			// If VolatileDataFolder does not end with "/"
			fInstallProperties = null;
			// A trailing separator is added so that "tq.properties" can be appended directly; e.g.
			// "C:\tq" becomes "C:\tq\" on a non-unix system, and "/var/tq" becomes "/var/tq/" on
			// unix.
			if (!sVolatileDataFolder.endsWith("/")
					&& !sVolatileDataFolder.endsWith("\\")) {
				if (UnixNames.bUnixSystem) {
					sVolatileDataFolder = sVolatileDataFolder + "/";
				} else {
					sVolatileDataFolder = sVolatileDataFolder + "\\";
				}
			}

			// Only an http: or file: codebase with a volatile folder of exactly "./" or ".\" reads
			// tq.properties from the codebase itself; any other relative folder falls through to
			// the local file: branch below.
			if ((sCodeBase != null)
					&& (sCodeBase.toLowerCase().startsWith("http:") || sCodeBase
							.toLowerCase().startsWith("file:"))
					&& (sVolatileDataFolder.equalsIgnoreCase("./") ||
					sVolatileDataFolder.equalsIgnoreCase(".\\"))) {
				// Config file is picked up from the codebase, for both
				// windows and unix separators
				sConfigFileName = sCodeBase + "tq.properties";
			} else if (sVolatileDataFolder.toLowerCase().startsWith("http:")) {
				sConfigFileName = sVolatileDataFolder + "tq.properties";
			} else {
				// The volatile data folder is a local path here, so it becomes a file: URL and the
				// config file is read from that folder; sCodeBase is replaced, not extended.
				sCodeBase = "file:" + sVolatileDataFolder;
				// Environment not set, Getting path locally
				sConfigFileName = sCodeBase + "tq.properties";
			}

			ConfigFile cfFile = new ConfigFile(sConfigFileName);
			cfFile.openFile();

			// Read appropriate information to get the path to the resources
			// object (URL) or a file containing the path to the .XML file
			sResourcesFolder = cfFile.getString("Resources");
			String sTimeZone = cfFile.getString("Timezone");
			sDOSUserName = cfFile.getString("DOSUserName");
			sSingleMachine = cfFile.getString("SingleMachine");
			// A missing Timezone entry falls back to the default time zone; if that lookup throws,
			// OurTimeZone is set to null.
			if (sTimeZone == null) {
				try {
					sTimeZone = (Calendar.getInstance().getTimeZone()).getID();
				} catch (Exception e) {
					TQDebug.TQLogger.severe(
							"Error: Unable to retrieve time zone.");
				}
			}
			DateUtility.OurTimeZone = sTimeZone;

			// Parse the folder from resource path (as read from
			// tq.properties) and add it to sCodeBase

			if (sResourcesFolder != null) {
				// Only a relative resource folder starting with ./ or .\ is
				// appended (without the leading .) directly to the codebase;
				// any other local path replaces the codebase, and an http or
				// file url is used as it is.
				if ((!(sResourcesFolder.toLowerCase().startsWith("http:")))
						&& (!(sResourcesFolder.toLowerCase()
								.startsWith("file:")))) {
					// "./lessons/" appended to "file:C:\tq\" gives "file:C:\tq\lessons/", which
					// localString then passes through; a bare "./" keeps the codebase as it is.
					if ((!sResourcesFolder.equals("./"))
							&& (sResourcesFolder.startsWith("./"))) {
						sCodeBase += sResourcesFolder.substring(2);
						sCodeBase = UnixNames.localString(sCodeBase);
					} else if ((!sResourcesFolder.equals(".\\"))
							&& (sResourcesFolder.startsWith(".\\"))) {
						sCodeBase += sResourcesFolder.substring(2);
						sCodeBase = UnixNames.localString(sCodeBase);
					} else {
						// A bare "./" matched neither branch above and leaves sCodeBase unchanged;
						// any other local path, absolute or not, replaces the codebase with a
						// file: URL.
						if ((!sResourcesFolder.equals("./"))) {
							sCodeBase = "file:" + sResourcesFolder;
						}
					}
				} else {
					// An http: or file: resource folder is taken as the whole codebase, dropping
					// whatever was derived above.
					sCodeBase = sResourcesFolder;
				}
			}

			// If sCodeBase does not end with "/", add it
			if (!sCodeBase.endsWith("/") && !sCodeBase.endsWith("\\")) {
				if (UnixNames.bUnixSystem) {
					sCodeBase = sCodeBase + "/";
				} else {
					sCodeBase = sCodeBase + "\\";
				}
			}

			// Set the codebase finally
			ClientPanel.sCodeBase = sCodeBase;

			// Set up the RES object; this must be done before any resource
			// string is read
			RES.sResourceFileName = sCodeBase + "resources.xml";
			// RES must be parsed before the RES.s call below and before any other resource string
			// is read.
			RES.parse();

			sWebSiteAddress = cfFile.getString("WebSite");
			if (sWebSiteAddress == null) {
				sWebSiteAddress = RES.s("http://www.typequick.com.au");
			}
			// Debug preferences are read before the file is closed; loadStatus is called after
			// closeFile with the same ConfigFile object.
			loadDebugPreferences(cfFile);
			cfFile.closeFile();
			// An applet passes no local folder to the debug status, so no local volatile folder is
			// used for it.
			TQDebug.loadStatus(cfFile, (isApplet ? null : sVolatileDataFolder),
					"TQClient");
		} catch (Exception ee) {
			TQDebug.printStackTrace(ee);
			TQOptionPane
					.showError(
							"The tq.properties file was not found or was invalid.\n"
									+ "This file needs to be created or a re-install done.",
							"TQClient");
			// Any exception while reading tq.properties or resources.xml, including a null
			// VolatileDataFolder, ends the program here.
			exit(0, true);
			return;
		}

	}

	
}
