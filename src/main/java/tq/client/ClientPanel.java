/*
 * Runs the typing-tutor client window from server search to lesson results. The static
 * prepareCodebase must run before any panel is built, because it reads the install and config
 * properties that set sCodeBase, the resource strings and the wait limits. jbInit builds the
 * menus, logo and status bar and starts a LocateServerThread. delayedInit takes that thread's
 * connection, logs in, and loads products, preferences and the lesson list. Lessons start through
 * a ProcessResults thread, the licence check and StartRunCallback; finished parts save through
 * runSQLThread, which keeps at most one deferred SQL writer.
 */
package tq.client;
import java.awt.BorderLayout;
import java.awt.Component;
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
import java.io.InputStream;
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
import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import java.applet.AppletContext;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.net.MalformedURLException;
import java.text.NumberFormat;
import javax.swing.JComponent;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MenuEvent;
import tq.TQServerConnection.util.LicenceDlg;
import tq.TQServerConnection.util.StudentExportImport;
import tq.TQServerConnection.util.UserChangePassword;
import tq.inpdev.KeyBoard;
import tq.inpdev.MappingsParser;
import tq.inpdev.keyItem;
import tq.objects.BaseLessonObject;
import tq.objects.BaseLessonTextObject;
import tq.objects.TextMixer;
import tq.objects.audioObject;
import tq.objects.imageTextLine;
import tq.objects.imageTextScript;
import tq.objects.layoutList;
import tq.objects.lessonAutoRun;
import tq.objects.lessonScore;
import tq.objects.lessonTextTest;
import tq.objects.scrollObject;
import tq.respanel.TQResultPanel;
import tq.utils.AboutBox;
import tq.utils.BaseParseObject;
import tq.utils.BrowserLauncher;
import tq.utils.ImagePanel;
import tq.utils.LessonParser;
import tq.utils.LessonsParser;
import tq.utils.Licence;
import tq.utils.TQHelp;
import tq.utils.TQWarningPane;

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
	/**
	 * Lower-cased os.name, filled in only when getEnvVars runs; it stays empty until then.
	 */
	public String OS = "";

	/**
	 * Lesson parser made by StartRunCallback, which selectPanel hands to each new
	 * SkillEvaluatorPanel. continueLessons parses into a local of the same name and leaves this
	 * one alone.
	 */
	TypeQuickParser parser;

	public ClientPanel me = this;

	/**
	 * Install properties, set only while prepareCodebase reads VolatileDataFolder and set back to
	 * null straight afterwards, so the field is null at any other time.
	 */
	public static Properties TQClientProps;

	// Timing constants
	private final static long SHUTDOWN_WAIT_LIMIT = 30000;

	/**
	 * Default wait, in milliseconds, for a deferred SQL writer or the scene thread, used by
	 * runSQLThread and shutdownWindow.
	 */
	private final static long QUERY_WAIT_LIMIT = 60000;

	/**
	 * Default wait, 60 s, used by jMenuFileLogout_actionPerformed while it polls for tScene to
	 * clear.
	 */
	private final static long LOGOUT_WAIT_LIMIT = 60000;

	/**
	 * Working limits that loadDebugPreferences may replace from the client.*waitlimit config keys.
	 * Text that does not parse, zero or a negative value brings back the constant, so these limits
	 * stay positive.
	 */
	private static long lShutdownWaitLimit = SHUTDOWN_WAIT_LIMIT;

	private static long lQueryWaitLimit = QUERY_WAIT_LIMIT;

	private static long lLogoutWaitLimit = LOGOUT_WAIT_LIMIT;

	// Panels on display
	private static final int PANEL_LOGO = 0;

	/**
	 * Panel codes read by the switch in selectPanel's runnable; any code it does not list,
	 * PANEL_HTML included, shows htmlPanel. Only PANEL_OPTIONS is public.
	 */
	public static final int PANEL_OPTIONS = 1;

	private static final int PANEL_LESSON = 2;

	private static final int PANEL_REPORT = 3;

	private static final int PANEL_RESULTS = 4;

	private static final int PANEL_SKILLEVALUATOR = 5;

	private static final int PANEL_HTML = 6;

	/**
	 * Code of the panel last put on show by selectPanel's event-thread runnable;
	 * jMenuLessonStop_actionPerformed checks it for PANEL_HTML.
	 */
	int iCurrentPanel;

	/**
	 * Code asked for by the latest selectPanel call. The queued runnable reads it when it runs, so
	 * two quick calls both end up showing the second panel.
	 */
	int iNextPanel;

	// Screen info
	Dimension sDim;

	// Automatic student login information
	public static String sAutoLoginID;

	/**
	 * Auto-login values: validateAutoLogin trims the ID, falls back to the ID as password and
	 * turns a blank full name into null. delayedInit may fill all three from the system account
	 * and clears them after a successful AutoLogon.
	 */
	public static String sAutoLoginPassword;

	public static String sAutoLoginFullName;

	// SCORM related - keep track of student(user) activities
	public static String sScormProduct;

	/**
	 * Short names that delayedInit looks up in the product list and the course's lesson files when
	 * bIsScorm is set, so that one named part starts straight after login.
	 */
	public static String sScormCourse;

	public static String sScormLesson;

	public static String sScormPart;

	/**
	 * Static and read by jbInit, so it must be set before the panel is built. When true, no menu
	 * bar is attached and results go to JSMainWindow's WriteResults.
	 */
	public static boolean bIsScorm;

	public static String sScormAPI;

	/**
	 * Page window whose WriteResults function receives four strings: the target or maximum score,
	 * a zero, the normalized score and the score.
	 */
	public static JSObject JSMainWindow;

	/**
	 * Set by saveResults once it has passed results to the page.
	 */
	public static boolean bScormSavedResults = false;

	// Runtime mode
	private static Frame AppletFrame;

	/**
	 * The constructor sets exactly one of ParentAsFrame and ParentAsApplet, according to
	 * RunningAsApplet.
	 */
	private static JFrame ParentAsFrame;

	private static JApplet ParentAsApplet;

	/**
	 * Owner for dialogs and the wait cursor: the frame passed in for an applet, or the
	 * application's own frame.
	 */
	protected static Frame ParentForUI;

	/**
	 * Static, so the most recently built panel decides the mode for exit and the other static
	 * code.
	 */
	public static boolean isApplet;

	/**
	 * Passed to exit as bStopped; while false, an applet shows the closing message.
	 */
	private boolean bIsStopped;

	/**
	 * Set by shutdownWindow. endedLesson then skips all result handling, waits use the shutdown
	 * limit, and the macOS quit handler reports the quit as handled.
	 */
	private boolean bShuttingDown;

	/**
	 * While true, delayedInit waits in 10 ms steps before it logs in.
	 */
	boolean bMinimised;

	// Config file
	protected static String sConfigFileName = null;

	/**
	 * Base URL string for resources, lessons and images; after prepareCodebase it always ends in a
	 * separator.
	 */
	public static String sCodeBase;

	/**
	 * Folder named by VolatileDataFolder in the install properties, given a trailing separator by
	 * prepareCodebase.
	 */
	public static String sVolatileDataFolder;

	/**
	 * Address opened by Help > website: the WebSite config value, or a resource string when that
	 * key is missing.
	 */
	private static String sWebSiteAddress;

	// Locate server
	private static LocateServerThread lsThread;

	/**
	 * Time the current server search began; delayedInit measures from it to keep the logo up for
	 * about three seconds.
	 */
	private long lStartConnectTime;

	/**
	 * Set after the first pass through delayedInit, so later logins skip the logo wait.
	 */
	private boolean bHaveLoggedIn = false;

	private JPanel jPanelStatus = new JPanel();

	JLabel statusBar = new JLabel();

	/**
	 * Latest text handed to updateStatus. Queued updates read it when they run, so each one shows
	 * the newest text.
	 */
	String sNextStatusText;

	/**
	 * Shared with LocateServerThread; in delayedInit its height sets the status bar's height.
	 */
	JButton jButtonLocateServerCancel = new JButton();

	private BorderLayout borderLayoutMain = new BorderLayout();

	private BorderLayout borderLayoutStatus = new BorderLayout();

	LogoPanel lPanel;

	public OptionListPanel olPanel;

	public LessonPanel tqPanel;

	public TQServerConnection TQServer;

	/**
	 * Receives the error text from Logon, AutoLogon and RequestUseOfProduct.
	 */
	private StringBuffer sbTQServerError = new StringBuffer("");

	// User details
	public String sUserLoginID = "";

	/**
	 * Full name from TQAccounts, null while no one is logged in; the Logout item logs in instead
	 * while it is null.
	 */
	public String sUserName = null;

	/**
	 * Non-null only while a progress report is on show; jMenuLessonResultsShow_actionPerformed
	 * builds a new one only when it is null.
	 */
	AnalysisPanel resultsPanel;

	ReportPanel reportPanel;

	public SkillEvaluatorPanel skillevaluatorPanel;

	/**
	 * Set by the constructor when the product name contains ske. It renames the lesson menus to
	 * tests and sends StartRunCallback to the skill evaluator panel.
	 */
	public static boolean IsSkillEvaluator = false;

	public static boolean IsSKECertification = false;

	/**
	 * Set by StartErrorCallback when a skill evaluator test has to run as a demo, and cleared at
	 * each lesson start.
	 */
	public boolean IsSkillDemo = false;

	/**
	 * Made by delayedInit after login when IsSKECertification is set.
	 */
	public Certification CertificationObject;

	public HTMLPanel htmlPanel;

	/**
	 * Per-key report data filled from keyData by saveResults or computeReportResults and handed to
	 * the report panels; all three are null when there is none.
	 */
	private String[] charNames;

	private double[][] daWPM;

	private double[][] daErrorRate;

	/**
	 * Cleared by finishedLesson, endedLesson and LoadPersistentCourseData. If it is set on a
	 * report part, continueLessons uses the bonus message as the part's title and status.
	 */
	protected boolean bBonusAvailable;

	// Student preferences
	public ServerProperties sqlProperties;

	/**
	 * Turns on the logging in generateSpeedPraise and generateAccuracyPraise; set from
	 * client.logall or client.praise.
	 */
	private static boolean bPraiseLogging;

	/**
	 * Preferences for the current product and course; ProcessPreferences copies them into the p*
	 * fields and into static lesson settings.
	 */
	public ArrayList alCurrentPreferences;

	/**
	 * Lesson list kept by the HTML and skill evaluator branches of StartRunCallback; the default
	 * branch and continueLessons use locals of the same name.
	 */
	public lessonList pLessonList;

	/**
	 * PreferenceItems that ProcessPreferences finds by name; an item that is missing is null, and
	 * its setting takes or keeps a default.
	 */
	private PreferenceItem pLongLesson;

	private PreferenceItem pOneSpace;

	private PreferenceItem pEnterKey;

	private PreferenceItem pInputDevice;

	private PreferenceItem pWordPerMinute;

	/**
	 * True for words per minute, false for keys per minute; it keeps its value when the
	 * WordPerMinute preference is missing.
	 */
	private boolean bWordPerMinute;

	private PreferenceItem pTargetSpeed;

	private PreferenceItem pTargetAudience;

	private PreferenceItem pControlSounds;

	private PreferenceItem pErrorBeep;

	/**
	 * MapKeys preference, naming the file LoadMappingsFile reads for lessons whose bMapKeys is
	 * set.
	 */
	private PreferenceItem pKeyMappingFile;

	// Current data
	private String sCommandLineShortProduct;

	/**
	 * Selected product and course; LoadStudentPreferences keeps them both null or both set, and
	 * EnableMenus checks them.
	 */
	public ProductUnit currentProduct;

	public CourseUnit currentCourse;

	/**
	 * Selected lesson and part, set by the lesson list loaders, the chooser callbacks and the move
	 * to the next part.
	 */
	public LessonItem liCurrentLesson;

	public LessonPartItem lpiCurrentPart;

	/**
	 * ID of the last part the student completed in this course, loaded from its Summary table;
	 * zero means the course has not been started.
	 */
	public int iPartsCompleted;

	public boolean bDemoMode; /*
								 * true if the current lesson is to be run in
								 * demo mode.
								 */

	private boolean bStudentStoppedLesson;

	/**
	 * Folder one above the course folder, ending in \..\, under which LoadCourseKeyboard finds
	 * keyboard layouts.
	 */
	public String sCurrentProductRoot;

	/**
	 * Folder of the current lesson; sCurrentSourceFile adds the unit folder and the part's file to
	 * it.
	 */
	public String sCurrentLessonRoot;

	/**
	 * Full path of the part file being run; selectPanel also turns it into the URL for a new
	 * HTMLPanel.
	 */
	private String sCurrentSourceFile;

	public boolean bHaveLessonList; /*
									 * true once the lesson list has been
									 * loaded
									 */

	// Help page
	public String sHelpPage = "typequick_client_program";

	// Current product progress
	public ProductList listProducts;

	/**
	 * Parsed lessons.xml of the current course, holding the lessons and, after LoadLessonParts,
	 * their parts.
	 */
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

	/**
	 * Put in the File menu only when no auto-login ID is left after validateAutoLogin at startup.
	 */
	JMenuItem jMenuFileLogin = new JMenuItem();

	/**
	 * After a failed applet login, delayedInit relabels it Login and its listener logs in;
	 * EnableMenus puts the Logout label back.
	 */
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

	/**
	 * Replaced from the SingleMachine config key; EnableMenus enables Synchronize Data only for
	 * the exact text true.
	 */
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
		// An ID that is null or only spaces turns auto-login off; otherwise the ID is trimmed and
		// the other two values mended. Example: ID " s1 ", password "  " and full name "" become
		// "s1", "s1" and null.
		if ((sAutoLoginID != null) && (sAutoLoginID.trim().length() != 0)) {
			sAutoLoginID = sAutoLoginID.trim();
			if ((sAutoLoginPassword == null)
					|| (sAutoLoginPassword.length() == 0)
					|| (sAutoLoginPassword.trim().length() == 0)) {
				TQDebug.TQLogger.warning("AutoLoginPassword "
						+ sAutoLoginPassword + " is invalid."
						+ "Setting it to the AutoLoginID.");
				// The password falls back to the already-trimmed ID.
				sAutoLoginPassword = sAutoLoginID;
			}

			// A null full name stays null; only an empty or blank one is logged and reset.
			if ((sAutoLoginFullName != null)
					&& ((sAutoLoginFullName.length() == 0) || (sAutoLoginFullName
							.trim().length() == 0))) {
				TQDebug.TQLogger.warning("AutoLoginFullName "
						+ sAutoLoginFullName + " is invalid."
						+ "Resetting it to null.");
				sAutoLoginFullName = null;
			}
		} else {
			// Only a blank ID is logged as severe; an absent one is simply left null.
			if (sAutoLoginID != null) {
				TQDebug.TQLogger.severe("AutoLoginID " + sAutoLoginID
						+ " is invalid." + "Resetting it to null.");
			}
			// Set the AutoLoginID as null (and so the AutoLogin will not occur)
			sAutoLoginID = null;
		}

		// Always returns 0; both callers ignore the result.
		return 0;
	}

	// Get the environment variables
	public Properties getEnvVars() throws Throwable {
		Process p = null;
		Properties envVars = new Properties();
		Runtime r = Runtime.getRuntime();
		// Storing the OS name in the OS field is a side effect of this call.
		OS = System.getProperty("os.name").toLowerCase();

		// The command that lists the environment depends on the OS name: "windows 9x" runs
		// command.com, any other Windows runs cmd.exe, and any other OS name is treated as unix
		// and runs "env".
		if (OS.indexOf("windows 9") > -1) {
			p = r.exec(new String[] { "command.com", "/c", "set" });
		} else if ((OS.indexOf("nt") > -1)
				|| (OS.indexOf("windows") > -1)) {
			p = r.exec(new String[] { "cmd.exe", "/c", "set" });
		} else {
			p = r.exec(new String[] { "env" });
		}

		// Reads the child's output one NAME=value line at a time; only the first '=' splits, so a
		// value may hold more. Example: PATH=a=b gives key PATH and value a=b.
		BufferedReader br = new BufferedReader(new InputStreamReader(p
				.getInputStream()));
		String line;
		while ((line = br.readLine()) != null) {
			int idx = line.indexOf('=');
			// Skip continuation lines of multi-line values
			if (idx < 0) {
				continue;
			}
			String key = line.substring(0, idx);
			String value = line.substring(idx + 1);
			envVars.setProperty(key, value);
		}
		br.close();
		// Waits for the child to exit only after its output is fully read; the environment is then
		// complete.
		p.waitFor();
		// A name listed twice keeps its later value, since setProperty replaces the earlier one.
		return envVars;
	}

	/**
	 * Construct the panel
	 */

	public ClientPanel(Object ParentObject, String sCommandLineShortProduct,
			Frame ParentFrame, boolean RunningAsApplet) {
		super();

		this.sCommandLineShortProduct = sCommandLineShortProduct;

		// The static AppletFrame takes ParentFrame even when it is null, as it is for the
		// no-argument constructor.
		AppletFrame = ParentFrame;

		isApplet = RunningAsApplet;

		// The casts need ParentObject to be a JApplet for an applet and a JFrame otherwise; any
		// other object throws ClassCastException here.
		if (isApplet) {
			ParentAsApplet = (JApplet) ParentObject;
			ParentForUI = AppletFrame;
			// TQOptionPane holds its own static copies of the mode, the parent and the iconified
			// flag, which it uses for its dialogs.
			TQOptionPane.bIsApplet = true;
			TQOptionPane.bIsIconised = false;
			TQOptionPane.ParentAsApplet = ParentAsApplet;
		} else {
			ParentAsFrame = (JFrame) ParentObject;
			// Help windows open over this panel's own frame; an applet's stay without an owner.
			HelpCallerFrame = ParentAsFrame;
			ParentForUI = ParentAsFrame;
			TQOptionPane.ParentAsFrame = ParentAsFrame;
			TQOptionPane.bIsIconised = false;

			// Respond to icon/de-icon event of MainFrame.
			WindowStateListener listener = new WindowStateListener() {
				// Acts only on the change from iconified to not iconified, tested with bit masks
				// because the state may also hold maximized bits; an iconified TQOptionPane dialog
				// is then restored to NORMAL.
				public void windowStateChanged(WindowEvent e) {
					// Intercept de-iconified event. Un-iconify any dialogs that
					// are open.
					if (((e.getNewState() & Frame.ICONIFIED) == 0)
							&& ((e.getOldState() & Frame.ICONIFIED) > 0)) {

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

			// ParentForUI is the same frame as ParentAsFrame in this branch.
			ParentForUI.addWindowStateListener(listener);
		}

		// Any product name containing "ske", in any case, turns on skill evaluator mode; a null
		// product name (none on the command line) leaves it off.
		if ((sCommandLineShortProduct != null)
				&& (sCommandLineShortProduct.toLowerCase().indexOf("ske") >= 0)) {
			// Nothing in this class sets IsSkillEvaluator back to false; it is static, so it stays
			// on for any later panel too.
			IsSkillEvaluator = true;
		}

		// jbInit reads sCodeBase and RES, so prepareCodebase must already have run.
		jbInit();
	}

	/**
	 * No-parameter constructor: a standalone panel with a frame of its own and no product given.
	 */

	public ClientPanel() {
		// Builds a standalone panel on a fresh JFrame with no product and no separate parent
		// frame; ParentForUI becomes that JFrame.
		this(new JFrame(), null, null, false);
	}

	/**
	 * prepareCodebase: To setup the Config file.
	 * 
	 * @param sCodeBase
	 *            the codebase the install properties are read from, or null
	 */
	public static void prepareCodebase(String sCodeBase) {
		// sResourcesFolder keeps the Resources value from tq.properties for the codebase step
		// further down.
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

			// Only one of the URL stream and the file stream is used, depending on whether a
			// codebase was given.
			URL urlProperties = null;
			fInstallProperties = null;
			FileInputStream fisInstallProperties = null;

			// With a codebase the install file is read from codebase + tqinstall.properties, so
			// the codebase must end in a separator; without one it is read from the working
			// folder.
			if (sCodeBase != null)
			{
				urlProperties = new URL(sCodeBase + "tqinstall.properties");
				InputStream isInstallProperties = urlProperties.openStream();
				TQClientProps.load(isInstallProperties);
				isInstallProperties.close();
			}
			else
			{
				fInstallProperties = new File("tqinstall.properties");
				fisInstallProperties = new FileInputStream(fInstallProperties);
				TQClientProps.load(fisInstallProperties);
			}

			// Only VolatileDataFolder is taken from the install properties; every other entry is
			// dropped with the Properties object below.
			sVolatileDataFolder = TQClientProps
					.getProperty("VolatileDataFolder");
			// The properties object is released straight away; TQClientProps is null from here on.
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

			// exit ends the JVM for an application; for an applet it shows a closing message and
			// returns, so the return stops the rest of setup.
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
			// Adds the separator for the system when neither kind ends the folder. Example: C:\tq
			// becomes C:\tq\ on Windows and /opt/tq becomes /opt/tq/ on unix.
			if (!sVolatileDataFolder.endsWith("/")
					&& !sVolatileDataFolder.endsWith("\\")) {
				if (UnixNames.bUnixSystem) {
					sVolatileDataFolder = sVolatileDataFolder + "/";
				} else {
					sVolatileDataFolder = sVolatileDataFolder + "\\";
				}
			}

			// Three ways to locate tq.properties: beside an http or file codebase when the
			// volatile folder is ./ or .\; inside an http volatile folder; otherwise the volatile
			// folder becomes a file: codebase. Example: folder /var/tq/ and no codebase give
			// file:/var/tq/tq.properties.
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
				// This changes the parameter sCodeBase, which hides the static field of the same
				// name; the field is set only after the resources step below.
				sCodeBase = "file:" + sVolatileDataFolder;
				// Environment not set, Getting path locally
				sConfigFileName = sCodeBase + "tq.properties";
			}

			// ConfigFile receives the URL-style name built above.
			ConfigFile cfFile = new ConfigFile(sConfigFileName);
			cfFile.openFile();

			// Read appropriate information to get the path to the resources
			// object (URL) or a file containing the path to the .XML file
			sResourcesFolder = cfFile.getString("Resources");
			// The DOSUserName and SingleMachine values replace the static defaults on every run of
			// prepareCodebase.
			String sTimeZone = cfFile.getString("Timezone");
			sDOSUserName = cfFile.getString("DOSUserName");
			sSingleMachine = cfFile.getString("SingleMachine");
			// Without a Timezone key the JVM's default zone ID is used; if reading that fails, the
			// logged error leaves DateUtility.OurTimeZone null.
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
					// Only a relative folder longer than ./ or .\ is appended to the codebase
					// after its two leading characters are removed; the full result then goes
					// through UnixNames.localString.
					if ((!sResourcesFolder.equals("./"))
							&& (sResourcesFolder.startsWith("./"))) {
						// Example: codebase file:/opt/tq/ and Resources ./res/ give
						// file:/opt/tq/res/ before localString.
						sCodeBase += sResourcesFolder.substring(2);
						sCodeBase = UnixNames.localString(sCodeBase);
					} else if ((!sResourcesFolder.equals(".\\"))
							&& (sResourcesFolder.startsWith(".\\"))) {
						sCodeBase += sResourcesFolder.substring(2);
						sCodeBase = UnixNames.localString(sCodeBase);
					} else {
						// A bare ./ leaves the codebase as it is; any other local path, such as
						// D:\res, becomes file:D:\res.
						if ((!sResourcesFolder.equals("./"))) {
							sCodeBase = "file:" + sResourcesFolder;
						}
					}
				} else {
					// An http or file Resources value replaces the codebase outright.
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
			// resources.xml is read from the final codebase, once it has its trailing separator
			// and the static field is set.
			RES.parse();

			sWebSiteAddress = cfFile.getString("WebSite");
			if (sWebSiteAddress == null) {
				// Without a WebSite key the address comes from a resource string.
				sWebSiteAddress = RES.s("http://www.typequick.com.au");
			}
			// The wait limits and logging flags are read while the config file is still open.
			loadDebugPreferences(cfFile);
			cfFile.closeFile();
			// Applets give TQDebug no folder; applications give it the volatile data folder.
			TQDebug.loadStatus(cfFile, (isApplet ? null : sVolatileDataFolder),
					"TQClient");
		} catch (Exception ee) {
			TQDebug.printStackTrace(ee);
			TQOptionPane
					.showError(
							"The tq.properties file was not found or was invalid.\n"
									+ "This file needs to be created or a re-install done.",
							"TQClient");
			// Any exception in this second stage, config or resources alike, is reported as a
			// missing or invalid tq.properties, and setup stops as above.
			exit(0, true);
			return;
		}

	}

   //Component initialization
   public void jbInit()
   {
      URL urlIconName=null;
      Image imageIcon = null;
      try
      {
         String sIconBaseName=null;
         // The icon name keeps the first letter only if it is b, p or t, ignoring case, and uses e
         // otherwise, followed by the rest of the product name unchanged. Example: Bxy gives
         // bxy32.gif, Kxy gives exy32.gif; no product gives tqclient32.gif.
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
         // The path is built with backslashes and passed through UnixNames.localString, as every
         // path in this class is.
         urlIconName=new URL(UnixNames.localString((sCodeBase + "images\\"+sIconBaseName+"32.gif")));
         imageIcon = Toolkit.getDefaultToolkit().createImage(urlIconName);
         // Any exception while building the name, URL or image is swallowed by the empty catch,
         // leaving the frame's default icon.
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
      // A null lookup, or one that returns the key itself, counts as no entry, and the built-in
      // comma-separated list goes to TextMixer instead.
      String sNaughtyWords = RES.s("naughtywords");
      if ((sNaughtyWords==null)||(sNaughtyWords.equalsIgnoreCase("naughtywords")))
      {
         sNaughtyWords ="gvdl,dvou,tiju,ebno,bstf,hpe,btt,ifmm";
      }
      TextMixer.loadNaughtyWords(sNaughtyWords);
      // add listeners
      if (isApplet)
      {
         // For an applet, focus given to the applet is passed on to whichever panel is in the
         // centre.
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
            // Closing the window goes through the same shutdown as File > Exit, which closes the
            // server connection through LocateServerThread before the JVM exits.
            public void windowClosing(WindowEvent e)
            {
               // clean up & close
               this_windowClosing(e);
            }
         });
      }
      // Must run before the File menu is built, because the Login item is added only when no
      // auto-login ID remains.
      validateAutoLogin();

      statusBar.setText(RES.s("Loading..."));
      statusBar.setOpaque(true);
      // Starts in the idle look: white bar with left-aligned plain 16-point text.
      pickStatusView(false);


      //setup file menu
      jMenuFile.setText(RES.s("File"));

      jMenuFile.add(jMenuFileProficiency);
      jMenuFileProficiency.setText(RES.s("Proficiency Statement"));
      // These File items start disabled; EnableMenus turns them on once a student is logged in.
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
      // the import reloads the preferences and the lesson list afterwards
      jMenuFileImportStudent.addActionListener(new ImportStudentActionListener(this));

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
      // With an auto-login ID the separate Login item is never added, so the Logout item's
      // listener is the only way to log in again.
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
      // The Logout item itself stays enabled here; DisableMenus and EnableMenus decide its state
      // later.
      jMenuFileLogout.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // after a failed applet login this item reads "Login" (delayedInit) and logs in again
            if (sUserName == null)
               jMenuFileLogin_actionPerformed(e);
            else
            jMenuFileLogout_actionPerformed(e);
         }
      });

      // no exit option in the menu on Mac
      if(!isApplet )
      {
         // Exit is added only for applications not on macOS; there, the application menu's Quit
         // reaches jMenuFileExit_actionPerformed through AppleHook.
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
         // With the skill evaluator, the Lesson menu and its items are worded as tests.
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
      // Stop stays disabled until a lesson or test starts; StartRunCallback and
      // jMenuLessonContinue_actionPerformed turn it on.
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
      // About is added everywhere but macOS, where AppleHook's handleAbout calls the same action.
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
         // Applications start with the whole menu bar disabled; the lesson branch of
         // StartRunCallback enables it.
         jMenuBar.setEnabled(false);
      }

      // setup menu listeners
      jMenuFile.addMenuListener(this);
      jMenuLesson.addMenuListener(this);
      jMenuHelp.addMenuListener(this);

      this.setLayout(borderLayoutMain);
      // Under SCORM no menu bar is attached and DisableMenus is not called here.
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
         // Turns most items off until EnableMenus runs after login; Stop, Exit and the menu bar
         // itself are left as they are.
         DisableMenus();
      }
      // add logo center panel

      lPanel =new LogoPanel(this,sCodeBase,sCommandLineShortProduct);
      // The logo panel loads its images at once, because it is on show while the server is being
      // located.
      lPanel.setAspectRatio(false);
      lPanel.loadImages();

      jPanelStatus.setBackground(Color.white);
      jPanelStatus.setLayout(borderLayoutStatus);
      jButtonLocateServerCancel.setText(RES.s("Cancel"));
      jPanelStatus.add(statusBar,BorderLayout.CENTER);
      jPanelStatus.add(jButtonLocateServerCancel,BorderLayout.EAST);

      // now add panels to main panel
      this.add(lPanel,BorderLayout.CENTER);
      this.add(jPanelStatus,BorderLayout.SOUTH);

      this.revalidate();
      this.repaint();
      lStartConnectTime = System.currentTimeMillis();
      // The search runs on its own thread, sharing the status bar and the Cancel button;
      // delayedInit later reads its bSuccess and TQServer.
      lsThread = new LocateServerThread(ParentForUI, this, ParentAsApplet,statusBar,
          jButtonLocateServerCancel,sConfigFileName);
      lsThread.start();
   }

   private void checkFirewallIssue()
   {
      // Applets skip the check; an application in single-machine mode is told to let the local
      // server program through any firewall.
      if (isApplet) return;
      // check if single machine mode and tell user about firewall issue
      ConfigFile cfFile=new ConfigFile(sConfigFileName);
      cfFile.openFile();
      // A fresh ConfigFile is opened on each call; any value starting with true, ignoring case,
      // shows the note.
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
    

    
    protected void delayedInit(){
    	// Uses the connection found by LocateServerThread; if the search failed, the firewall note
    	// is shown and the program exits.
    	if(lsThread.bSuccess)
    		TQServer = lsThread.TQServer;
    	else{
    		checkFirewallIssue();
    		TQDebug.TQLogger.severe("Unable to locate server!");
			// For an applet exit returns, so this return keeps the rest from running without a
			// server.
			ClientPanel.exit(0, bIsStopped);
			return;
    	}
    	// The server properties supply the bAutoLoginEnabled, bRequiresPassword and bIsTQUSB flags
    	// read later; a failed load ends the program.
    	sqlProperties=new ServerProperties(TQServer);
    	if(!sqlProperties.loadProperties()){
    		TQDebug.TQLogger.severe("Unable to load server properties!");
			ClientPanel.exit(0, bIsStopped);
			return;    		
    	}

    	// Auto-login from the system account is tried only when no ID came from outside and the
    	// server allows it. All three values get the same name, and any exception or error falls
    	// back to the Java user.name property.
    	if(ClientPanel.sAutoLoginID==null && sqlProperties.bAutoLoginEnabled){     
    		
        	// Take the login name from the configured environment variable on Windows, otherwise from the Java user name
        	try{
       
            	// On Windows, a DOSUserName other than USERNAME names the environment variable to
            	// read; an unset or empty variable falls back to user.name, as does any other OS.
            	if(System.getProperty("os.name").toLowerCase().indexOf("win")>=0){
            		if(ClientPanel.sDOSUserName.toUpperCase().compareTo("USERNAME")!=0){
            			// getEnvVars starts a shell to list the environment; anything it throws
            			// lands in the two catches below.
            			Properties dos = this.getEnvVars();
            			String s = dos.getProperty(ClientPanel.sDOSUserName);
            			if(s!=null && s.compareTo("")!=0){
            				ClientPanel.sAutoLoginFullName=s;
            				ClientPanel.sAutoLoginPassword=s;
            				ClientPanel.sAutoLoginID=s;
                		}
            			else{
            				ClientPanel.sAutoLoginFullName=System.getProperty("user.name");
        	        		ClientPanel.sAutoLoginPassword=ClientPanel.sAutoLoginFullName;
        	        		ClientPanel.sAutoLoginID=ClientPanel.sAutoLoginFullName;           				
            			}
            		}else{
	        			ClientPanel.sAutoLoginFullName=System.getProperty("user.name");
		        		ClientPanel.sAutoLoginPassword=ClientPanel.sAutoLoginFullName;
		        		ClientPanel.sAutoLoginID=ClientPanel.sAutoLoginFullName;           		
            		}
        		}else{
        			ClientPanel.sAutoLoginFullName=System.getProperty("user.name");
	        		ClientPanel.sAutoLoginPassword=ClientPanel.sAutoLoginFullName;
	        		ClientPanel.sAutoLoginID=ClientPanel.sAutoLoginFullName;           			
        		}
        	
            }catch(Exception e){
            	ClientPanel.sAutoLoginFullName=System.getProperty("user.name");
        		ClientPanel.sAutoLoginPassword=ClientPanel.sAutoLoginFullName;
        		ClientPanel.sAutoLoginID=ClientPanel.sAutoLoginFullName;           	
            }
        	catch(Throwable ee){
            	ClientPanel.sAutoLoginFullName=System.getProperty("user.name");
        		ClientPanel.sAutoLoginPassword=ClientPanel.sAutoLoginFullName;
        		ClientPanel.sAutoLoginID=ClientPanel.sAutoLoginFullName;           	
            }
        	// A blank name turns auto-login off; otherwise the Logout item is hidden and disabled
        	// on the event thread.
        	if(ClientPanel.sAutoLoginID.trim().length()==0){
        		ClientPanel.sAutoLoginID=null;
        		ClientPanel.sAutoLoginPassword=null;
        		ClientPanel.sAutoLoginFullName=null;
        		TQDebug.TQLogger.severe("Unable to extract a valid username from the system! Unable to perform AutoLogin");
        	}else{
        		Runnable updateButton=new Runnable(){
        			public void run(){
        				jMenuFileLogout.setEnabled(false); 
        				jMenuFileLogout.setVisible(false);
        			}
        		};
        		SwingUtilities.invokeLater(updateButton);
        		
        		// Trims the new ID and mends the password and full name.
        		validateAutoLogin();
        	}
    	}
    	
    	// Made only after the server is found; it receives the codebase, the command-line product
    	// and the mode.
    	olPanel = new OptionListPanel(this,sCodeBase,sCommandLineShortProduct, isApplet); 

    	
       // The status bar gets the Cancel button's height and no width, so the BorderLayout centre
       // gives it the remaining space.
       Dimension dStatus=new Dimension(0, jButtonLocateServerCancel.getHeight());
       statusBar.setMinimumSize(dStatus);
       statusBar.setPreferredSize(dStatus);
       updateStatus(RES.s("Located server"));       
       
       
       // On the first pass the logo stays up about three seconds from the start of the search, or
       // 100 ms more if the search took longer. Example: found after 1200 ms gives an 1800 ms
       // sleep.
       if(!bHaveLoggedIn){
        long lConnectTime=(System.currentTimeMillis()-lStartConnectTime);
        int iWaitTime;
        if(lConnectTime > 3000)
        	iWaitTime=100;
        else
        	iWaitTime=(int)(3000-lConnectTime);
        
    	 try{
    		 Thread.sleep(iWaitTime);
    	 }catch(Exception ex){TQDebug.printStackTrace(ex);}

    	 // If LogoPanel moves on to another logo, that logo stays for iInstitutionTime more.
    	 if(lPanel.nextLogo()){
    	   try{
    		   Thread.sleep(LogoPanel.iInstitutionTime);
    	   }catch(Exception ex){TQDebug.printStackTrace(ex);}
    	 }
       }
       bHaveLoggedIn=true;
       // Polls every 10 ms until bMinimised is false before any login is tried.
       while(bMinimised ){
    	   try{
    		   Thread.sleep(10);
    	   }catch(Exception ex){TQDebug.printStackTrace(ex);}
       	}
       
       boolean bLoggedIn=true;
       // On a successful auto-login the ID is kept in upper case and the three statics are
       // cleared, so a later login does not reuse them.
       if(ClientPanel.sAutoLoginID!=null){
    	   int iResult;
    	   if((iResult=TQServer.AutoLogon(ClientPanel.sAutoLoginID, ClientPanel.sAutoLoginPassword, ClientPanel.sAutoLoginFullName, sbTQServerError))!=0){
       		bLoggedIn=false;
       		TQOptionPane.showError(RES.s("Unable to login")
    				+ "\n" + RES.s("Error: ")
    				+ sbTQServerError.toString(),
    				RES.s("TQClient"));
    	   }else{
    		   sUserLoginID=ClientPanel.sAutoLoginID.toUpperCase();
    		   ClientPanel.sAutoLoginID=null;
    		   ClientPanel.sAutoLoginPassword=null;
    		   ClientPanel.sAutoLoginFullName=null;
    	   }
       }else{
	       // Otherwise Logon returns the login ID, or null when the login fails; the ID is
	       // trimmed.
	       sUserLoginID=TQServer.Logon(TQHelp.mainHB,TQHelp.mainHS, sbTQServerError, sCommandLineShortProduct,true);
	       if(sUserLoginID==null )
	       	   bLoggedIn=false;
	       if(sUserLoginID!=null)
	    	   sUserLoginID=sUserLoginID.trim();
       }
              
       // A failed login ends an application; an applet stays open with the Logout item relabelled
       // Login so the student can try again.
       if(!bLoggedIn){
    	   if(isApplet==false){    		   
        	   ClientPanel.exit(0, bIsStopped);
        	   return;
    	   }else{
	    		   SwingUtilities.invokeLater(new Runnable(){
	    			   public void run() {
	    				   jMenuFileLogout.setText(RES.s(OptionListPanel.actionLabels[OptionListPanel.MENU_IDLOGIN]));
	    				   jMenuFileLogout.setMnemonic(RES.cs(OptionListPanel.actionLabels[OptionListPanel.MENU_IDLOGIN]).charAt(0));
	    				   jMenuFileLogout.setVisible(true);
	    				   jMenuFileLogout.setEnabled(true);
	    			   }
	    		   });
	    		   updateStatus(RES.s("Not logged in"));
	    		   lPanel.firstLogo();
	    		   // the next Login asks in the dialog instead of repeating the failed values
	    		   ClientPanel.sAutoLoginID = null;
    	   }
       }
       else{
    	   if(IsSKECertification ==true)
    	   {
    		   CertificationObject=new Certification(this);
    	   }
    	   
	       ArrayList alResults = new ArrayList();
	       ArrayList alColumns = new ArrayList();
	       // Each row comes back as a String array, with the column names in alColumns. A negative
	       // code is reported, but setup goes on with an empty product list.
	       int iReturnCode = TQServer.GetProductsAndCourses(this.sUserLoginID, alResults, alColumns, sbSQLError);
	       if(iReturnCode < 0)
	       {
	           TQDebug.TQLogger.severe("SQL Error: " + sbSQLError);
	           TQOptionPane.showError(RES.s("No product list"),RES.s("TQClient"));
	       }

	       listProducts = new ProductList();
	       int iIndex;
	       for(iIndex=0; iIndex<alResults.size(); iIndex++)
	       {
	          listProducts.processProduct((String[])(alResults.get(iIndex)), alColumns);
	       }
	
	       // Courses are sorted within each product.
	       listProducts.sortProductCourses();
    	       
	       // The student's full name, or ? when it cannot be read.
	       sUserName = loadUserName();
	       
	       // Sets currentProduct, currentCourse and iPartsCompleted from the stored account row,
	       // then loads that course's preferences.
	       LoadStudentPreferences();
	       
	       // The application's title shows the course name, or the no-course text when none is
	       // selected.
	       if(isApplet==false)
	       {
	        if(currentCourse!=null && (currentCourse.sDisplayName!=null) && (currentCourse.sDisplayName.length()!=0))
	            ParentAsFrame.setTitle(RES.s("Typequick: ") + currentCourse.sDisplayName);
	        else
	            ParentAsFrame.setTitle(RES.s("Typequick: No course selected"));
	       }

	       try{

	       		// Loads lessons.xml for the current course and selects the part after
	       		// iPartsCompleted.
	       		LoadLessonPartsList();
			
	       		ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	       		String pref;
	       		// The help set name takes characters two to four of the product name, needing at
	       		// least four, with ltt mapped to TQP. Example: xltt gives TQPTQClientHelp and xabc
	       		// gives ABCTQClientHelp.
	       		if(sCommandLineShortProduct.substring(1,4).toLowerCase().matches("ltt")){pref="TQP";}
	       		else{pref=sCommandLineShortProduct.substring(1,4).toUpperCase();}
		       TQHelp.createHelpBroker(ClientPanel.class.getClassLoader(), pref+sHelpName, RES.s("TQClient"), sCodeBase+"images\\help32.gif");

	       		lPanel.firstLogo();
	
	       		// Under SCORM, the product, course, lesson and part named by the page are looked
	       		// up and that part starts at once; the options panel is not shown.
	       		if(bIsScorm){
	       			try{
	       				TQDebug.TQLogger.severe("creating data from params");
	       				currentProduct=listProducts.findProduct(sScormProduct);
	       				if(currentProduct!=null){
	       					TQDebug.TQLogger.severe("product found");
	       					currentCourse=currentProduct.findCourse(sScormCourse);
	       					if(currentCourse!=null){
	       						TQDebug.TQLogger.severe("course found");
	       						// the part runs with the preferences of the course the page names
	       						alCurrentPreferences = new PreferenceList(ParentForUI, sUserLoginID, TQServer, currentProduct.sShortName + currentCourse.sShortName, this).retrievePreferences(ParentForUI.getGraphics());
	       						ProcessPreferences(alCurrentPreferences);
	       		 			try{
	       					ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	       						   
	       							   // Lesson files sit below codebase, product folder and
	       							   // course folder, with lessons.xml in the course folder.
	       							   String sLessonsPath= UnixNames.localString(sCodeBase+currentProduct.sLocation+"\\"+currentCourse.sLocation+"\\");
	   								   String sLessonsFileName = UnixNames.localString(sLessonsPath + "lessons.xml");
	   							
	   							   LessonsParser parser = new LessonsParser(sLessonsFileName);
	   							   if(parser!=null)
	   							   {
	   								   if(parser.parse())
	   								   {
	   									   ciCourse=parser.getCourse();
	   									  
	   									   for(int iLessons=0; iLessons<ciCourse.alLessons.size(); iLessons++)
	   	   									{
	   									   		
	   									       // Stops at the first lesson whose lesson.xml fails
	   									       // to parse.
	   									       if(!LoadLessonParts((LessonItem)ciCourse.alLessons.get(iLessons), sLessonsPath
	   									    		   ,currentCourse))
	   									    	   break;
	   									   }
	   								   }
	   							   }
	   		   							   
	   						}
	   						catch(Exception e){TQDebug.printStackTrace(e);}
	   						finally{ParentForUI.setCursor(null);}
	   	
	       					// If no lesson matches sScormLesson, the loop leaves the last lesson
	       					// selected; the part search below works the same way.
	       					for(int i=0;i<ciCourse.alLessons.size();i++){
	       						liCurrentLesson=(LessonItem)ciCourse.alLessons.get(i);
	       						if(liCurrentLesson.sShortName.compareTo(sScormLesson)==0){
	       							break;
	       						}
	       					}
	       					for(int i=0;i<liCurrentLesson.alLessonParts.size();i++){
	       						lpiCurrentPart=(LessonPartItem)liCurrentLesson.alLessonParts.get(i);
	       						if(lpiCurrentPart.sShortName.compareTo(sScormPart)==0){
	       							break;
	       						}
	       					}
	       					TQDebug.TQLogger.severe("lesson="+liCurrentLesson.sShortName+" part="+lpiCurrentPart.sShortName);
	       					// The start request runs on its own thread, as it does for the Lesson
	       					// > Start menu item.
	       					ProcessResults prRequest = new ProcessResults(this, ProcessResults.PROCESS_START_LESSON);
	       					Thread tRequest = new Thread(prRequest);
	
	       					tRequest.start();
	       					return;
	       				}
	       				}
	       				}catch(Exception e){TQDebug.printStackTrace(e);}
	       			}else{
	       			// Without SCORM: shows the options panel, enables it and the menus, and
	       			// reports the login in the status bar.
	       			selectPanel(PANEL_OPTIONS);
	       			olPanel.requestFocusInWindow();
	       			olPanel.EnableOptions();
	       			EnableMenus();
	       			if(sUserName!=null){
	       				updateStatus(sUserName+" "+RES.s("logged in"));
	       			}
	       		}
	       		
	       }catch(Exception e){TQDebug.printStackTrace(e);}
	       finally{ParentForUI.setCursor(null);}


       }
    }
    

    private static void loadDebugPreferences(ConfigFile cfFile) {
    	
		// Each wait limit key replaces its default only with a positive integer. Example:
		// client.querywaitlimit=-5 keeps 60000, and 90000 sets a 90 s limit.
		String sTemp = cfFile.getString("client.shutdownwaitlimit");
		if (sTemp != null) {
			try {
				lShutdownWaitLimit = Integer.parseInt(sTemp);
			} catch (Exception e) {
				lShutdownWaitLimit = SHUTDOWN_WAIT_LIMIT;
			}
			
			if (0 >= lShutdownWaitLimit)
				lShutdownWaitLimit = SHUTDOWN_WAIT_LIMIT;
		}

		sTemp = cfFile.getString("client.querywaitlimit");
		if (sTemp != null) {
			try {
				lQueryWaitLimit = Integer.parseInt(sTemp);
			} catch (Exception e) {
				lQueryWaitLimit = QUERY_WAIT_LIMIT;
			}
			
			if (0 >= lQueryWaitLimit)
				lQueryWaitLimit = QUERY_WAIT_LIMIT;
		}

		sTemp = cfFile.getString("client.logoutwaitlimit");
		if (sTemp != null) {
			try {
				lLogoutWaitLimit = Integer.parseInt(sTemp);
			} catch (Exception e) {
				lLogoutWaitLimit = LOGOUT_WAIT_LIMIT;
			}
			
			if (0 >= lLogoutWaitLimit)
				lLogoutWaitLimit = LOGOUT_WAIT_LIMIT;
		}

		
		// client.logall=true turns praise logging on and is passed to every other loader;
		// otherwise client.praise alone decides praise logging.
		boolean bLogAll=false;
		sTemp = cfFile.getString("client.logall");
		if (sTemp != null)
			bLogAll=sTemp.equalsIgnoreCase("true");
		
		if(bLogAll)
			bPraiseLogging=true;
		else{
			sTemp = cfFile.getString("client.praise");
			if (sTemp != null)
				bPraiseLogging=sTemp.equalsIgnoreCase("true");
		}

		// Each lesson and keyboard class reads its own logging keys from the same open file.
		LessonPanel.loadDebugPreferences(cfFile,bLogAll);
		KeyData.loadDebugPreferences(cfFile,bLogAll);
		lessonList.loadDebugPreferences(cfFile,bLogAll);
		layoutList.loadDebugPreferences(cfFile,bLogAll);
		keyItem.loadDebugPreferences(cfFile,bLogAll);
    }
    
    
    /**
     * Repaints the lesson view, if there is one; it waits for nothing.
     */
    private void clearScreen() {
	  if (tqPanel != null)
		  tqPanel.repaint();
    }


    public void selectPanel(int iPanel) {
    	// The queued runnable shows the panel asked for by the latest call.
    	iNextPanel=iPanel;
    	try {
    		// The skill evaluator and HTML panels are built anew on every call for those codes, on
    		// the calling thread, before the swap is queued; a malformed URL leaves the old
    		// htmlPanel.
    		if (iPanel == PANEL_SKILLEVALUATOR) {
    			skillevaluatorPanel = new SkillEvaluatorPanel(this, parser);
    			skillevaluatorPanel.TestAction();
    		}
    		else if (iPanel == PANEL_HTML)
    			htmlPanel = new HTMLPanel(this, new URL(sCurrentSourceFile));
    	} catch (Exception e) {
    		TQDebug.printStackTrace(e);
    	}
    	// Swaps whatever is in the BorderLayout centre for the chosen panel; a null panel leaves
    	// the centre empty.
    	Runnable updateSelectedPanel=new Runnable() {        
    		public void run() {
    			JComponent jcPanel;
    			switch (iNextPanel) {
    				case PANEL_LOGO: jcPanel = lPanel; break;
    				case PANEL_OPTIONS: jcPanel = olPanel; break;
    				case PANEL_LESSON: jcPanel = tqPanel; break;
    				case PANEL_REPORT: jcPanel = reportPanel; break;
    				case PANEL_RESULTS: jcPanel = resultsPanel; break;
    				case PANEL_SKILLEVALUATOR: jcPanel = skillevaluatorPanel; break;
    				// Any code not listed, PANEL_HTML included, shows htmlPanel.
    				default: jcPanel = htmlPanel;
    			}
    			Component cShown = borderLayoutMain.getLayoutComponent(BorderLayout.CENTER);
    			if (cShown != null)
    				remove(cShown);
    			if (jcPanel != null) {
    				add(jcPanel, BorderLayout.CENTER);
    				jcPanel.requestFocusInWindow();
    			}
    			// The current code changes only when the swap actually runs.
    			iCurrentPanel = iNextPanel;
    			revalidate();
    			repaint();
        }};
    	// Runs at once on the event thread; from any other thread it is queued, so the caller
    	// returns before the swap.
    	if (SwingUtilities.isEventDispatchThread())
    		updateSelectedPanel.run();
    	else
    		SwingUtilities.invokeLater(updateSelectedPanel);
    }
     
    /** Passes the applet's focus on to the panel on show. */
    void requestOffscreenFocus() {
    	// Does nothing when the centre is empty.
    	Component cShown = borderLayoutMain.getLayoutComponent(BorderLayout.CENTER);
    	if (cShown != null)
    		cShown.requestFocusInWindow();
    }

    public void UnselectMenus() {
    	// This method and the next two re-post themselves to the event thread when called from
    	// elsewhere; the menu changes then happen after the call returns.
    	if(!SwingUtilities.isEventDispatchThread()) 
    		SwingUtilities.invokeLater(new Runnable(){
    			public void run(){UnselectMenus();}
    		});
    	else {
	        jMenuLessonContinue.setSelected(false);
	        jMenuLessonRevise.setSelected(false);
	        jMenuLessonResultsShow.setSelected(false);
	        jMenuLessonResultsClose.setSelected(false);
	        jMenuLessonOptions.setSelected(false);
	        jMenuLessonCourse.setSelected(false);
	        jMenuSynchronizeData.setSelected(false);
	        jMenuFileImportStudent.setSelected(false);
	        jMenuFileExportStudent.setSelected(false);
	        jMenuFileLogin.setSelected(false);
	        jMenuFileLogout.setSelected(false);
	        if (jMenuFileExit != null) jMenuFileExit.setSelected(false);
    	}
    }
    
    public void DisableMenus() {
        // Leaves Stop, Exit and the menu bar itself as they are.
        if(!SwingUtilities.isEventDispatchThread()) 
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){DisableMenus();}
            });
        else{
            jMenuFileProficiency.setEnabled(false);
            jMenuFileAddLicence.setEnabled(false);
            jMenuFileSetPassword.setEnabled(false);
            jMenuSynchronizeData.setEnabled(false);
            jMenuFileImportStudent.setEnabled(false);
            jMenuFileExportStudent.setEnabled(false);
            jMenuFileLogin.setEnabled(false);
            jMenuFileLogout.setEnabled(false);
            jMenuLessonContinue.setEnabled(false);
            jMenuLessonRevise.setEnabled(false);
            jMenuLessonResultsShow.setEnabled(false);
            jMenuLessonResultsClose.setEnabled(false);
            jMenuLessonOptions.setEnabled(false);
            jMenuLessonCourse.setEnabled(false);
            jMenuHelpTypequick.setEnabled(false);
    	}
    }

    public void EnableMenus() {
        if(!SwingUtilities.isEventDispatchThread()){
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){EnableMenus();}
            });
        }
        else{
            // With a product and course, every item but Login and Close Reports is enabled,
            // Continue only with a lesson list and a current lesson. Without them, only the
            // account items are. Both branches read sqlProperties.bIsTQUSB, so the server
            // properties must be loaded first.
            if(currentProduct != null && currentCourse != null){
            	jMenuFileProficiency.setEnabled(true);
            	jMenuFileAddLicence.setEnabled(true);
            	jMenuFileSetPassword.setEnabled(sqlProperties!=null && sqlProperties.bRequiresPassword);
            	if(sqlProperties.bIsTQUSB)
            		jMenuSynchronizeData.setEnabled(true);
            	// Synchronize Data turns on for either a server flag or the exact text true in
            	// SingleMachine; only DisableMenus ever turns it off.
            	if(sSingleMachine.equals("true"))
            		jMenuSynchronizeData.setEnabled(true);
            	jMenuFileImportStudent.setEnabled(true);
            	jMenuFileExportStudent.setEnabled(true);
            	jMenuFileLogin.setEnabled(false);
            	jMenuFileLogout.setEnabled(true);
            	jMenuLessonContinue.setEnabled(bHaveLessonList && liCurrentLesson!=null);
            	jMenuLessonRevise.setEnabled(true);
            	jMenuLessonResultsShow.setEnabled(true);
            	jMenuLessonResultsClose.setEnabled(false);
            	jMenuLessonOptions.setEnabled(true);
            	jMenuLessonCourse.setEnabled(true);
    		}
    		else{
    			// Starts from everything off and enables just the File items that need no course.
    			DisableMenus();
    			jMenuFileProficiency.setEnabled(true);
    			jMenuFileAddLicence.setEnabled(true);
    			jMenuFileSetPassword.setEnabled(sqlProperties!=null && sqlProperties.bRequiresPassword);
    			if(sqlProperties.bIsTQUSB)
    				jMenuSynchronizeData.setEnabled(true);
    			if(sSingleMachine.equals("true"))
    				jMenuSynchronizeData.setEnabled(true);
    			jMenuFileImportStudent.setEnabled(true);
            	jMenuFileExportStudent.setEnabled(true);
    			jMenuFileLogin.setEnabled(false);
    			jMenuFileLogout.setEnabled(true);
    		}
    		// logged in: the item may still read "Login" from a failed applet login
    		jMenuFileLogout.setText(RES.s("Logout"));
    		// Help stays available in both branches.
    		jMenuHelpTypequick.setEnabled(true);
    	}
 	}

    protected void pickStatusView(final boolean bRunning) {
    	Font fTemp;
    	if(!SwingUtilities.isEventDispatchThread()) 
    		SwingUtilities.invokeLater(new Runnable(){
    			public void run(){pickStatusView(bRunning);}
    		});
    	else {
		    // Running look: black bar with centred bold 20-point white text; idle look: white bar
		    // with left-aligned plain 16-point black text. Both fonts are derived from the current
		    // one, so the family is kept.
		    if(bRunning) {
		    	statusBar.setBackground(Color.black);
		    	statusBar.setForeground(Color.white);
		        statusBar.setHorizontalAlignment(SwingConstants.CENTER);
		        fTemp=statusBar.getFont();
		        statusBar.setFont(fTemp.deriveFont(Font.BOLD, 20.0F));
        	}
        else {
        	statusBar.setBackground(Color.white);
        	statusBar.setForeground(Color.black);
            statusBar.setHorizontalAlignment(SwingConstants.LEFT);
            fTemp=statusBar.getFont();
            statusBar.setFont(fTemp.deriveFont(Font.PLAIN, 16.0F));
        	}
    	}
    }

    protected void updateStatus(String sText) {
        // Several calls before the queue runs all end up showing the last text.
        sNextStatusText = sText;
        
        Runnable updateStatusBar = new Runnable() {
            public void run() {
                statusBar.setText(sNextStatusText);
            }};
        // Always queued, even on the event thread, so the text appears after the current event
        // finishes.
        SwingUtilities.invokeLater(updateStatusBar);
    }

    protected void updateTitle(final String sText) {
        // Applets have no frame title, so they ignore this.
        if(isApplet==false){
	        if(!SwingUtilities.isEventDispatchThread())
	            SwingUtilities.invokeLater(new Runnable(){
	                public void run(){ updateTitle(sText); }});
	        else
	            ParentAsFrame.setTitle(sText);  
        }
    }
    
	public static void exit(int iErrorNumber, boolean bStopped) {
		
		// Logs through TQDebug when its logger exists, otherwise prints to standard output.
		if (TQDebug.TQLogger != null)
			TQDebug.TQLogger.info("Program closing: " + iErrorNumber);
		else
			System.out.println("Program closing: " + iErrorNumber);
			
		// An application ends the JVM; an applet cannot, so it only shows a message asking for a
		// page refresh, unless bStopped is already true.
		if(isApplet==true) {
			if(!bStopped) {
        		TQOptionPane.showError(RES.s("This application is closing.\n")+
						RES.s("Please force a refresh of this page if \n")+
						RES.s("you want to run the application again."),
						RES.s("TQClient"));
				bStopped=true;
			}
		}
		else
			System.exit(iErrorNumber);
	}

    private void shutdownWindow() {
        try {
            TQDebug.TQLogger.info("Shutting down");
            ClientPanel.ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            updateStatus(RES.s("Shutting down"));
            // Set before the lesson is stopped, so endedLesson skips saving and every wait below
            // uses the shutdown limit.
            this.bShuttingDown = true;

            if (this.tqPanel != null) {
                if (this.ciCourse.sCourseType.toLowerCase().compareTo("html") == 0) {
                    this.htmlPanel.HaltPanel();
                }
                // A running part is stopped as the Stop menu item stops it, with the stop recorded
                // first.
                this.bStudentStoppedLesson = true;
                this.tqPanel.showOptions(false, false);
                this.tqPanel.end();

                // Polls every 10 ms for tScene to clear, giving up after the shorter of
                // lShutdownWaitLimit and lQueryWaitLimit: 30 s with the defaults.
                long lWaitStartTime = System.currentTimeMillis();
                while (true) {
                    if (this.tScene == null)                // Wait for the scene thread to finish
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
            // Waits for any deferred SQL writer and starts none.
            runSQLThread(null);
        } catch (Exception e) {
            TQDebug.printStackTrace(e);
        } finally {
            ClientPanel.ParentForUI.setCursor(null);
        }
        if (!ClientPanel.isApplet) {            // client-server only
            if (ClientPanel.sCodeBase != null) {
                // The settings file is the config name with .properties replaced by
                // client.properties. Example: file:/opt/tq/tq.properties gives
                // file:/opt/tq/tqclient.properties.
                String sSettingsFileName = sConfigFileName.substring(0, sConfigFileName.indexOf(".properties")) + "client.properties";
                ConfigFile cfFile = new ConfigFile(null);
                cfFile.saveProgramPosition(ClientPanel.ParentAsFrame, sSettingsFileName, "TQClient");
            }
        }
        // Asks LocateServerThread to close its server process, then ends the JVM in either mode.
        LocateServerThread.closeServerProcess();
        System.exit(0);
    }

    final void this_windowClosing(WindowEvent e) {
        // While the server search is still running, closing shows the firewall note and shuts down
        // without asking.
        if (ClientPanel.lsThread != null && ClientPanel.lsThread.bFinished != true) {
            checkFirewallIssue();
            shutdownWindow();
            if (ClientPanel.isApplet == false) {
                ClientPanel.ParentAsFrame.dispose();
            }
            return;
        }
        // A result other than 0 cancels the close.
        if (TQOptionPane.confirmDialog(RES.s("Are you sure you want to exit?"), RES.s("TQClient")) != 0) {
            return;
        }
        // With bIsTQUSB set, an extra warning from the resources is shown before shutdown.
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

        // A certificate needs both a product and a course; each missing one gets its own message.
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
        jPanelResults = new TQResultPanel(0, null, null, RES.s("Statement of Proficiency"), this.currentProduct.sShortName,
                this.currentCourse.sShortName, ParentForUI, 3,
                this.sUserLoginID, sCodeBase, sCodeBase, isApplet, null, null, null, null);
        // DoCertificate works from the server connection, the login ID, the selected product and
        // course and the parsed course.
        if (jPanelResults != null) {
            jPanelResults.DoCertificate(ParentForUI, TQServer, this.sUserLoginID, this.currentProduct, this.currentCourse,
                    this.ciCourse, IsSkillEvaluator);
        }
        return;
    }//EO jMenuFileProficiency_actionPerformed()

    public void jMenuFileAddLicence_actionPerformed(ActionEvent e) {
        LicenceDlg dlgLicence;
        
        TQDebug.TQLogger.info("Menu: File/Add Licence");
        
        // The licence dialog is always opened in multi-user mode.
        boolean bisMultiUser = true;
        
        dlgLicence = new LicenceDlg(ParentForUI, true, TQServer, sVolatileDataFolder, bisMultiUser,sCommandLineShortProduct, "", ParentAsApplet, false);
        
        // This centers the licence dialog in the frame
        Dimension frmSize = ParentForUI.getSize();
        Point loc = ParentForUI.getLocationOnScreen();
        Dimension dlgSize = dlgLicence.getPreferredSize();
        // Centres the dialog on the owner: (frame size − dialog size) / 2 plus the frame's screen
        // position. Example: a frame 800 wide at x 100 and a dialog 400 wide give x 300.
        dlgLicence.setLocation(((frmSize.width - dlgSize.width) / 2) + loc.x, ((frmSize.height - dlgSize.height) / 2) + loc.y);
        
        dlgLicence.setModal(true);
        dlgLicence.pack();
        // Columns are sized after pack, once the dialog has its layout.
        dlgLicence.SizeColumns();
        // Modal, so this call returns only after the dialog closes.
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
        // Modal as well; the same centring formula is used above.
        dlgPassword.show();
    }

    public void jMenuSynchronizeData_actionPerformed(ActionEvent e) {
        SynchDlg dlgSynch;
        TQDebug.TQLogger.info("Menu: File/Synchronize Data");
        // The synchronize dialog gets this panel as well as the server and the volatile data
        // folder.
        dlgSynch = new SynchDlg(ParentForUI, true, this, TQServer, sVolatileDataFolder, ParentAsApplet);
        Dimension frmSize = ParentForUI.getSize();
        Point loc = ParentForUI.getLocationOnScreen();
        Dimension dlgSize = dlgSynch.getPreferredSize();
        // Centred on the owner with the same formula as the licence dialog.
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

        // Empty strings stand in for a course or part that is not selected.
        String sProdCourseSectionName = "";
        if (this.currentCourse != null) {
            sProdCourseSectionName = this.currentCourse.sDisplayName;
        }

        String sProdCourseSummary = "";
        if (this.currentCourse != null) {
            // Summary table name: product plus course short names plus Summary. Example: product
            // AB and course C1 give ABC1Summary.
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

        // Exports only the logged-in student, passed as a one-element array.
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
        // Restarts the connect timer and shows Cancel; a new LocateServerThread then repeats the
        // startup search with the same status bar and button.
        this.lStartConnectTime = System.currentTimeMillis();
        this.jButtonLocateServerCancel.setEnabled(true);
        this.jButtonLocateServerCancel.setVisible(true);

        // Only the reference to the old thread is dropped; that thread is not stopped.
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
                // A running lesson is ended the same way shutdownWindow ends it, with the stop
                // recorded first.
                updateStatus(RES.s("Stopping lesson"));
                this.bStudentStoppedLesson = true;
                this.tqPanel.showOptions(false, false);
                this.tqPanel.end();

                long lWaitStartTime = System.currentTimeMillis();
                // Waits up to lLogoutWaitLimit (60 s), in 10 ms steps, for the lesson code to
                // clear tScene, as shutdown does. On timeout, logout proceeds with the scene set.
                while (true) {
                    if (this.tScene != null) {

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
                // tScene is cleared even after a timeout, so the rest of the code treats the
                // lesson as gone.
                this.tScene = null;
                pickStatusView(false);
            }
            // Lets the last deferred SQL write finish before the connection is closed below.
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
        // Clears the static script that fills names and scores into lesson text.
        imageTextLine.itScript = null;
        this.selectPanel(PANEL_LOGO);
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
        // A new connection comes from the next login's server search.
        this.TQServer = null;
    }// End jMenuFileLogout_actionPerformed()

    
    
    
    /**
     * Asks for confirmation, then shuts down and exits.
     *
     */
    public void jMenuFileExit_actionPerformed(ActionEvent e) {
        TQDebug.TQLogger.info("Menu: File/Exit");
        // A result other than 0 cancels the exit.
        if (TQOptionPane.confirmDialog(
        		RES.s("Are you sure you want to exit?"), RES.s("TQClient")) != 0 ) {
        	return;
        }
        
        // With bIsTQUSB set, an extra warning is shown before shutdown.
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
        // All four selections must be set; each missing one is logged before a single error is
        // shown.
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
            // Options and menus are turned off before the worker starts, leaving Stop and Help;
            // they come back here only if starting the thread throws.
            this.olPanel.DisableCourseOptions();
            this.DisableMenus();
            this.jMenuLessonStop.setEnabled(true);
            this.jMenuHelpTypequick.setEnabled(true);

            ProcessResults prRequest = new ProcessResults(this, ProcessResults.PROCESS_START_LESSON);
            Thread tRequest = new Thread(prRequest);
            tRequest.start();
        } catch (Exception ex) {
            TQDebug.printStackTrace(ex);
            bStarted = false;
        } finally {
            // On success the wait cursor stays on, for the lesson code to clear.
            if (!bStarted) {
                ClientPanel.ParentForUI.setCursor(null);
                this.olPanel.EnableOptions();
                this.EnableMenus();
            }
        }// End finally
    }//EO jMenuLessonContinue_actionPerformed()

    /**
     * Builds a new lesson panel for the current part and asks the server to use the product.
     * Success continues into StartRunCallback on this thread; a refusal queues StartErrorCallback
     * on the event thread.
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
            // Each start begins in full mode; StartErrorCallback may switch to demo.
            this.bDemoMode = false;

            this.tqPanel = new LessonPanel(this, ClientPanel.ParentForUI, this.lpiCurrentPart);
            ProductList.CurrProductShortName = this.currentProduct.sShortName;

            this.IsSkillDemo = false;

            // 0 means the product may be used; any other code goes to StartErrorCallback through
            // iRequestUseError.
            int iResult = this.TQServer.RequestUseOfProduct(this.currentProduct.sShortName, this.currentCourse.sShortName,
                    this.sbTQServerError);
            if (iResult != 0) {
                TQDebug.TQLogger.severe("RequestUseOfProduct returned " + iResult + ". Error: " + this.sbTQServerError.toString());
            }

            if (iResult == 0) {
                StartRunCallback();
            } else {
                // Kept in a field because the queued callback runs later, on the event thread.
                this.iRequestUseError = iResult;
                // Report the refused product use on the event thread, offer the evaluation and
                // restore the UI
                Runnable startErrorCallback = new Runnable() {
                    public void run() {
                        ClientPanel.this.StartErrorCallback();
                    }
                };
                SwingUtilities.invokeLater(startErrorCallback);
            }
        } catch (Exception ex) {
            TQDebug.printStackTrace(ex);
            this.olPanel.repaintNow();
            this.tScene = null;
            bStarted = false;
            pickStatusView(false);
        } finally {
            if (!bStarted) {
                ClientPanel.ParentForUI.setCursor(null);
                this.olPanel.EnableOptions();
                this.EnableMenus();
                updateStatus(this.sUserName + " " + RES.s("logged in"));
            }
        }// End finally
    }

  /**
   * Reports the result of a refused request to use the product. Real errors
   * only show a message; licence problems switch to demo mode and offer to
   * run an evaluation.
   */
  protected void StartErrorCallback() {
    // bStopped stays true unless a demo run is started; the finally then gives back the cursor,
    // options and menus.
    boolean bStopped = true; // believe in fortune
    try {
      // Negative codes are failures, so the new lesson panel is dropped now; licence codes keep it
      // for a possible demo run.
      if (iRequestUseError < 0) {
        if (tqPanel != null)
          tqPanel.dispose();
        tqPanel = null;
      }

      // report the problem; real errors stop here, licence problems go on as a demo
      switch (iRequestUseError) {
      case 2: // no license
        bDemoMode = true;
        TQOptionPane.showError(RES.s("No licenses"), RES.s("TQClient"));
        break;

      case 1: // incomplete compliant license
        bDemoMode = true;
        TQOptionPane.showError(RES.s("Non-compliant license"), RES.s("TQClient"));
        break;

      // Code 5 shows the MultiPBU resource text and then carries on as a demo, like the other
      // licence codes.
      case 5:
        bDemoMode = true;
        TQOptionPane.showError(RES.s("MultiPBU"), RES.s("TQClient"));
        break;

      case 3: // install altered
        bDemoMode = true;
        TQOptionPane.showError(RES.s("Altered installation"), RES.s("TQClient"));
        break;

      // Each negative code shows its message and returns; the finally restores the UI.
      case -1:
        TQOptionPane.showError(RES.s("SQL Problem"), RES.s("TQClient"));
        return;
      case -2:
        TQOptionPane.showError(RES.s("SQL Exception"), RES.s("TQClient"));
        return;
      case -3:
        TQOptionPane.showError(RES.s("TQServer Unavailable"), RES.s("TQClient"));
        return;
      case -4:
        TQOptionPane.showError(RES.s("Client error"), RES.s("TQClient"));
        return;
      case -5:
        TQOptionPane.showError(RES.s("Invalid product"), RES.s("TQClient"));
        return;
      case -6:
        TQOptionPane.showError(RES.s("Invisible product"), RES.s("TQClient"));
        return;
      case -7:
        TQOptionPane.showError(RES.s("Zombie client"), RES.s("TQClient"));
        return;

      case 4: // not in list of authorized users
        Licence lLicence = new Licence();
        String sProductName;
        if (sCommandLineShortProduct != null) { // if product on command line, use that product name
          sProductName = lLicence.ShortStringToLongString(sCommandLineShortProduct);
        } else {
          sProductName = currentProduct.sDisplayName;
        }

        // Reads every stored licence; SQLStatement returns the row count, and each row is a String
        // array.
        String sQuery = "Select Licence from TQLicences";
        int iReturnCode = TQServer.SQLStatement(sQuery, ColumnResults, ReturnedColumnNames, sbSQLError);
        String sLicenceList = "";
        boolean bNoLicenceForProduct = true;
        if (iReturnCode > 0) {
          for (int iIndex = 0; iIndex < iReturnCode; iIndex++) {
            String sLicenceColumn[] = (String[]) ColumnResults.get(iIndex);
            String sLicenceString = sLicenceColumn[0];
            // Part 4 of a decoded licence is its product code. A licence whose short name matches
            // sProductName, ignoring case, clears bNoLicenceForProduct, and every licence's long
            // name is added to the list shown.
            ArrayList alLicenceParts = lLicence.Decode(sLicenceString); // break it up into its parts
            Integer intProductCode = (Integer) alLicenceParts.get(4);
            if (sProductName.toLowerCase().compareTo(
                lLicence.ProductCodeToShortString(intProductCode.intValue()).toLowerCase()) == 0)
              bNoLicenceForProduct = false;
            sLicenceList += lLicence.ProductCodeToLongString(intProductCode.intValue()) + "\n";
          }
        }

        bDemoMode = true;
        if (bNoLicenceForProduct) // if no licence for product at all
          TQOptionPane.showError(
              RES.s("Your login name (") + sUserLoginID +
              RES.s(") has not been added as a user of ") + sProductName +
              RES.s(".\n\nThe program will only be available in evaluation mode till then.\n\n") +
              RES.s("To use the full product you may need to increase\n") +
              RES.s("the size of your licence, or have your\n") +
              RES.s("administrator add your login name to the product."), RES.s("TQClient"));
        else // if no licence for this product, print list of licences held
          TQOptionPane.showError(RES.s("You are trying to use ") + sProductName +
              RES.s(" but the only licence(s) available are for:\n\n") +
              sLicenceList + "\n" +
              RES.s("As you do not have a licence key for ") + sProductName +
              RES.s(",\nit will only be available in evaluation mode.\n") + "\n" +
              RES.s("Alternately, if you have another Typequick icon on your desktop try using that one,\n") +
              RES.s("as the available licence(s) may apply to it.\n"),
              RES.s("TQClient"));
        break;

    // Any other code shows its number and returns.
    default:
        TQOptionPane.showError(RES.s("Unexpected result"+iRequestUseError), RES.s("TQClient"));
        return;
      }

      // work out whether we're going to demo, and if so, which part
      int iAsk = 1;
      boolean bEvalPart = false;
      boolean bStart = false;
      // The skill evaluator runs its demo without asking.
      if (IsSkillEvaluator) {
        IsSkillDemo = true;
        bStart = true;
      }
      // nothing done yet and at the first part: offer the full evaluation
      if (iPartsCompleted == 0 && (lpiCurrentPart == null || 1 == lpiCurrentPart.iPartID)) {
        // findFirstDemoPart moves the selection to the first part of the first lesson and reports
        // whether it has a demo.
        if (findFirstDemoPart()) {
          if (lpiCurrentPart != null && lpiCurrentPart.bSelectable) {
            iAsk = TQOptionPane.confirmDialog(RES.s("Would you like to run the full evaluation?"), RES.s("Demo Mode"));
            if (iAsk == 0) {
              bStart = true;
            }
            bEvalPart = true;
          }
        }
      }
      else { // otherwise offer the current part alone
        if (lpiCurrentPart != null && lpiCurrentPart.bSupportsDemoMode) {
          // if part has a demo
          iAsk = TQOptionPane.confirmDialog(RES.s("Do you want to run this part only as an evaluation?"), RES.s("Demo Mode"));
          if (iAsk == 0) {
            bStart = true;
          }
          bEvalPart = true;
        }
      }

      // If no demo question was asked, the student is told why: this part has no evaluation, or no
      // demo part exists.
      if (!bEvalPart && !IsSkillEvaluator) {
        if (lpiCurrentPart != null && !lpiCurrentPart.bSupportsDemoMode) {
          TQOptionPane.showError(RES.s("The part you have selected has no evaluation.")+"\n", RES.s("TQClient"));
        }
        else {
          TQOptionPane.showError(RES.s("No demo parts")+"\n", RES.s("TQClient"));
        }
      }

      // Declining drops the lesson panel; bStopped stays true, so the finally gives back the
      // options and menus.
      if (!bStart) {
        if (tqPanel != null)
          tqPanel.dispose();
        tqPanel = null;
      }
      else {
        // The demo request runs on its own thread; the UI stays disabled until that work
        // finishes.
        ProcessResults prRequest = new ProcessResults(this, ProcessResults.PROCESS_RUN_LESSON);
        Thread tRequest = new Thread(prRequest);
        tRequest.start();
        // Leaves the cursor and menus for the running lesson.
        bStopped = false;
      }
    }
    catch (Exception e) {
      TQDebug.printStackTrace(e);
      olPanel.repaintNow();
      
      tScene = null;
      pickStatusView(false);
    }
    finally {
      if (bStopped) {
        ParentForUI.setCursor(null);
        olPanel.EnableOptions();
        EnableMenus();
        updateStatus(sUserName + " " + RES.s("logged in"));
      }
    }
  }

    /**
     * Loads the keyboard, builds the part's file path, parses it and fills the lesson panel, then
     * shows one of three panels: HTML, skill evaluator or lesson. Only the lesson branch starts
     * the tScene thread.
     */
    protected void StartRunCallback()
    {
        // Set once a panel is on show; the catch and finally use it to decide what to restore.
        boolean bTQPanelShown = false;

        try
        {
            // Show the waiting cursor
            ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            // Load this before we start
            if (!LoadCourseKeyboard())
            {
                // We're done with you, LessonPanel
                tScene = null;
                tqPanel.dispose();
                tqPanel = null;
                TQOptionPane.showError(RES.s("Bad keyboard parse"), RES.s("TQClient"));
                return;
            }
            
            // Build the lesson root and source file paths
            sCurrentLessonRoot = UnixNames.localString(sCodeBase + currentProduct.sLocation + "\\" + 
                    currentCourse.sLocation + "\\" + liCurrentLesson.sLocation + "\\");
            // Example: codebase file:/opt/tq/, product P, course C and lesson L1 give
            // file:/opt/tq/P/C/L1/ as the lesson root, in the system's separators; the unit folder
            // and the part's file are then appended.
            sCurrentSourceFile = sCurrentLessonRoot;
            // Add the Unit Location, if any.
            if (currentCourse.sUnitLocation != null)
                sCurrentSourceFile += UnixNames.localString(currentCourse.sUnitLocation + "\\");
            // The part picks its file from bDemoMode and LessonPanel.bAutoYes.
            sCurrentSourceFile += lpiCurrentPart.currentFile(ParentForUI, bDemoMode, 
                                                             LessonPanel.bAutoYes);
            updateStatus(RES.s("Loading..."));

            // Clear any previous states
            bStudentStoppedLesson = false;
            // Resets the static auto-run settings before each parse.
            lessonAutoRun.loadDefaultValues();

            // Now parse it...
            parser = new TypeQuickParser(sCurrentLessonRoot, sCurrentSourceFile);
            // A parse failure goes back to the options panel with options and menus on again.
            if (!parser.parse())
            {
                parser = null;
                TQOptionPane.showError(RES.s("Error loading lesson, unable to run at this time."), 
                                     RES.s("TQClient"));
                pickStatusView(false);
                updateStatus(sUserName + " " + RES.s("logged in"));
                olPanel.EnableOptions();
                selectPanel(PANEL_OPTIONS);
                EnableMenus();
                return;
            }
            
            // Depending on the type of course, load the parsed data
            // into the LessonPanel.
            if (ciCourse.sCourseType.toLowerCase().compareTo("html") == 0)
            {
                // The html and Skill Evaluator branches load the lesson and show their panel
                // (PANEL_HTML or PANEL_SKILLEVALUATOR) but start no scene thread, while only the
                // default branch below starts the lesson and changes the menus.
                tqPanel.loadAnimationLists(parser.getLayers(), parser.getLesson());
                tqPanel.loadFonts(getGraphics(), alCurrentPreferences, false);
                pLessonList = tqPanel.getLesson();
                tqPanel.setIMELayout(lessonList.localeIME != null);
                // Under SCORM the report view is never shown; otherwise the part's bIsReport
                // decides, with bKeyResults from the course.
                tqPanel.showOptions(bIsScorm?false:lpiCurrentPart.bIsReport, currentCourse.bKeyResults);
                
                // Do this AFTER showOptions...
                if (!LoadPersistentCourseData(pLessonList))
                {
                    // We're done with you, LessonPanel
                    tScene = null;
                    tqPanel.dispose();
                    tqPanel = null;
                    TQOptionPane.showError(RES.s("Bad course data"), RES.s("TQClient"));
                    return;
                }
                // KeyData collects keystroke results for this lesson's keyboard, under the product
                // plus course name.
                ArrayList alKeyboard = pLessonList.getKeyboardList();
                keyData = new KeyData(ParentForUI, TQServer, sUserLoginID,
                        currentProduct.sShortName +
                        currentCourse.sShortName,
                        alKeyboard);
                // Character counts from the parse are handed to the list before the run.
                pLessonList.setCharacterCount(parser.getShortCharacterCount(), 
                                              parser.getLongCharacterCount());
                
                // Key mapping is read only when the lesson asks for it and the student has a
                // MapKeys preference; a failed read passes null.
                if ((pLessonList.bMapKeys) && (pKeyMappingFile != null))
                {
                    // Read and apply the key mapping file.
                    pLessonList.setKeyMappings(LoadMappingsFile(
                                                                pKeyMappingFile.getString()));
                }
                // Set the resources root.
                pLessonList.setResourcesRoot(sCurrentLessonRoot);
                // selectPanel builds a new HTMLPanel from sCurrentSourceFile for this code.
                selectPanel(PANEL_HTML);
                
                updateStatus(" ");
                bTQPanelShown = true;
                
                // Make sure this panel has focus after it's shown.
                Runnable updateFocus = new Runnable()
                {
                    public void run()
                    {
                        // Set the focus to the LessonPanel.
                        tqPanel.requestFocusInWindow();
                    }
                };
                SwingUtilities.invokeLater(updateFocus);
                
                return;
            }
            else if (IsSkillEvaluator)
            {
                tqPanel.loadAnimationLists(parser.getLayers(), parser.getLesson());
                tqPanel.loadFonts(getGraphics(), alCurrentPreferences, false);
                pLessonList = tqPanel.getLesson();
                tqPanel.setIMELayout(lessonList.localeIME != null);
                tqPanel.showOptions(bIsScorm?false:lpiCurrentPart.bIsReport, currentCourse.bKeyResults);
                
                // Do this AFTER showOptions...
                if (!LoadPersistentCourseData(pLessonList))
                {
                    // We're done with you, LessonPanel
                    tScene = null;
                    tqPanel.dispose();
                    tqPanel = null;
                    TQOptionPane.showError(RES.s("Bad course data"), RES.s("TQClient"));
                    return;
                }
                ArrayList alKeyboard = pLessonList.getKeyboardList();
                keyData = new KeyData(ParentForUI, TQServer, sUserLoginID,
                        currentProduct.sShortName +
                        currentCourse.sShortName,
                        alKeyboard);
                pLessonList.setCharacterCount(parser.getShortCharacterCount(), 
                                              parser.getLongCharacterCount());
                
                if ((pLessonList.bMapKeys) && (pKeyMappingFile != null))
                {
                    // Read and apply the key mapping file.
                    pLessonList.setKeyMappings(LoadMappingsFile(
                                                                pKeyMappingFile.getString()));
                }
                // Set the resources root.
                pLessonList.setResourcesRoot(sCurrentLessonRoot);
                // selectPanel builds a new SkillEvaluatorPanel from the parser and calls
                // TestAction on it.
                selectPanel(PANEL_SKILLEVALUATOR);
                
                updateStatus(" ");
                bTQPanelShown = true;

                // Make sure this panel has focus after it's shown.
                Runnable updateFocus = new Runnable()
                {
                    public void run()
                    {
                        // Set the focus to the test's typing area.
                        skillevaluatorPanel.TestResponse.requestFocusInWindow();
                    }
                };
                SwingUtilities.invokeLater(updateFocus);
                
                return;
            }
            else
            {
                tqPanel.loadAnimationLists(parser.getLayers(), parser.getLesson());
                tqPanel.loadFonts(getGraphics(), alCurrentPreferences, false);
                // This branch keeps the list in a local, so the pLessonList field keeps its old
                // value.
                lessonList pLessonList = tqPanel.getLesson();
                tqPanel.setIMELayout(lessonList.localeIME != null);
                tqPanel.showOptions(bIsScorm?false:lpiCurrentPart.bIsReport, currentCourse.bKeyResults);
                
                // Do this AFTER showOptions...
                if (!LoadPersistentCourseData(pLessonList))
                {
                    // We're done with you, LessonPanel
                    tScene = null;
                    tqPanel.dispose();
                    tqPanel = null;
                    TQOptionPane.showError(RES.s("Bad course data"), RES.s("TQClient"));
                    return;
                }

                ArrayList alKeyboard = pLessonList.getKeyboardList();
                keyData = new KeyData(ParentForUI, TQServer, sUserLoginID,
                        currentProduct.sShortName +
                        currentCourse.sShortName,
                        alKeyboard);
                pLessonList.setCharacterCount(parser.getShortCharacterCount(), 
                                              parser.getLongCharacterCount());
    
                if ((pLessonList.bMapKeys) && (pKeyMappingFile != null))
                {
                    // Read and apply the key mapping file.
                    pLessonList.setKeyMappings(LoadMappingsFile(
                                                                pKeyMappingFile.getString()));
                }
                // Set the resources root.
                pLessonList.setResourcesRoot(sCurrentLessonRoot);
                selectPanel(PANEL_LESSON);
                updateStatus(" ");
                bTQPanelShown = true;

                String sLessonDisplayName;
                // Title: lesson name, plus part name when the course lists parts, plus (Extension)
                // and (Evaluation Only) as they apply. Example: lesson "Lesson 3", part "Part 2",
                // extension in demo mode gives "Lesson 3 Part 2 (Extension) (Evaluation Only)".
                if (ciCourse.bShowPartsList)
                {
                    sLessonDisplayName = liCurrentLesson.sLessonName + " ";
                    sLessonDisplayName += lpiCurrentPart.sDisplayName;
                }
                else
                {
                    sLessonDisplayName = liCurrentLesson.sLessonName;
                }
                if (lpiCurrentPart.bIsExtension)
                    sLessonDisplayName += " " + RES.s("(Extension)");
                if (bDemoMode)
                {
                    tqPanel.startingLesson(parser.getTimeSlice(), 
                                            sLessonDisplayName + " " + RES.s("(Evaluation Only)"));
                }
                else
                {
                    tqPanel.startingLesson(parser.getTimeSlice(), sLessonDisplayName);
                }
                
                ProductList.CurrProductShortName = currentProduct.sShortName;
                ProductList.CurrCourseShortName = currentCourse.sShortName;
                
                // Enable the menu bar
                jMenuBar.setEnabled(true);
                
                // The lesson panel runs on its own thread; endedLesson clears tScene, and logout
                // and shutdown poll for that.
                tScene = new Thread(tqPanel);
                tScene.start();
                
                // Disable the menus...
                DisableMenus();
                
                // Activate the Stop Lesson menu and disable the lessonOptions one
                jMenuLessonStop.setEnabled(true);
                // While a lesson runs, Stop and Help are on and Settings is off.
                jMenuLessonOptions.setEnabled(false);
                
                // This one has to be ungreyed
                jMenuHelpTypequick.setEnabled(true);
                
                // Show the running status view
                pickStatusView(true);
                
                // Make sure any highlighted buttons are turned off, and
                // that any Options menu items are turned off
                olPanel.UnselectButtons();
                UnselectMenus();

                // Make sure this panel has focus after it's shown.
                Runnable updateFocus = new Runnable()
                {
                    public void run()
                    {
                        // Set the focus to the LessonPanel.
                        tqPanel.requestFocusInWindow();
                    }
                };
                SwingUtilities.invokeLater(updateFocus);
            }
        }
        catch (Exception e)
        {
            TQDebug.printStackTrace(e);
            // On failure after a panel was shown, options, menus and the options panel are
            // restored; if no panel was shown yet, only the options panel is repainted.
            if (bTQPanelShown)
            {
                olPanel.EnableOptions();
                EnableMenus();
                selectPanel(PANEL_OPTIONS);
                updateStatus(" ");
            }
            else
            {
                olPanel.repaintNow();
            }
            tScene = null;
            pickStatusView(false);
        }
        finally
        {
            // Make sure we change cursor and status back...
            ParentForUI.setCursor(null);
            // The status shows the lesson and part names once a panel is up; otherwise it shows
            // the logged-in line.
            if (bTQPanelShown && (tqPanel != null))
            {
                if (ciCourse.bShowPartsList)
                {
                    updateStatus(liCurrentLesson.sLessonName + " " + lpiCurrentPart.sDisplayName);
                }
                else
                {
                    updateStatus(liCurrentLesson.sLessonName);
                }
            }
            else
            {
                updateStatus(sUserName + " " + RES.s("logged in"));
            }
        }
    }
    
    /**
     * Overwrites liCurrentLesson as soon as a first lesson exists and lpiCurrentPart as soon as it
     * has a part, even when the result is false. Returns whether that part supports demo mode.
     */
    private boolean findFirstDemoPart()
    {
        // Do we even have a course?
        if ((ciCourse == null) || (ciCourse.alLessons == null) || 
            (ciCourse.alLessons.size() == 0))
        {
            return false;
        }
        
        // We'll always start with element 0...
        liCurrentLesson = (LessonItem)ciCourse.alLessons.get(0);
        if ((liCurrentLesson == null) || (liCurrentLesson.alLessonParts == null) ||
            (liCurrentLesson.alLessonParts.size() == 0))
        {
            return false;
        }
        
        // Always part 0...
        lpiCurrentPart = (LessonPartItem)liCurrentLesson.alLessonParts.get(0);
        if (lpiCurrentPart == null)
        {
            return false;
        }
        
        return lpiCurrentPart.bSupportsDemoMode;
    }
    
    public void jMenuLessonRevise_actionPerformed(ActionEvent e)
    {
        // Opens the chooser for lessons and parts, or for lessons only when the course hides
        // parts; ciCourse must be loaded.
        TQDebug.TQLogger.info("Menu: Lesson/Revise");
        
        // Show the dialog that lets us put up the lesson list
        if (ciCourse.bShowPartsList)
        {
            LessonPart.showLessonParts(this, ParentForUI, 
                                       isApplet, ciCourse.alLessons,
                                       liCurrentLesson, lpiCurrentPart,
                                       iPartsCompleted);
        }
        else
        {
            LessonOnlySelector.showLessons(this, ParentForUI,
                                           isApplet, ciCourse.alLessons,
                                           liCurrentLesson, lpiCurrentPart,
                                           iPartsCompleted);
        }
    }

    // Called from either of the above if the user started a new lesson
    // or part
    /** Starts the chosen part as Lesson > Start does, through the same licence check. */
    protected void LessonContinueCallback()
    {
        jMenuLessonContinue_actionPerformed(null);
    }

    /**
     * Records the chosen lesson and part and resets the part before starting it.
     */
    protected void LessonReviseCallback(LessonItem liCurrentLesson,
                                     LessonPartItem lpiCurrentPart)
    {
        TQDebug.TQLogger.info("Callback: LessonRevise " + 
                              liCurrentLesson + ", " + lpiCurrentPart);
        this.liCurrentLesson = liCurrentLesson;
        this.lpiCurrentPart = lpiCurrentPart;

        // Reset the part's state.
        lpiCurrentPart.reset();

        // Run the lesson.
        Runnable runLessonContinue = new Runnable()
        {
            public void run()
            {
                LessonContinueCallback();
            }
        };
        // Queued, so the start runs after the current event finishes.
        SwingUtilities.invokeLater(runLessonContinue);
    }

	//--------------------------------------------------------------------------------------
	/**
	 *  Menu Lesson/Stop selection. Stop the current exercise.
	 */
	public void jMenuLessonStop_actionPerformed(ActionEvent e)
	{
		TQDebug.TQLogger.info("Menu: Lesson/Stop");

		// Does nothing when no lesson panel exists.
		if (tqPanel != null)
		{
			if (!isApplet)
			{
				if (currentCourse == null || currentCourse.sDisplayName == null || currentCourse.sDisplayName.length() == 0)
				{
					ParentAsFrame.setTitle(RES.s("Typequick: No course selected"));
				}
				else
				{
					ParentAsFrame.setTitle(RES.s("Typequick: ") + currentCourse.sDisplayName);
				}
			}

			bStudentStoppedLesson = true;
			tqPanel.showOptions(false, false);
			// The Skill Evaluator, the HTML panel and ordinary lessons each end in their own
			// way; the flag is set first so code reacting to the end sees that the student
			// stopped.
			if (IsSkillEvaluator == true)
			{
				skillevaluatorPanel.end();
				// No lesson thread runs under the test to call endedLesson; the stop flag keeps it
				// from saving (the test saved its own results) while it gives the menus back.
				endedLesson();
			}
			else if (iCurrentPanel == PANEL_HTML)
			{
				// The HTML panel is only marked not in use; nothing is ended here.
				HTMLPanel.bInUse = false;
			}
			else
			{
				tqPanel.end();
			}
		}
	}

	//--------------------------------------------------------------------------------------
	/**
	 * Menu Lesson/Results show selection. Display current results.
     */
	public void jMenuLessonResultsShow_actionPerformed(ActionEvent e)
	{
		TQDebug.TQLogger.info("Menu: Lesson/Results Show");
        
        boolean bCreatedTQPanel = false;
        boolean bCreatedCache = false;
        boolean bCreatedKeys = false;        
                                    
		// Needs at least one completed part; an open report is not rebuilt.
		if (iPartsCompleted == 0)
		{
			TQOptionPane.showError(RES.s("No results to display"), RES.s("TQClient"));
		}
		else if (resultsPanel == null)
		{
			try
			{
				ArrayList alResults = new ArrayList();
				ArrayList alColumns = new ArrayList();
				ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				// Clears old per-key data, so only this computation's results reach the report.
				charNames = null;
				daWPM = null;
				daErrorRate = null;
                
                String sPrefix = currentProduct.sShortName + currentCourse.sShortName;
                
                // Without KeyData a temporary one is made, which needs a lesson panel with a
                // keyboard. Any lesson panel, key cache or KeyData made here is dropped in the
                // finally, leaving an existing lesson untouched.
                if (keyData == null)
                {
                    if (tqPanel == null || kcKeys == null)
                    {
                        if (tqPanel == null)
                        {
                            tqPanel = new LessonPanel(this, ParentForUI, lpiCurrentPart);
                            bCreatedTQPanel = true;
                        }
                        
                        // LoadCourseKeyboard parses into the panel's keyboard, or only resets it
                        // when the same layout was loaded last time.
                        if (LoadCourseKeyboard())
                        {
        					updateStatus(" ");
                            bCreatedCache = true;
                        }
                        else
                        {
                            // only a panel made here is dropped; the student's own one stays
                            if (bCreatedTQPanel)
                            {
                                tScene = null;
                                tqPanel.dispose();
                                tqPanel = null;
                            }
                            TQOptionPane.showError(RES.s("Bad keyboard parse"), RES.s("TQClient"));
                            return;
                        }
                    }
                    keyData = new KeyData(ParentForUI, TQServer, sUserLoginID, sPrefix, tqPanel.getKeyboard().getKeyboardList());
                    bCreatedKeys = true;
                }
                
				// Per-key results apply only to courses with bKeyResults that are not HTML; a
				// false computeReportResults leaves the arrays null.
				if (currentCourse.bKeyResults && ciCourse.sCourseType.toLowerCase().compareTo("html") != 0)
				{
					if (keyData.computeReportResults(bWordPerMinute))
					{
						charNames = keyData.charNames;
						daWPM = keyData.daWPM;
						daErrorRate = keyData.daErrorRate;
					}
					else
					{
						TQOptionPane.showError(RES.s("No results to display"), RES.s("TQClient"));
					}
				}

				// Lesson and part names shown in the Results title
				String sLessonName = null;
				if (liCurrentLesson != null)
				{
					sLessonName = liCurrentLesson.sLessonName;
				}
				String sLessonPartName = null;


				if (ciCourse != null && ciCourse.alLessons != null && ciCourse.alLessons.size() != 0)
				{
					// Find the lesson and part last done by the student
					String sQuery = "Select LastLessonPart from " + sPrefix + "Summary where LoginID=\'" + String.valueOf(sUserLoginID).replace("'", "''") + "\'";
					TQDebug.TQLogger.info("DBQuery: " + sQuery);
					int iReturnCode = TQServer.SQLStatement(sQuery, alResults, alColumns, sbSQLError);

					// Zero rows is logged as an error; the current lesson name then stays in the
					// title.
					if (iReturnCode <= 0)
					{
						TQDebug.TQLogger.severe("SQL Error: " + sbSQLError);
					}
					else
					{
						// Test first entry for != null
                        String sLastLessonPart = ((String[])alResults.get(0))[0];
                        if (sLastLessonPart != null)
						{
							// Loop through and find it in course list
							boolean bFound = false;
			
							// Searches every lesson's parts for the short name, ignoring case; the
							// first match sets the title's lesson name, and its part name only
							// when the course lists parts.
							for (int iIndex = 0; iIndex < ciCourse.alLessons.size(); iIndex++)
							{
								LessonItem liItem = (LessonItem)ciCourse.alLessons.get(iIndex);
				
								for (int iCount=0; iCount < liItem.alLessonParts.size(); iCount ++)
								{
									LessonPartItem lpiItem = (LessonPartItem)liItem.alLessonParts.get(iCount);
									if (lpiItem != null)
									{
										if (lpiItem.sShortName.equalsIgnoreCase(sLastLessonPart))
										{
											// Found the part. Save it
											sLessonName = liItem.sLessonName;
				
											if (ciCourse.bShowPartsList == true)
											{
												sLessonPartName = lpiItem.sDisplayName;
											}
											bFound = true;
											break;
										}
									}
								}
			
								// Don't search further if we found it
								if (bFound == true)
								{
									break;
								}
							}
						}
					}
				}

				// No key results to display for this exercise
				if (currentCourse.bKeyResults && 
					ciCourse.sCourseType.toLowerCase().compareTo("html") != 0 && 
					charNames == null && daWPM == null && daErrorRate == null)
				{
					// When per-key results were expected but none came, no report is shown; under
					// SCORM the connection is closed.
					if (bIsScorm)
					{
						TQServer.close();
					}
				}
				else
				{
					// A missing TargetSpeed preference is passed as a target of 0.
					resultsPanel = new AnalysisPanel(this, ParentForUI, sCodeBase, isApplet,
										TQServer, statusBar,
										sUserLoginID, sUserName, currentProduct.sShortName, currentCourse.sShortName,
										sLessonName, sLessonPartName,
										bWordPerMinute, (pTargetSpeed == null) ? 0 : pTargetSpeed.getInt(), 
										charNames, daWPM, daErrorRate, currentCourse.bKeyResults);

					selectPanel(PANEL_RESULTS);
					resultsPanel.requestFocusInWindow();
					olPanel.UnselectButtons();
					UnselectMenus();

					// Fix menu item and option panel button state
					jMenuLessonContinue.setEnabled(false);
					jMenuLessonRevise.setEnabled(false);
					jMenuLessonStop.setEnabled(false);
					jMenuLessonResultsShow.setEnabled(false);
					// While the report is up, Close Reports is the only Lesson item turned on
					// here.
					jMenuLessonResultsClose.setEnabled(true);
					jMenuLessonOptions.setEnabled(false);
					jMenuLessonCourse.setEnabled(false);
					updateStatus(RES.s("Results for") + " " + sUserName);
								
				}
            }
			catch(Exception ex)
			{
				TQDebug.printStackTrace(ex);
			}
			finally
			{
            
                // Drops only what this call made, so an existing lesson panel and its key data
                // stay.
                if (bCreatedTQPanel && tqPanel != null)
                {
                    tqPanel.dispose();
                    tqPanel = null;
                }
                if (bCreatedCache)
                {
                    kcKeys = null;
                }
                if (bCreatedKeys)
                {
                    keyData = null;
                }
                ParentForUI.setCursor(null);
			}
        }
	}

	//--------------------------------------------------------------------------------------
    /**
	 * Menu Lesson/Results Close selection. Return to the options panel.
     */
	public void jMenuLessonResultsClose_actionPerformed(ActionEvent e)
	{
		TQDebug.TQLogger.info("Menu: Lesson/Results Close");

		// Does nothing unless a report is open.
		if (resultsPanel != null)
		{
			selectPanel(PANEL_OPTIONS);
			resultsPanel = null;
			EnableMenus();
			olPanel.EnableOptions();
			olPanel.requestFocusInWindow();

			// Continue follows bHaveLessonList alone here, while EnableMenus also needs a current
			// lesson.
			if (bHaveLessonList)
			{
				jMenuLessonContinue.setEnabled(true); }
			else {
				jMenuLessonContinue.setEnabled(false);
			}
			jMenuLessonRevise.setEnabled(true);
			jMenuLessonResultsShow.setEnabled(true);
			jMenuLessonResultsClose.setEnabled(false);
			jMenuLessonOptions.setEnabled(true);
			jMenuLessonCourse.setEnabled(true);
			updateStatus(sUserName + " " + RES.s("logged in"));
		}
    }
   
	//-------------------------------------------------------------------------------------
	/**
	 *  Menu Lesson/Options selection. Display current options panel.
	 */
	public void jMenuLessonOptions_actionPerformed(ActionEvent e)
	{
		TQDebug.TQLogger.info("Menu: Lesson/Options");
		ArrayList alTempPreferences;

		// Receives the SQL the preferences dialog defers, to be run by the background writer after
		// the dialog closes.
		ArrayList alDeferedSQLCommands = new ArrayList();

		// Pause a running exercise while options are shown
		if (tqPanel != null)
		{
			// A running lesson is paused for the dialog and resumed at the end.
			tqPanel.pause(true);
		}
		else
		{
			olPanel.UnselectButtons();
			UnselectMenus();
		}

		// Finishes any earlier deferred writes before the dialog reads the preferences.
		runSQLThread(null);
        
		// The dialog's class, method and title come from the course; a null result keeps the
		// current preferences.
		alTempPreferences = tq.client.PreferenceList.displayPreferencesList(
			ParentForUI, isApplet,
			(tqPanel != null),
			sCodeBase + currentProduct.sLocation + "\\", 
			ciCourse.sOptionClassName, 
			ciCourse.sOptionMethodName, 
			ciCourse.sOptionTitle, 
			sUserLoginID, TQServer, TQHelp.mainHS, 
			currentProduct.sShortName + currentCourse.sShortName, 
			alCurrentPreferences, ciCourse.slAudience, alDeferedSQLCommands);

		// After changes a course-specific warning is shown unless PreferenceWarning is false;
		// ticking no-more-warnings adds an INSERT that stores that preference's new value.
		if (alDeferedSQLCommands.size() != 0)
		{
			PreferenceItem pPreferenceWarning = null;
			boolean bWarning = true;

			if (alTempPreferences != null)
			{
				// Find Warning
				pPreferenceWarning = PreferenceItem.find(alTempPreferences, "PreferenceWarning");
				if (pPreferenceWarning != null) 
				{
					bWarning = pPreferenceWarning.getBoolean();
				}
			}

			if (bWarning)
			{
				TQWarningPane tqWarn = new TQWarningPane(ParentForUI, isApplet, RES.s("Changes are course specific"), 
					        RES.s("Please note that the changes you have just made only apply to this course. If you change courses you will need to configure your options again."));
				tqWarn.centerDialog(ParentForUI);
				tqWarn.show();

				if (tqWarn.bNoMoreWarnings && pPreferenceWarning != null)
				{
					pPreferenceWarning.setBoolean(false);
					String sQuery = "INSERT INTO TQClientPreferences (PropertyName, PropertyValue, ProductCourse, LoginID) VALUES ('"
							+ String.valueOf(pPreferenceWarning.getName()).replace("'", "''") + "', '"
							+ String.valueOf(pPreferenceWarning.getString()).replace("'", "''") + "', '"
							+ String.valueOf(currentProduct.sShortName + currentCourse.sShortName).replace("'", "''") + "', '"
							+ String.valueOf(sUserLoginID).replace("'", "''") + "')";
					TQDebug.TQLogger.info("DBQuery: " + sQuery);
					alDeferedSQLCommands.add(sQuery);
				}
			}
		}
		// Starts one writer for all deferred commands, or none when the list is empty.
		runSQLThread(alDeferedSQLCommands);

		if (alTempPreferences != null)
		{
			alCurrentPreferences = null;	// Release the old list
			alCurrentPreferences = alTempPreferences;	// Assign new one

			// Apply the new preferences
			ProcessPreferences(alCurrentPreferences);

			// Preferences may have been changed so update display
			if (tqPanel != null)
			{
				tqPanel.loadFonts(getGraphics(), alCurrentPreferences, false);
				// componentResized with null makes the lesson panel lay itself out again for the
				// new fonts.
				tqPanel.componentResized(null);
				tqPanel.repaintNow();
			}
		}

		if (tqPanel != null)
		{
			tqPanel.requestFocusInWindow();
			tqPanel.pause(false);
		}

	}

	//-------------------------------------------------------------------------------------------
	/**
	 *  Menu Lesson/Course selection. Display product/course selection.
	 */
	public void jMenuLessonCourse_actionPerformed(ActionEvent ae)
	{
		TQDebug.TQLogger.info("Menu: Lesson/Course");
		// Opens the product and course chooser with the current choice marked.
		ProductCourse.showProductCourse(this, ParentForUI, isApplet, sCommandLineShortProduct, 
			this.listProducts, this.currentProduct, this.currentCourse);
	}

	//-------------------------------------------------------------------------------------------
	/**
	 *  Receive selected product and course from menu.
	 * @param tempProduct	New selected product.
	 * @param tempCourse	New selected course.
	 */
	protected void ProductCourseCallback(ProductUnit tempProduct, CourseUnit tempCourse)
	{
		TQDebug.TQLogger.info("Callback: ProductCourse " + tempProduct + ", " + tempCourse);

		// Only a change of product or course, by short name ignoring case, reloads data; the same
		// pair just re-enables the UI and reopens the lesson chooser.
		if (currentProduct == null || currentCourse == null ||
			!tempProduct.sShortName.equalsIgnoreCase(currentProduct.sShortName) ||
			!tempCourse.sShortName.equalsIgnoreCase(currentCourse.sShortName) )
		{
			try
			{
				ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				// Disable all menus and options while updating DB
				olPanel.DisableCourseOptions();
				DisableMenus();

				// Store new section values
				currentProduct = tempProduct;
				currentCourse = tempCourse;
				TQDebug.TQLogger.info("New Product Course is " + tempProduct.sShortName + ", " + tempCourse.sShortName);
				// Key data and report arrays belong to the old course and are dropped.
				charNames = null;
				daWPM = null;
				daErrorRate = null;
                
                keyData = null;
                kcKeys = null;

				// If currently have an active LessonPanel dispose of it
				if (tqPanel != null)
				{
					tqPanel.dispose();
					tqPanel = null;
				}

				// Folder above the course folder, under which keyboard layouts are found.
				sCurrentProductRoot = UnixNames.localString(sCodeBase + currentProduct.sLocation + "\\" + currentCourse.sLocation + "\\..\\");

				boolean bBadWrite = false;
				int iRowCount = 0;
				try
				{
					// Update last used to this one
					String sQuery = "UPDATE TQAccounts SET LastProductUsed=\'" + String.valueOf(currentProduct.sShortName).replace("'", "''") + "\'," +
									" LastCourseUsed=\'" + String.valueOf(currentCourse.sShortName).replace("'", "''") + "\'" +
									" WHERE LoginID=\'" + String.valueOf(sUserLoginID).replace("'", "''") + "\'";
					TQDebug.TQLogger.info("DBQuery: " + sQuery);
					// LoadStudentPreferences below reads LastProductUsed and LastCourseUsed back
					// from this row, so this update decides which course loads, unless the command
					// line names the product.
					iRowCount = TQServer.SQLStatement(sQuery, ColumnResults, ReturnedColumnNames, sbSQLError);
					if (iRowCount <= 0)
					{
						TQDebug.TQLogger.info("Unable to update product/course selection for student " + sUserLoginID + ".\n(" + sbSQLError.toString() + ")");
					}
				}
				catch (Exception e)
				{
					TQDebug.printStackTrace(e);
				}

				if (!isApplet)
				{
					if (currentCourse == null || currentCourse.sDisplayName == null || currentCourse.sDisplayName.length() == 0)
					{
						ParentAsFrame.setTitle(RES.s("Typequick: No course selected"));
					}
					else
					{
						ParentAsFrame.setTitle(RES.s("Typequick: ") + currentCourse.sDisplayName);
					}
				}

				// Load student preferences for the new course
				LoadStudentPreferences();

				// Now load course unit list
				LoadLessonPartsList();
			}
			finally
			{
				ParentForUI.setCursor(null);
			}
		}

		// Enable newly loaded options and menus
		olPanel.EnableOptions();
		olPanel.UnselectButtons();
		EnableMenus();
		UnselectMenus();

		if (sUserName != null)
		{
			updateStatus(sUserName + " " + RES.s("logged in"));
		}

		// Auto start(revise) product course
		Runnable runLessonRevise = new Runnable()
		{
			public void run()
			{
				jMenuLessonRevise_actionPerformed(null);
			}
		};

		// Queued, so the lesson chooser opens after this callback finishes.
		SwingUtilities.invokeLater(runLessonRevise);
	}

	//-------------------------------------------------------------------------------------------
	/**
	 *  Build the speed praise message for the finished exercise.
	 */
	private String generateSpeedPraise()
	{
		// Returned only if no branch below sets a praise key.
		String sResult = RES.s("Error processing speed results");

		// Now generate better praise
		if (bPraiseLogging == true)
		{
			TQDebug.TQLogger.info("Accuracy Computation");
			if (ciCourse.bRevision == true)
			{
				TQDebug.TQLogger.info("Doing a revision course, E.g. Speed Challenge");
			}
			else if (lpiCurrentPart.bRevision == true)
			{
				TQDebug.TQLogger.info("Doing an extension exercise");
			}
			else
			{
				TQDebug.TQLogger.info("Doing a normal exercise");
			}

			TQDebug.TQLogger.info("Current WPM: " + keyData.fWPM);
		}

		// Generate praise for a revision course, an extension exercise or a normal exercise
		if (ciCourse.bRevision == true)
		{
			// Revision courses use fixed WPM bands with the lower bound excluded: above 75, 60,
			// 50, 27, 21, 16, else the lowest. Example: exactly 60.0 gets SpeedCourse50.
			if (75 < keyData.fWPM)
			{
				sResult = RES.s("SpeedCourse75");
			}
			else if (60.0 < keyData.fWPM)
			{
				sResult = RES.s("SpeedCourse60");
			}
			else if (50.0 < keyData.fWPM)
			{
				sResult = RES.s("SpeedCourse50");
			}
			else if (27.0 < keyData.fWPM)
			{
				sResult = RES.s("SpeedCourse27");
			}
			else if (21.0 < keyData.fWPM)
			{
				sResult = RES.s("SpeedCourse21");
			}
			else if (16.0 < keyData.fWPM)
			{
				sResult = RES.s("SpeedCourse16");
			}
			else
			{
				sResult = RES.s("SpeedCourseLess16");
			}
		}
		else if (lpiCurrentPart.bRevision == true)
		{
			// Extension parts use bands above 40, 31, 25 and 16 WPM.
			if (40.0 < keyData.fWPM)
			{
				sResult = RES.s("CSpeed40");
			}
			else if (31.0 < keyData.fWPM)
			{
				sResult = RES.s("CSpeed31");
			}
			else if (25.0 < keyData.fWPM)
			{
				sResult = RES.s("CSpeed25");
			}
			else if (16.0 < keyData.fWPM)
			{
				sResult = RES.s("CSpeed16");
			}
			else
			{
				sResult = RES.s("CSpeedLess16");
			}
		}
		else
		{
			// Normal parts use speed as a percentage of the lesson's target. Example: 36 WPM
			// against a target of 30 gives 120%, which is above 100 and gets ABSpeed100.
			lessonList llList = tqPanel.getLesson();

			float fSpeed = keyData.fWPM;

			// Divide by target WPM/KPM to get the percentage of target
			fSpeed = fSpeed / (float)llList.iTargetText;
			fSpeed = (float)(fSpeed * 100.00);

			if (bPraiseLogging == true)
			{
				TQDebug.TQLogger.info(" Target WPM: " + llList.iTargetText);
				TQDebug.TQLogger.info("% of Target: " + fSpeed);
			}

			// Generate praise based on percentage
			if (150.0 < fSpeed)
			{
				sResult = RES.s("ABSpeed150");
			}
			else if (125.0 < fSpeed)
			{
				sResult = RES.s("ABSpeed125");
			}
			else if (100.0 < fSpeed)
			{
				sResult = RES.s("ABSpeed100");
			}
			else if (75.0 < fSpeed)
			{
				sResult = RES.s("ABSpeed75");
			}
			else if (65.0 < fSpeed)
			{
				sResult = RES.s("ABSpeed65");
			}
			else if (50.0 < fSpeed)
			{
				sResult = RES.s("ABSpeed50");
			}
			else if (40.0 < fSpeed)
			{
				// Below 50% the wording differs for words and keys per minute.
				if (bWordPerMinute == true)
				{
					sResult = RES.s("ABSpeed40");
				}
				else
				{
					sResult = RES.s("ABSpeed40KPM");
				}
			}
			else
			{
				if (bWordPerMinute == true)
				{
					sResult = RES.s("ABSpeedLess40");
				}
				else
				{
					sResult = RES.s("ABSpeedLess40KPM");
				}
			}
		}
		return sResult;
	}
	
  
	private String generateAccuracyPraise()
	{
	    
		String sResult = RES.s("Error processing accuracy results");

		if(bPraiseLogging)
		{
			TQDebug.TQLogger.info("Accuracy Computation");

			if(ciCourse.bRevision)
			{
				TQDebug.TQLogger.info("Doing a revision course, E.g. Speed Challenge");
			}
			else if(lpiCurrentPart.bRevision)
			{
				TQDebug.TQLogger.info("Doing an extension exercise");
			}
			else
			{
				TQDebug.TQLogger.info("Doing a normal exercise");
			}
			TQDebug.TQLogger.info(" Current Accuracy: " + keyData.fAccuracy);
			TQDebug.TQLogger.info("Previous Accuracy: " + keyData.fPreviousAccuracy);
		}

		// Revision courses: exactly 100 has its own text, then bands above 99, 98, 95, 93 and at
		// least 90. Example: exactly 93.0 gets AccuracyCourse90.
		if (ciCourse.bRevision)
		{
			if (100 == keyData.fAccuracy)
			{
				sResult = RES.s("AccuracyCourse100");
			}
			else if (99 < keyData.fAccuracy)
			{
				sResult = RES.s("AccuracyCourse99");
			}
			else if (98 < keyData.fAccuracy)
			{
				sResult = RES.s("AccuracyCourse98");
			}
			else if (95 < keyData.fAccuracy)
			{
				sResult = RES.s("AccuracyCourse95");
			}
			else if (93 < keyData.fAccuracy)
			{
				sResult = RES.s("AccuracyCourse93");
			}
			else if (90 <= keyData.fAccuracy)
			{
				sResult = RES.s("AccuracyCourse90");
			}
			else
			{
				sResult = RES.s("AccuracyCourseLess90");
			}
		}
		else if (lpiCurrentPart.bRevision)
		{
			// Extension parts use accuracy as a percentage of the previous run's, or of 100 when
			// there is none. Example: 97 now and 95 before gives about 102.1, which gets
			// CAccuracy101.
			float fAccuracy = keyData.fAccuracy;
			if (0 != keyData.fPreviousAccuracy)
			{
				fAccuracy = (fAccuracy / keyData.fPreviousAccuracy);
			}
			else
			{
				fAccuracy = (float) (fAccuracy / 100.00);
			}
			fAccuracy = (float) (fAccuracy * 100.00);

			if(bPraiseLogging)
			{
				TQDebug.TQLogger.info("Computed Accuracy:" + fAccuracy);
			}

			// Perfect accuracy is checked on the raw value, before the ratio.
			if (100 == keyData.fAccuracy)
			{
				sResult = RES.s("CAccuracyPerfect");
			}
			else if (105 <  fAccuracy)
			{
				sResult = RES.s("CAccuracy105");
			}
			else if (103 < fAccuracy)
			{
				sResult = RES.s("CAccuracy103");
			}
			else if (101 < fAccuracy)
			{
				sResult = RES.s("CAccuracy101");
			}
			else if (100 < fAccuracy)
			{
				sResult = RES.s("CAccuracy100");
			}
			else
			{
				sResult = RES.s("CAccuracyLess100");
			}
		}
		else
		{
			// Normal parts use the revision bands, except that the 90 band needs more than 90, so
			// exactly 90 gets the lowest text.
			if (100 == keyData.fAccuracy)
			{
				sResult = RES.s("ABAccuracy100");
			}
			else if (99 < keyData.fAccuracy)
			{
				sResult = RES.s("ABAccuracy99");
			}
			else if (98 < keyData.fAccuracy)
			{
				sResult = RES.s("ABAccuracy98");
			}
			else if (95 < keyData.fAccuracy)
			{
				sResult = RES.s("ABAccuracy95");
			}
			else if (93 < keyData.fAccuracy)
			{
				sResult = RES.s("ABAccuracy93");
			}
			else if (90 < keyData.fAccuracy)
			{
				sResult = RES.s("ABAccuracy90");
			}
			else
			{
				sResult = RES.s("ABAccuracyLess90");
			}
		}
		return sResult;
	}

	/**
	 * Runs the next file, or the new part, in the existing lesson panel without making a new one,
	 * and fills the static result script that report screens show.
	 */
	private void continueLessons()
	{
		boolean bTQPanelShown = false;

		try
		{
		    
            ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Close any current screens.
            clearScreen();
            // Hint to the garbage collector between parts.
            System.gc();
            
			// Rebuilt from sCurrentLessonRoot, which finishedLesson moves when the lesson changes.
			sCurrentSourceFile = sCurrentLessonRoot;

			if (currentCourse.sUnitLocation != null)
			{
				sCurrentSourceFile += UnixNames.localString(currentCourse.sUnitLocation + "\\");
			}

			// bAutoYes is the same static flag as LessonPanel.bAutoYes, read here through the
			// instance.
			sCurrentSourceFile += lpiCurrentPart.currentFile(this.ParentForUI, bDemoMode, tqPanel.bAutoYes);

			//Convey that you are not computing results, just loading the next lesson
			updateStatus(RES.s("Loading..."));

			if (!LoadCourseKeyboard())
			{
				tScene = null;
				tqPanel.dispose();
				tqPanel = null;

				TQOptionPane.showError(RES.s("Bad keyboard parse"), RES.s("TQClient"));
				return;
			}

			bStudentStoppedLesson = false;
			
			lessonAutoRun.loadDefaultValues();

			// A local parser, so the field that selectPanel uses is left alone.
			TypeQuickParser parser = new TypeQuickParser(sCurrentLessonRoot, sCurrentSourceFile);
			if (!parser.parse())
			{
				parser = null;

				//This error is by no means fatal, but you can't actually start the lesson

				TQOptionPane.showError(RES.s("Error loading lesson, unable to run at this time."), RES.s("TQClient"));

				pickStatusView(false);

				updateStatus(sUserName + " " + RES.s("logged in"));

				olPanel.EnableOptions();
				EnableMenus();
				selectPanel(PANEL_OPTIONS);

				return;
			}

			//Now you have passed the first hurdle
			bTQPanelShown = true;

			//get the old one before we trash it
			lessonList llOld = tqPanel.getLesson();
            // The old list was taken first so its total score can carry into the new one.
            tqPanel.loadAnimationLists(parser.getLayers(), parser.getLesson());

			//Now get the new one
			lessonList pLessonList = tqPanel.getLesson();

			//This will load the fonts that were found in the lesson parse above.
			tqPanel.loadFonts(getGraphics(), alCurrentPreferences, false);

			//send layout information, if needed, on to the lessonPanel...
			tqPanel.setIMELayout(lessonList.localeIME != null);

			//If we are doing scorm then it does not matter what we
			//are doing, we don't want this report
			
			tqPanel.showOptions( bIsScorm ? false : lpiCurrentPart.bIsReport, this.currentCourse.bKeyResults );

			// About to run, hand the sizes back in.
			pLessonList.setCharacterCount(parser.getShortCharacterCount(), parser.getLongCharacterCount());

			//to support maps directories
			pLessonList.setResourcesRoot(sCurrentLessonRoot);

			if (pLessonList.bMapKeys && (pKeyMappingFile != null))
			{
				pLessonList.setKeyMappings(LoadMappingsFile(pKeyMappingFile.getString()));
			}

			String sLessonDisplayName;

			if (lpiCurrentPart.bIsReport && bBonusAvailable)
			{
				sLessonDisplayName = RES.s("Congratulations 2,000 points for completing another part in one day!");
				//notify of the Extra bonus.
			}
			else
			{
				if (ciCourse.bShowPartsList)
				{
					sLessonDisplayName = liCurrentLesson.sLessonName + " " + lpiCurrentPart.sDisplayName;
				}
				else//keep it simple
				{
					sLessonDisplayName = liCurrentLesson.sLessonName;
				}

				//mark it as Extra Credit
				if(lpiCurrentPart.bIsExtension)
				{
					sLessonDisplayName += " " + RES.s("(Extension)");
				}
			}

			// Score carried forward: with KeyData, its last score goes to both lists; without, the
			// old list's total or 0.
			if(keyData != null)
			{
                pLessonList.iTotalScore = keyData.iLastScore;
                if(llOld != null)
                {
            	    llOld.iTotalScore = keyData.iLastScore;
                }
			}
			else
			{
                if(llOld != null)
                {				    
		            pLessonList.iTotalScore = llOld.iTotalScore; 
		            
				}
                else
                {
		            pLessonList.iTotalScore = 0;
                }
			}

			if (bDemoMode)
			{
				tqPanel.startingLesson(parser.getTimeSlice(), sLessonDisplayName
					+ " " + RES.s("(Evaluation Only)"));
			}
			else
			{
				tqPanel.startingLesson(parser.getTimeSlice(), sLessonDisplayName);
			}

			// A null KeyData, as after a move to a new non-report part, gets a fresh one;
			// otherwise the last results fill the script for a report screen.
			if (keyData == null)
			{
				// The keys come from the list just loaded, which holds the current keyboard.
				keyData = new KeyData(ParentForUI, TQServer, 
					sUserLoginID, currentProduct.sShortName + currentCourse.sShortName, pLessonList.getKeyboardList());
			}
			else
			{
				if (0 != ciCourse.sCourseType.toLowerCase().compareTo("html"))
				{
					//Setup the result variables
					imageTextScript itScript = new imageTextScript();

					// Single-letter codes set in the script: W unit, S speed, G target, U name, P
					// and C praise, A accuracy, D date, L lesson title, T score.
					if (bWordPerMinute)
					{
						itScript.setConversion('W', RES.s("WPM"));
						itScript.setConversion('S', keyData.sLastWPM);
					}
					else
					{
						itScript.setConversion('W', RES.s("KPM"));
						itScript.setConversion('S', keyData.sLastKPM);
					}

					if (null != pTargetSpeed)
					{
						itScript.setConversion('G', pTargetSpeed.getString());
					}
					else
					{
						// A target of 30 is used when there is no TargetSpeed preference.
						itScript.setConversion('G', "30");
					}

					String sHonorific = RES.s("honorific");

					// An honorific that is a single space means nothing is added to the name.
					if ( 1 == sHonorific.length() && (' ' == sHonorific.charAt(0)))
					{
						itScript.setConversion('U', sUserName);
					}
					else
					{
						itScript.setConversion('U', sUserName + sHonorific);
					}

					itScript.setConversion('P', generateSpeedPraise());
					itScript.setConversion('C', generateAccuracyPraise());
					itScript.setConversion('A', keyData.sLastAccuracy);
					itScript.setConversion('D', duCurrent.Now());

					// This conversion string is used to generate titles for
					// scoreInfo panels and results.

					if (ciCourse.bShowPartsList && lpiCurrentPart.bIsExtension)
					{
						itScript.setConversion('L', liCurrentLesson.sLessonName + ", "
							+ lpiCurrentPart.sDisplayName + " " + RES.s("Extension"));
					}
					else if (ciCourse.bShowPartsList)
					{
						itScript.setConversion('L', liCurrentLesson.sLessonName + ", " + lpiCurrentPart.sDisplayName);
					}
					else
					{
						itScript.setConversion('L', liCurrentLesson.sLessonName);
					}

					String sScore = lessonList.formatScore(keyData.sLastScore);
					itScript.setConversion('T', sScore);

					imageTextLine.itScript = itScript;

					//  we must also set the scrollObject's static target speed threshold
					if (pTargetSpeed != null)
					{
						scrollObject.iTargetSpeed = pTargetSpeed.getInt();
					}
					else
					{
						scrollObject.iTargetSpeed = 30;
					}

					if (bWordPerMinute)
					{
						scrollObject.iSpeed = keyData.iLastWPM;
					}
					else
					{
						scrollObject.iSpeed = keyData.iLastKPM;
					}

					//  notice that this does NOT fill any other kind of imageText.
					//  This is an unrelated singleton.

					//  accuracy above 84 is ok for the default course, above 88 otherwise.

					scrollObject.bAccuracy = false;

					// Example: accuracy 86 sets bAccuracy true for a default course and false for
					// any other.
					if (currentCourse.bDefaultFlag)
					{
						if (84 >= keyData.fAccuracy)
						{
							scrollObject.bAccuracy = false;
						}
						else
						{
							scrollObject.bAccuracy = true;
						}
					}
					else
					{
						if (88 >= keyData.fAccuracy)
						{
							scrollObject.bAccuracy = false;
						}
						else
						{
							scrollObject.bAccuracy = true;
						}
					}
					scrollObject.bKingLost = lessonScore.bKewalaWon;
				}
			}

			// HTML courses hand the lesson and part to a ProcessResults thread; other courses
			// restart the lesson panel's own run.
			if (0 == ciCourse.sCourseType.toLowerCase().compareTo("html"))
			{
				try
				{
					ProcessResults prRequest = new ProcessResults(this, liCurrentLesson, lpiCurrentPart);

					//Process the results on their own thread.
					Thread tRequest = new Thread(prRequest);
					tRequest.start();
          
				}
				catch(Exception problem)
				{
					TQDebug.printStackTrace(problem);
				}
			}
			else
			{
				//this will get the lesson running on a new thread.(task)
				tqPanel.restartLesson();
			}
			tqPanel.requestFocusInWindow();
		}
		catch (Exception e)
		{
			TQDebug.printStackTrace(e);

			// the part did not start: back to the options, as when the lesson fails to parse
			bTQPanelShown = false;
			pickStatusView(false);
			olPanel.EnableOptions();
			EnableMenus();
			selectPanel(PANEL_OPTIONS);
		}
		finally
		{
            ParentForUI.setCursor(null);
			if(bTQPanelShown && tqPanel != null)
			{
				if (lpiCurrentPart.bIsReport && bBonusAvailable)
				{
					updateStatus(RES.s("Congratulations 2,000 points for completing another part in one day!"));
					//notify of the Extra bonus.
				}
				else
				{
					if (ciCourse.bShowPartsList)
					{
						updateStatus(liCurrentLesson.sLessonName + " " + lpiCurrentPart.sDisplayName);
					}
					else//keep it simple
					{
						updateStatus(liCurrentLesson.sLessonName);
					}
				}
			}
			else
			{
				updateStatus(sUserName + " " + RES.s("logged in"));
			}
		}
	}

	/**
	 * Handles the end of a file: a stopped lesson is only ended; otherwise results are saved, or
	 * for report and dance parts only SCORM is told, and then the next file, part or lesson
	 * starts, or the course ends.
	 */
	public void finishedLesson()
	{
		
		
		//Hint to the garbage collector
		System.gc();

		if (tqPanel != null)
		{
			// A student abort or stop ends the panel without saving.
			if (tqPanel.bStudentAborted || bStudentStoppedLesson)
			{
				tqPanel.end();
				return;
			}
			else
			{
				clearScreen();

				//We are not sending back Dance now
				bBonusAvailable = false;

				// Report and dance parts have no typing results.
				if (lpiCurrentPart.bIsReport || lpiCurrentPart.bIsDance)
				{
					updateStatus(RES.s("Finished lesson"));

					// Under SCORM these parts report a fixed full result: 100, 0, 1.0 and 100.0.
					if(bIsScorm)
					{
						//There is no score for an evaluation day.
						int iScore = 100;
						int iLocationBookmarker = 0;
						float fQualityExerciseNumber = 1;
						float fSpeedResult = 100;

						String[] Args = new String[4];
						Args[0] = String.valueOf(iScore);
						Args[1] = String.valueOf(iLocationBookmarker);
						Args[2] = String.valueOf(fQualityExerciseNumber);
						Args[3] = String.valueOf(fSpeedResult);

						JSMainWindow.call("WriteResults", Args );
					}
				}
				else
				{
					try
					{
						ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

						updateStatus(RES.s("Computing lesson results"));

						lessonList pLesson = tqPanel.getLesson();

						// Per-key results are computed only without key mapping or locale input,
						// as in saveResults.
						if (pLesson != null && !pLesson.bMapKeys)
						{
							if (null == lessonList.localeIME)
							{
								keyData.computeResults(this);
							}
						}

						saveResults();
					}
					finally
					{
						ParentForUI.setCursor( null);
					}
				}

				// After any completed part, the menu offers to resume rather than start.
				if (iPartsCompleted > 0)
				{
					if (IsSkillEvaluator)
					{
						jMenuLessonContinue.setText(RES.s("Next Test"));
					}
					else
					{
						jMenuLessonContinue.setText(RES.s("Resume Course"));
					}

					olPanel.setStartCourse(false);
				}

				// nextFile gives the part's next file, or null once the part is done.
				String sNextFile = lpiCurrentPart.nextFile(this.ParentForUI, bDemoMode, tqPanel.bAutoYes);

				if (sNextFile != null)
				{
					// Great just go on
					continueLessons();
				}
				else
				{
					LessonPartItem lpiNewPart;
					boolean bNewLesson = false;

					// With no further part in this lesson, the next lesson's first part is taken
					// and the lesson root moved to its folder.
					lpiNewPart = liCurrentLesson.nextLessonPart(lpiCurrentPart, bDemoMode);

					if (lpiNewPart == null)
					{
						liCurrentLesson = ciCourse.nextLesson(liCurrentLesson, bDemoMode);

						if (liCurrentLesson != null)
						{
							bNewLesson = true;

							lpiNewPart = (LessonPartItem) liCurrentLesson.alLessonParts.get( 0);

							sCurrentLessonRoot = UnixNames.localString(
								sCodeBase +
								currentProduct.sLocation + "\\" +
								currentCourse.sLocation + "\\" +
								liCurrentLesson.sLocation + "\\");
						}

						if (lpiNewPart != null)
						{
							lpiNewPart.reset();
						}
					}

					if (lpiNewPart == null)
					{
						// At the end of the course in demo mode, the completed count is raised to
						// the last part run.
						if (bDemoMode && iPartsCompleted < lpiCurrentPart.iPartID)
						{
							iPartsCompleted = lpiCurrentPart.iPartID;

							if (IsSkillEvaluator)
							{
								jMenuLessonContinue.setText(RES.s("Next Test"));
							}
							else
							{
								jMenuLessonContinue.setText(RES.s("Resume Course"));
							}

							olPanel.setStartCourse(false);
						}

						// With no part selected, EnableMenus leaves Continue off.
						lpiCurrentPart = null;

						tqPanel.end();
						finalLesson();
					}
					else
					{
						// Clearing KeyData makes continueLessons create a fresh one for the new
						// part; a report part keeps it to show the figures of the part before.
						if (!lpiNewPart.bIsReport)
							keyData = null;
						
						LessonPartItem lpiOldPart = lpiCurrentPart;
						// The finished part's ID becomes the completed count, so Resume later
						// starts after it.
						iPartsCompleted = lpiOldPart.iPartID;

						if (IsSkillEvaluator)
						{
							jMenuLessonContinue.setText(RES.s("Next Test"));
						}
						else
						{
							jMenuLessonContinue.setText(RES.s("Resume Course"));
						}

						olPanel.setStartCourse(false);

						lpiCurrentPart = lpiNewPart;

						if (!bIsScorm)
						{
							// The student is asked to go on only at the start of a new lesson, on
							// a selectable part, when the old part did not move on by itself;
							// bAutoYes answers yes.
							if (lpiCurrentPart.bSelectable && !lpiOldPart.bAutoNext && bNewLesson)
							{
								// give the student the option to quit here
								int iResult;

								if (LessonPanel.bAutoYes)
								{
									iResult = 0;
								}
								else
								{
									iResult = TQOptionPane.confirmDialog(RES.s("Would you like to go on to the next lesson?"),
										RES.s("Another Lesson?"));
								}

								if (iResult == 0)
								{
									continueLessons();
								}
								else
								{
									// Declining ends the lesson panel.
									tqPanel.end();
								}
							}
							else
							{
								continueLessons();
							}
						}
						else
						{
							//If we are scorm there is no need for us to
							//do what we are about to do.
							// the deferred result write finishes before the connection closes
							runSQLThread(null);
							TQServer.close();
						}
					}
				}
			}
		}

		//Hint to the garbage collector
		System.gc();
	}

	/**
	 * The HTML panel is hidden while a menu is open and shown again when it closes or is
	 * cancelled.
	 */
	public void menuCanceled(MenuEvent e)
	{
		if (htmlPanel != null)
		{
			htmlPanel.setVisible(true);
		}
	} 
  
  public void menuDeselected(MenuEvent e)
  {
    if (null != htmlPanel)
    {
      htmlPanel.setVisible(true);
    }

    if (tqPanel != null && tqPanel.isRunning())
    {
      updateStatus(" ");
    }

    unpauseLesson();
  }

  public void menuSelected(MenuEvent e)
  {
    if (null != htmlPanel)
    {
      htmlPanel.setVisible(false);
    }

    if (tqPanel != null && tqPanel.isRunning())
    {
      updateStatus(RES.s("Lesson paused for menu selection"));
    }

    // pauseLesson and unpauseLesson pair through bPausedLesson, so closing a menu resumes only a
    // lesson that opening it paused.
    pauseLesson();
  }

  final void pauseLesson()
  {
    if (tqPanel != null)
    {
      tqPanel.pause(true);
      bPausedLesson = true;
    }
  }

  final void unpauseLesson()
  {
    if (tqPanel != null && bPausedLesson)
    {
      tqPanel.requestFocusInWindow();
      tqPanel.pause(false);
      bPausedLesson = false;
    }
  }

  /**
   * Lesson-side entry points that act like the matching menu items.
   */
  public void requestFullReport()
  {
    jMenuLessonResultsShow_actionPerformed(null);
  }

  public void requestFullReportStop()
  {
    jMenuLessonResultsClose_actionPerformed(null);
  }

  public void requestLessonStop()
  {
    jMenuLessonStop_actionPerformed(null);
  }

  /**
   * Shows the per-key report over a running lesson from the arrays last set by saveResults;
   * pTargetSpeed must be set.
   */
  public void requestKeyReport()
  {
    if (reportPanel == null)
    {
      try
      {
        ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        String sQuerySpec = currentProduct.sShortName + currentCourse.sShortName + "KeySummary";

        reportPanel = new ReportPanel(this, sCodeBase, sUserName,
            liCurrentLesson.sLessonName, 
            !ciCourse.bShowPartsList ? null : lpiCurrentPart.sDisplayName,
            bWordPerMinute, pTargetSpeed.getInt(), charNames, daWPM, daErrorRate);

        // Place it inside the frame.
        selectPanel(PANEL_REPORT);
        reportPanel.requestFocusInWindow();

        jMenuLessonStop.setEnabled(false);
        jMenuLessonOptions.setEnabled(false);
        updateStatus(RES.s("Results for") + " " + sUserName);
      }
      catch (Exception ex)
      {
        TQDebug.printStackTrace(ex);
      }
      finally
      {
        ParentForUI.setCursor(null);
      }
    }
  }

  /**
   * Returns to the lesson panel and turns Stop back on.
   */
  public void requestKeyReportStop()
  {
    if (reportPanel != null)
    {
      selectPanel(PANEL_LESSON);
      reportPanel = null;
      tqPanel.requestFocusInWindow();

      // Indicate that the lesson is running again.
      jMenuLessonStop.setEnabled(true);
      jMenuLessonOptions.setEnabled(false);
      updateStatus(sUserName + " " + RES.s("logged in"));
    }
  }

  public void requestHelp()
  {
    jMenuHelpTypequick_actionPerformed(null);
  }

  /**
   * Keeps at most one deferred SQL writer: waits for the last one in 10 ms steps, up to
   * lQueryWaitLimit or the shutdown limit while shutting down, then starts a writer for the new
   * commands. Passing null only waits.
   */
  private void runSQLThread(ArrayList alDefferedSQLCommands)
  {
    if (tQuery != null)
    {
      long lWaitStartTime = System.currentTimeMillis();

      if (!deferredQueries.bFinished)
      {
        updateStatus(RES.s("Waiting for SQL write to complete."));
      }

      while (!deferredQueries.bFinished)
      {
        try
        {
          Thread.sleep(10);
        }
        catch (Exception ex)
        {
          TQDebug.printStackTrace(ex);
        }

        long lTimeWaited = System.currentTimeMillis() - lWaitStartTime;

        // Give up after a grace period, in case the SQL connection is
        // wedged.
        if (bShuttingDown && lShutdownWaitLimit < lTimeWaited)
        {
          break;
        }

        if (lQueryWaitLimit < lTimeWaited)
        {
          break;
        }
      }

      // A timed-out writer is only forgotten here; its thread is not stopped.
      if (deferredQueries.iErrors != 0)
      {
        TQDebug.TQLogger.warning("There were " + deferredQueries.iErrors
            + " errors in the last MultiSQL command.");
      }
      else if (!deferredQueries.bFinished)
      {
        TQDebug.TQLogger
            .warning("Deferred MultiSQL command failed to complete before the timeout expired.");
      }

      updateStatus(" ");
    }

    tQuery = null;
    deferredQueries = null;

    if (alDefferedSQLCommands != null && alDefferedSQLCommands.size() != 0)
    {
      try
      {
        // If the writer cannot be made or started, both fields are cleared and no writer runs.
        deferredQueries = new ExecuteMultiSQL(this, TQServer, sUserLoginID,
            alDefferedSQLCommands);
        tQuery = new Thread(deferredQueries);
        tQuery.start();
      }
      catch (Exception e)
      {
        TQDebug.printStackTrace(e);
        tQuery = null;
        deferredQueries = null;
      }
    }
  }

  // Writes lesson results to the database
  public void saveResults()
  {
    // Commands are collected here and run together by the background writer at the end.
    ArrayList alDefferedSQLCommands = new ArrayList();
    lessonList pLesson = tqPanel.getLesson();

    // Compute time, minutes, and words
    long lDuration = tqPanel.lessonDuration();
    // Adds 29 s before dividing by 60, rounding to the nearest minute with halves down. Example:
    // 89 s gives 1, 91 s gives 2, and under 31 s gives 0, which becomes 1.
    long lMinutes = (lDuration / 1000 + 29) / 60;
    if (0 == lMinutes)
    {
      lMinutes = 1;
    }

    updateStatus(RES.s("Writing lesson results to database"));

    // Key data is only collected for courses that are not HTML.
    if (0 != ciCourse.sCourseType.toLowerCase().compareTo("html"))
    {
      // Per key statistics are not written for mapped keys or locale based
      // input; only the time based results are computed then.
      if (!pLesson.bMapKeys && (null == lessonList.localeIME))
      {
        // writeKeyData appends its commands to the deferred list.
        keyData.writeKeyData(bWordPerMinute, alDefferedSQLCommands);

        // also keep the results alive for reporting
        this.charNames = keyData.charNames;
        this.daWPM = keyData.daWPM;
        this.daErrorRate = keyData.daErrorRate;
      }
      else
      {
        keyData.computeMappedResults(lDuration, lMinutes, pLesson,
            liCurrentLesson, lpiCurrentPart);
      }
    }

    // Compute and write the summary.
    keyData.writeLessonPartSummary(this, liCurrentLesson, lpiCurrentPart,
        lMinutes, alDefferedSQLCommands);

    // The summary needs the part, lesson, minutes and total score, and whether the lesson uses
    // scoring.
    keyData.writeSummary(this, lpiCurrentPart.sShortName,
        lpiCurrentPart.iPartID, // PartId
        liCurrentLesson.sShortName, // lesson short name
        lMinutes, // minutes
        lessonList.bUsesScoring,
        pLesson.iTotalScore, // total score for that lesson part
                        alDefferedSQLCommands);

    // SCORM score: speed scaled by accuracy and capped at the target. Example: 40 WPM at 90% gives
    // 36; with target 30 it is capped at 30, so the normalized value is 1.
    if (bIsScorm)
    {
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(2);

      String[] Args = new String[4];
      Args[0] = pTargetSpeed.getString();
      Args[1] = "0";

      // The score is the speed scaled by the accuracy percentage.
      double dScore = keyData.fAccuracy / 100 * keyData.fWPM;
      if (dScore > pTargetSpeed.getInt())
      {
        dScore = Double.valueOf(Args[0]);
      }
      Args[2] = nf.format(dScore / pTargetSpeed.getInt()); // normalized
      Args[3] = nf.format(dScore);

      // Write back the results to the LMS
      JSMainWindow.call("WriteResults", Args);
      bScormSavedResults = true;
    } // end if bIsScorm

    // All collected writes go to one background writer, after any earlier one finishes.
    runSQLThread(alDefferedSQLCommands);
  }

  /**
   * Closes out a lesson run: unless shutting down, it saves a completed part, moves to the next
   * part or lesson where needed, then returns to the options panel.
   */
  public void endedLesson()
  {
    if (tqPanel != null)
    {
      if (bShuttingDown)
      {
        // Nothing needs to be done
      }
      else
      {
        boolean bNeedNewPart = false;

        // Make sure there aren't any extra images on the screen.
        clearScreen();
        bBonusAvailable = false;

        // If there is no current lesson then nothing is loaded.
        if (null == lpiCurrentPart || null == lpiCurrentPart.sCurrentFile)
        {
          // User cannot have finished a lesson if no lesson has been started
        }
        else if (tqPanel.bStudentAborted || bStudentStoppedLesson)
        {
          // Reports, extensions and dances move on to the next part even
          // when stopped.
          if (lpiCurrentPart.bIsReport || lpiCurrentPart.bIsExtension
              || lpiCurrentPart.bIsDance)
          {
            bNeedNewPart = true;
          }
        }
        else
        {
          String sNextFile = null;

          if (lpiCurrentPart.bIsReport || lpiCurrentPart.bIsDance)
          {
            // No results to save; under SCORM report completion with a
            // full score.
            if (bIsScorm)
            {
              String[] Args = new String[4];
              Args[0] = "100"; // max score
              Args[1] = "0";
              Args[2] = "1.0"; // normalized
              Args[3] = "100.0";

              ClientPanel.JSMainWindow.call("WriteResults", Args);
              TQServer.close();
            }
          }
          else
          {
            try
            {
              ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

              saveResults();

              // The first save switches the menu wording from Start to Resume.
              if (iPartsCompleted == 0)
              {
                if (IsSkillEvaluator)
                {
                  jMenuLessonContinue.setText(RES.s("Next Test"));
                }
                else
                {
                  jMenuLessonContinue.setText(RES.s("Resume Course"));
                }
                olPanel.setStartCourse(false);
              }
            }
            finally
            {
              ParentForUI.setCursor(null);
            }
          }

          
          // Retrieve the next lesson part
          sNextFile = lpiCurrentPart.nextFile(null, bDemoMode, LessonPanel.bAutoYes);
          // Outside demo mode, a part with no more files needs the next part; in demo mode the
          // current part stays selected.
          if (!bDemoMode && sNextFile == null)
          {
            bNeedNewPart = true;
          }
        }

        // Need to setup to process the next part OR the next lesson or
        // release the lesson and inform when the last part is reached.
        if (bNeedNewPart)
        {
          boolean bNeedNewLesson = false;
          LessonPartItem lpiNewPart = liCurrentLesson
              .nextLessonPart(lpiCurrentPart, bDemoMode);

          // liTemp restores the lesson when the course has no more, so the last lesson stays
          // selected.
          LessonItem liTemp = liCurrentLesson;
          if (null == lpiNewPart)
          {
            // Get the next lesson in the course.
            liCurrentLesson = ciCourse.nextLesson(liCurrentLesson, bDemoMode);
            if (null != liCurrentLesson)
            {
              bNeedNewLesson = true;
              lpiNewPart = (LessonPartItem) liCurrentLesson.alLessonParts.get(0);
              sCurrentLessonRoot = UnixNames.localString(sCodeBase + currentProduct.sLocation + "\\"
                  + currentCourse.sLocation + "\\" + liCurrentLesson.sLocation + "\\");
            }
            else
            {
              liCurrentLesson = liTemp;

              // The minimum number of parts are still completed.
              iPartsCompleted = lpiCurrentPart.iPartID;
            }

            if (null != lpiNewPart)
            {
              lpiNewPart.reset();
            }
          }

          if (null != lpiNewPart)
          {
            // Get rid of the old key data
            keyData = null;

            // A stopped part that supports demo mode stays the current part
            // unless a new lesson was started.
            if (lpiCurrentPart.bSupportsDemoMode
                && (bStudentStoppedLesson || tqPanel.bStudentAborted)
                && !bNeedNewLesson)
            {
              // Nothing to do. Keep the same lesson part number.
            }
            else
            {
              if (iPartsCompleted < lpiCurrentPart.iPartID)
              {
                iPartsCompleted = lpiCurrentPart.iPartID;
                if (IsSkillEvaluator)
                {
                  jMenuLessonContinue.setText(RES.s("Next Test"));
                }
                else
                {
                  jMenuLessonContinue.setText(RES.s("Resume Course"));
                }
                olPanel.setStartCourse(false);
              }

              lpiCurrentPart = lpiNewPart;
            }
          }
          else
          {
            // No further part or lesson: show the end-of-course message.
            finalLesson();
          }
        }
      }

      // We have finished processing the results.
      bStudentStoppedLesson = false;
      tScene = null;
    }

    // Get rid of the key data
    keyData = null;

    // During shutdown the UI is left alone.
    if (!bShuttingDown)
    {
      selectPanel(PANEL_OPTIONS);
      EnableMenus();
      olPanel.EnableOptions();
      olPanel.requestFocusInWindow();

      // No lesson is running now
      jMenuLessonStop.setEnabled(false);

      pickStatusView(false);
      updateStatus(sUserName + " " + RES.s("logged in"));
      System.gc();
    }
  }

  /**
   * Picks the closing message: demo, standalone course (iType 1 or 2), last course, or the next
   * courses suggested by the product once every part has a summary row.
   */
  private void finalLesson()
  {
    if (bDemoMode)
    {
      TQOptionPane.showInformation(
          RES.s("Finished demo"), RES.s("TQClient"));
    }
    else if (1 == currentCourse.iType ||
             2 == currentCourse.iType)
    {
      TQOptionPane.showInformation(
          RES.s("Finished standalone course"),
          RES.s("TQClient"));
    }
    else if (currentCourse.bLastCourse)
    {
      TQOptionPane.showInformation(
          RES.s("Finished last course"), RES.s("TQClient"));
    }
    else
    {
      // Only suggest the next courses once every lesson part has a
      // summary record.
      ArrayList ColumnResults = new ArrayList();
      ArrayList ReturnedColumnNames = new ArrayList();
      StringBuffer sbSQLError = new StringBuffer();
      // Counts rows in the course's LessonPartSummary table, one per recorded part.
      String sQuery = "Select partid from " + currentProduct.sShortName
          + currentCourse.sShortName + "LessonPartSummary";

      // Do the SQL statement
      int iReturnCode = TQServer.SQLStatement(sQuery, ColumnResults,
          ReturnedColumnNames, sbSQLError);
      if (iReturnCode > 0)
      {
        int NumberOfParts = 0;
        // The part count skips the first lesson when its first part moves on by itself. Example:
        // lessons of 1, 5 and 5 parts with an auto-next first part need 10 rows.
        for (int i = 0; i < ciCourse.alLessons.size(); i++)
        {
          if (i == 0)
          {
            // The first lesson is not counted when its first part starts
            // automatically.
            LessonItem li = (LessonItem) ciCourse.alLessons.get(0);
            LessonPartItem lpi = (LessonPartItem) li.alLessonParts.get(0);
            if (lpi.bAutoNext)
            {
              continue;
            }
          }
          NumberOfParts += ((LessonItem) (ciCourse.alLessons.get(i))).alLessonParts
              .size();
        }
        // Fewer rows than parts means the course is not finished, so no message is shown.
        if (NumberOfParts > iReturnCode)
        {
          return; // not finished yet
        }
      }

      // Courses with the next order number are suggested.
      ArrayList alSuggestions = currentProduct
          .findNextCourses(currentCourse.iOrder + 1);
      if (null == alSuggestions || alSuggestions.size() == 0)
      {
        TQOptionPane.showInformation(
            RES.s("Finished last course"), RES.s("TQClient"));
      }
      else
      {
        String sSuggestions = "";
        for (int iIndex = 0; iIndex < alSuggestions.size(); iIndex++)
        {
          sSuggestions += (String) (alSuggestions.get(iIndex)) + "\n";
        }
        TQOptionPane.showInformation(RES
            .s("Finished first course")
            + sSuggestions, RES.s("TQClient"));
      }
    }
  }

  public void jMenuHelpTypequick_actionPerformed(ActionEvent ae)
  {
    TQDebug.TQLogger.info("Menu: Help/Program");

    // Does nothing when no help set was loaded.
    if (TQHelp.mainHS != null)
    {
      try
      {
        ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Help opens over HelpCallerFrame, which the constructor sets only for an application.
        TQHelp showHelp = new TQHelp(HelpCallerFrame, sHelpPage);
        showHelp.start();
      }
      finally
      {
        ParentForUI.setCursor(null);
      }
    }
  }

  public void jMenuHelpWebSite_actionPerformed(ActionEvent ae)
  {
    try
    {
      TQDebug.TQLogger.info("Menu: Help/Website");

      ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // An applet asks the browser to show the page in a named window; an application uses
      // BrowserLauncher.
      if (isApplet)
      {
        AppletContext ac = ParentAsApplet.getAppletContext();
        URL urlWebSiteAddress;
        try
        {
          urlWebSiteAddress = new URL(sWebSiteAddress);

          // Start new browser and go to the URL.
          ac.showDocument(urlWebSiteAddress, "Typequick Website");
        }
        catch (MalformedURLException e)
        {
          TQDebug.printStackTrace(e);
        }
      }
      else
      {
        try
        {
          BrowserLauncher.openURL(sWebSiteAddress);
        }

        catch (IOException e)
        {
          TQDebug.printStackTrace(e);
        }
      }
    }
    finally
    {
      // Restore the default cursor
      ParentForUI.setCursor(null);
    }
  }

  public void jMenuHelpAbout_actionPerformed(ActionEvent e)
  {
    try
    {
      TQDebug.TQLogger.info("Menu: Help/About");

      // Set the new cursor
      ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // A running lesson is paused while the About box is open and resumed in finally.
      if (tqPanel != null)
      {
        tqPanel.pause(true);
      }

      // The About box shows version 1.0.
      AboutBox dlg = new AboutBox(ParentForUI, sCodeBase, RES
          .s("Typequick Client"), "1.0", RES.s("TQClientCopyright"), RES
          .s("TQClientDescription"));
      dlg.showAboutBox();
    }
    finally
    {
      if (tqPanel != null)
      {
        tqPanel.requestFocusInWindow();
        tqPanel.pause(false);
      }

      // Restore the default cursor
      ParentForUI.setCursor(null);
    }
  }

  /**
   * Reads how often this part was revised and, for scoring lessons, the saved course score into
   * pLesson.iTotalScore; returns false on a read error. Results arrive in the shared ColumnResults
   * list and are read by column name.
   */
  private boolean LoadPersistentCourseData(lessonList pLesson)
  {
    boolean bBadRead = false;

    bBonusAvailable = false;

    boolean bUsesScore = false;
    // Scoring is a static lesson-list setting; the score starts at 0 before it is read.
    if (null != pLesson && lessonList.bUsesScoring)
    {
      bUsesScore = true;

      pLesson.iTotalScore = 0;
    }

    // Read how often this lesson part has been run.
    String sLessonPartSummaryTableName = currentProduct.sShortName + currentCourse.sShortName
        + "LessonPartSummary";

    try
    {
      // Looks up this login's row for the current lesson and part, by their short names.
      String sQuery = "SELECT Revisions FROM " + sLessonPartSummaryTableName
          + " WHERE LoginID='" + String.valueOf(sUserLoginID).replace("'", "''") + "'"
          + " AND LessonID='" + liCurrentLesson.sShortName + "'"
          + " AND PartID='" + lpiCurrentPart.sShortName + "'";
      TQDebug.TQLogger.info("DBQuery: " + sQuery);

      int iRowCount = TQServer.SQLStatement(sQuery, ColumnResults,
          ReturnedColumnNames, sbSQLError);
      if (iRowCount < 0)
      {
        TQDebug.TQLogger.warning("Unable to read Revisions for student " + sUserLoginID
            + ".\nSQL Error: " + sbSQLError.toString());
        bBadRead = true;
      }
    }
    catch (Exception e)
    {
      TQDebug.printStackTrace(e);
      bBadRead = true;
    }

    // Now that the recorded results have been read, extract this run's
    // result data.
    if (bBadRead || ColumnResults.size() < 0)
    {
      return false;
    }

    String sRevisions = KeyData.getResult(ReturnedColumnNames, ColumnResults,
        "Revisions");

    // See if this has ever been run before.
    if (null != pLesson)
    {
      if (null != sRevisions)
      {
        // More than one revision turns on static shortcutting for lesson objects. Example:
        // Revisions 2 gives true; 1 or no row gives false.
        BaseLessonObject.bShortCuttingLessons = (Integer.parseInt(sRevisions) > 1);
      }
      else
      {
        BaseLessonObject.bShortCuttingLessons = false;
      }
    }

    // Lessons without scoring stop after the revision check.
    if (!bUsesScore)
    {
      return true;
    }

    // Get the saved course score to start the lesson.
    String sSummaryTableName = currentProduct.sShortName + currentCourse.sShortName + "Summary";

    try
    {

      String sQuery = "SELECT Score FROM " + sSummaryTableName
          + " WHERE (LoginID='" + String.valueOf(sUserLoginID).replace("'", "''") + "')";
      TQDebug.TQLogger.info("DBQuery: " + sQuery);

      int iRowCount = TQServer.SQLStatement(sQuery, ColumnResults,
          ReturnedColumnNames, sbSQLError);
      if (iRowCount < 0)
      {
        TQDebug.TQLogger.warning("Unable to read Summary for student " + sUserLoginID
            + ".\nSQL Error: " + sbSQLError.toString());
        bBadRead = true;
      }
    }
    catch (Exception e)
    {
      TQDebug.printStackTrace(e);
      bBadRead = true;
    }

    // Now that the recorded results have been read, extract this run's
    // result data.
    if (bBadRead || ColumnResults.size() < 0)
    {
      return false;
    }

    // Get the saved course score to start the lesson.
    String sScore = KeyData.getResult(ReturnedColumnNames, ColumnResults,
        "Score");
    if (null != sScore && null != pLesson)
    {
      // A saved score replaces the 0 set above.
      pLesson.iTotalScore = Integer.parseInt(sScore);
    }

    return true;
  }
    /**
     * Connects the macOS application menu to this panel: About, Preferences and Quit call the same
     * actions as the menu items.
     */
    public static class AppleHook extends Application
    {

        /**
         * jbInit passes this panel as both arguments; caller receives the actions and owner is
         * checked for shutdown.
         */
        ClientPanel caller;
        private final ClientPanel owner;

        static class MenuHandlers extends ApplicationAdapter
        {

            private final AppleHook hook;

            public void handleAbout(ApplicationEvent ae)
            {
                // setHandled(true) tells the system the event was dealt with.
                ae.setHandled(true);
                hook.caller.jMenuHelpAbout_actionPerformed(new ActionEvent(hook.caller, 0, ""));
            }

            public void handlePreferences(ApplicationEvent ae)
            {
                ae.setHandled(true);
                hook.caller.jMenuLessonOptions_actionPerformed(new ActionEvent(hook.caller, 0, ""));
            }

            public void handleQuit(ApplicationEvent ae)
            {
                hook.caller.jMenuFileExit_actionPerformed(new ActionEvent(hook.caller, 0, ""));
                // only let the system quit if the exit handler actually started shutting down
                if(hook.owner.bShuttingDown)
                    ae.setHandled(true);
                else
                    ae.setHandled(false);
            }

            MenuHandlers(AppleHook applehook)
            {
                hook = applehook;
            }
        }


        public AppleHook(ClientPanel owner, ClientPanel tqpanel)
        {
            super();
            this.owner = owner;
            caller = tqpanel;
            // Adds and enables the Preferences item, which opens the lesson settings.
            com.apple.eawt.Application.getApplication().addPreferencesMenuItem();
            com.apple.eawt.Application.getApplication().setEnabledPreferencesMenu(true);
            addApplicationListener(new MenuHandlers(this));
        }
    }

    /**
     * Returns true when the keyboard for the current course and input device is ready in the
     * lesson panel.
     */
    private boolean LoadCourseKeyboard()
    {
        String sKeyboardName;
        // The InputDevice preference names the layout; without it the course default is used.
        if(pInputDevice == null)
            sKeyboardName = ciCourse.sKeyLayoutDefault;
        else
            sKeyboardName = pInputDevice.getString();
        // Layouts sit under keyboards/layouts/<layout type>/<name> below the product root.
        String sKeyboardPath = UnixNames.localString(sCurrentProductRoot + "keyboards\\layouts\\" + ciCourse.sKeyLayoutType + "\\" + sKeyboardName);
        // same keyboard as last time: just reset the one already loaded
        if(tqPanel != null && sLastKeyboardPath != null && sLastKeyboardPath.equalsIgnoreCase(sKeyboardPath))
        {
            KeyBoard kbCurrent = tqPanel.getKeyboard();
            if(kbCurrent != null)
            {
                kbCurrent.reset();
                return true;
            }
        }
        // A new path gets a fresh key cache and a parse on a worker thread; this method blocks,
        // polling every 100 ms, until the parser finishes.
        sLastKeyboardPath = sKeyboardPath;
        kcKeys = new keyCache(sCurrentProductRoot);
        updateStatus(RES.s("Loading..."));
        ParseThread tParser = null;
        try
        {
            tParser = new ParseThread(kcKeys, statusBar, tqPanel);
            tParser.setKeyboard(sKeyboardPath);
            // The mini hands are prepared before the parser thread starts.
            kcKeys.prepareMiniHands();
            tParser.start();
            // wait for the keyboard parser thread to finish
            while(tParser != null && !tParser.isFinished())
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(InterruptedException ex)
                {
                    TQDebug.printStackTrace(ex);
                }
            }
        }
        catch(Exception e)
        {
            TQDebug.printStackTrace(e);
            tParser = null;
        }
        // The result is the parser's bOK; an exception while setting up gives false.
        if(tParser != null)
            return tParser.bOK;
        else
            return false;
    }

    /**
     * Copies preferences into fields and static lesson settings; a null list changes nothing.
     */
    private void ProcessPreferences(ArrayList alCurrentPreferences)
    {
        if(alCurrentPreferences != null)
        {
            pLongLesson = PreferenceItem.find(alCurrentPreferences, "CourseLength");
            // CourseLength long gives long lessons; a missing item means long.
            if(pLongLesson != null)
                lessonList.bLongLessons = pLongLesson.getString().equalsIgnoreCase("long");
            else
                lessonList.bLongLessons = true;
            pOneSpace = PreferenceItem.find(alCurrentPreferences, "OneSpace");
            if(pOneSpace != null)
            {
                TextMixer.bOneSpace = pOneSpace.getBoolean();
                BaseLessonTextObject.bOneSpace = pOneSpace.getBoolean();
                // OneSpace true gives 1 space, false 2; without the item lessonTextTest gets 0 and
                // the two other flags keep their values.
                if(pOneSpace.getBoolean())
                    lessonTextTest.iSpacesToUse = 1;
                else
                    lessonTextTest.iSpacesToUse = 2;
            } else
            {
                lessonTextTest.iSpacesToUse = 0;
            }
            pEnterKey = PreferenceItem.find(alCurrentPreferences, "EnterKey");
            if(pEnterKey != null)
            {
                BaseLessonTextObject.bEnterKey = pEnterKey.getBoolean();
                lessonTextTest.bEnterKeyEnds = pEnterKey.getBoolean();
            } else
            {
                // Without EnterKey both Enter flags default to true.
                BaseLessonTextObject.bEnterKey = true;
                lessonTextTest.bEnterKeyEnds = true;
            }
            pInputDevice = PreferenceItem.find(alCurrentPreferences, "InputDevice");
            pWordPerMinute = PreferenceItem.find(alCurrentPreferences, "WordPerMinute");
            // Without WordPerMinute the previous unit is kept.
            if(pWordPerMinute != null)
                bWordPerMinute = pWordPerMinute.getBoolean();
            pTargetSpeed = PreferenceItem.find(alCurrentPreferences, "TargetSpeed");
            pTargetAudience = PreferenceItem.find(alCurrentPreferences, "TargetAudience");
            // Without TargetAudience the audience is adult.
            if(pTargetAudience != null)
                lessonList.iTargetAudience = BaseParseObject.convertAudience(pTargetAudience.getString().toLowerCase());
            else
                lessonList.iTargetAudience = BaseParseObject.AUDIENCE_ADULT;
            pControlSounds = PreferenceItem.find(alCurrentPreferences, "ControlSounds");
            pErrorBeep = PreferenceItem.find(alCurrentPreferences, "ErrorBeep");
            // ErrorBeep and ControlSounds keep their old static values when missing.
            if(pErrorBeep != null)
                lessonList.bErrorBeep = pErrorBeep.getBoolean();
            if(pControlSounds != null)
                audioObject.bAllowSounds = pControlSounds.getBoolean();
            pKeyMappingFile = PreferenceItem.find(alCurrentPreferences, "MapKeys");
        }
    }

    /**
     * Reads the student's last product and course and the parts completed, selects them if the
     * server has the product, loads that course's preferences and sets the Start or Resume
     * wording.
     */
    final void LoadStudentPreferences()
    {
        int iRowCount = 0;
        // quotes doubled so the login ID cannot break out of the SQL string literal
        String sSafeLoginID = sUserLoginID == null ? null : sUserLoginID.replace("'", "''");
        updateStatus(RES.s("Loading student information for") + " " + sUserName);
        String sQuery = "SELECT LastProductUsed, LastCourseUsed FROM TQAccounts WHERE LoginID='" + sSafeLoginID + "'";
        TQDebug.TQLogger.info("DBQuery: " + sQuery);
        iRowCount = TQServer.SQLStatement(sQuery, ColumnResults, ReturnedColumnNames, sbSQLError);
        // Progress and selection are reset first, so a failed read leaves none.
        iPartsCompleted = 0;
        currentProduct = null;
        currentCourse = null;
        if(iRowCount > 0)
        {
            String sCurrentProductName = ((String[])ColumnResults.get(0))[0];
            String sCurrentCourseName = ((String[])ColumnResults.get(0))[1];
            // A product on the command line overrides the stored one; the stored course is still
            // looked up in it.
            if(sCommandLineShortProduct != null)
                sCurrentProductName = sCommandLineShortProduct;
            if(listProducts != null)
            {
                currentProduct = listProducts.findProduct(sCurrentProductName);
                if(currentProduct != null)
                {
                    currentCourse = currentProduct.findCourse(sCurrentCourseName);
                } else
                {
                    // For an unknown product, the error lists the server's products, one per
                    // indented line.
                    String sServerProducts = "    ";
                    for(int i = 0; i < listProducts.alProducts.size(); i++)
                    {
                        if(i != 0)
                            sServerProducts = sServerProducts + "\n    ";
                        sServerProducts = sServerProducts + ((ProductUnit)listProducts.alProducts.get(i)).sDisplayName;
                    }

                    TQOptionPane.showError(RES.s("The workstation is trying to access a product not installed at the server.\n") + RES.s("The server only has the following products installed:\n") + sServerProducts, RES.s("Installation Problem"));
                }
            }
            if(currentCourse != null)
            {
                sCurrentProductRoot = UnixNames.localString(sCodeBase + currentProduct.sLocation + "\\" + currentCourse.sLocation + "\\..\\");
                // Parts completed come from the course's Summary table; a missing or empty value
                // leaves 0.
                sQuery = "SELECT PartsCompleted FROM " + currentProduct.sShortName + currentCourse.sShortName + "Summary WHERE LoginID='" + sSafeLoginID + "'";
                TQDebug.TQLogger.info("DBQuery: " + sQuery);
                iRowCount = TQServer.SQLStatement(sQuery, ColumnResults, ReturnedColumnNames, sbSQLError);
                if(iRowCount > 0)
                {
                    String sPartsCompleted = ((String[])ColumnResults.get(0))[0];
                    if(sPartsCompleted != null && sPartsCompleted.length() != 0)
                        iPartsCompleted = Integer.parseInt(sPartsCompleted);
                } else
                {
                    TQDebug.TQLogger.severe("SQL Error: " + sbSQLError);
                }
            } else
            {
                // Clearing the product here keeps the two null together.
                currentProduct = null;
                currentCourse = null;
            }
        } else
        {
            TQDebug.TQLogger.severe("SQL Error: " + sbSQLError);
        }
        if(currentProduct != null && currentCourse != null)
        {
            if(currentCourse.sDisplayName != null && currentCourse.sDisplayName.length() != 0)
                updateStatus(RES.s("Loading preferences for") + " " + sUserName + " " + RES.s("for course") + " " + currentCourse.sDisplayName);
            else
                updateStatus(RES.s("Loading preferences for") + " " + sUserName);
            try
            {
                PreferenceList pList = new PreferenceList(ParentForUI, sUserLoginID, TQServer, currentProduct.sShortName + currentCourse.sShortName, this);
                alCurrentPreferences = pList.retrievePreferences(ParentForUI.getGraphics());
                ProcessPreferences(alCurrentPreferences);
            }
            catch(Exception e)
            {
                TQDebug.TQLogger.severe("Load PreferenceList exception.");
                TQDebug.printStackTrace(e);
            }
        } else
        {
            alCurrentPreferences = null;
        }
        // The skill evaluator always says Next Test and leaves the options panel's start state
        // alone.
        if(IsSkillEvaluator)
            jMenuLessonContinue.setText(RES.s("Next Test"));
        else
        if(iPartsCompleted == 0)
        {
            jMenuLessonContinue.setText(RES.s("Start Course"));
            olPanel.setStartCourse(true);
        } else
        {
            jMenuLessonContinue.setText(RES.s("Resume Course"));
            olPanel.setStartCourse(false);
        }
    }

    /**
     * Returns ? when the query fails, returns no row or gives a null name.
     */
    private String loadUserName()
    {
        ArrayList alResults = new ArrayList();
        ArrayList alColumns = new ArrayList();
        String sFullName = "?";
        // quotes doubled so the login ID cannot break out of the SQL string literal
        String sSafeLoginID = sUserLoginID == null ? null : sUserLoginID.replace("'", "''");
        int iReturnCode = TQServer.SQLStatement("Select FullName from TQAccounts where LoginID='" + sSafeLoginID + "'", alResults, alColumns, sbSQLError);
        if(iReturnCode <= 0)
        {
            TQDebug.TQLogger.severe("SQL Error: " + sbSQLError);
        } else
        {
            sFullName = ((String[])alResults.get(0))[0];
            if(sFullName == null)
                sFullName = "?";
        }
        return sFullName;
    }

    // Selects the first lesson whose last part reaches iCurrentPart, and the part with that ID in it.
    private void loadLessonPart(int iCurrentPart)
    {
        // Nothing changes for an empty course, or when no lesson reaches the ID asked for.
        if(ciCourse == null || ciCourse.alLessons == null || ciCourse.alLessons.size() == 0)
            return;
        for(int iIndex = 0; iIndex < ciCourse.alLessons.size(); iIndex++)
        {
            LessonItem liItem = (LessonItem)ciCourse.alLessons.get(iIndex);
            // Each lesson's last part ID is its upper bound. Example: lessons ending at parts 4
            // and 9, asked for 6, give the second lesson.
            int iLastPart = liItem.alLessonParts.size() - 1;
            LessonPartItem lpiItem = (LessonPartItem)liItem.alLessonParts.get(iLastPart);
            if(lpiItem == null || lpiItem.iPartID < iCurrentPart)
                continue;
            liCurrentLesson = liItem;
            int iCount = liItem.alLessonParts.size() - 1;
            // Searches backwards for the exact ID; if none matches, the lesson changes but
            // lpiCurrentPart keeps its old value.
            do
            {
                if(iCount < 0)
                    break;
                lpiItem = (LessonPartItem)liItem.alLessonParts.get(iCount);
                if(lpiItem != null && lpiItem.iPartID == iCurrentPart)
                {
                    lpiCurrentPart = lpiItem;
                    break;
                }
                iCount--;
            } while(true);
            break;
        }

    }

    /**
     * Parses one lesson's lesson.xml into liLesson and, when the last completed part falls in its
     * ID range, selects that lesson and part; returns true whenever the parse succeeds.
     */
    public boolean LoadLessonParts(LessonItem liLesson, String sLessonsPath, CourseUnit currentCourse)
    {
        LessonParser parser = null;
        boolean bSuccess = false;
        String sLessonFileName = sLessonsPath + liLesson.sLocation;
        // With a unit folder the path is lesson folder, unit folder, lesson.xml. Example: lessons
        // path /c/, lesson L1 and unit U give /c/L1/U/lesson.xml.
        if(currentCourse.sUnitLocation != null && currentCourse.sUnitLocation.length() != 0)
            sLessonFileName = sLessonFileName + "\\" + currentCourse.sUnitLocation;
        sLessonFileName = UnixNames.localString(sLessonFileName + "\\lesson.xml");
        parser = new LessonParser(sLessonFileName, liLesson);
        if(parser != null && parser.parse())
            if(iPartsCompleted == 0)
            {
                bSuccess = true;
            } else
            {
                // The first and last parts' IDs are taken as the lesson's range, so parts are
                // expected in ID order.
                LessonPartItem lpiFirst = (LessonPartItem)liLesson.alLessonParts.get(0);
                LessonPartItem lpiLast = (LessonPartItem)liLesson.alLessonParts.get(liLesson.alLessonParts.size() - 1);
                // remember the last completed part if it belongs to this lesson
                if(lpiFirst.iPartID <= iPartsCompleted && lpiLast.iPartID >= iPartsCompleted)
                {
                    for(int iIndex = 0; iIndex < liLesson.alLessonParts.size(); iIndex++)
                    {
                        LessonPartItem lpiItem = (LessonPartItem)liLesson.alLessonParts.get(iIndex);
                        if(iPartsCompleted == lpiItem.iPartID)
                        {
                            liCurrentLesson = liLesson;
                            lpiCurrentPart = lpiItem;
                            break;
                        }
                    }

                    bSuccess = true;
                } else
                {
                    bSuccess = true;
                }
            }
        return bSuccess;
    }

    /**
     * Parses lessons.xml for the current course and each lesson's parts, then selects the part
     * after the last completed one. Example: iPartsCompleted 4 selects part 5.
     */
    public void LoadLessonPartsList()
    {
        LessonsParser parser = null;
        boolean bRetrievedList = false;
        boolean bParsedLessons = true;
        // Cleared first, so a failed load leaves Continue disabled.
        bHaveLessonList = false;
        if(currentCourse == null)
            return;
        try
        {
            String sLessonsPath = null;
            String sLessonsFileName = null;
            // The finally block restores the default cursor even when parsing throws.
            ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            sLessonsPath = UnixNames.localString(sCodeBase + currentProduct.sLocation + "\\" + currentCourse.sLocation + "\\");
            sLessonsFileName = UnixNames.localString(sLessonsPath + "lessons.xml");
            parser = new LessonsParser(sLessonsFileName);
            if(parser != null && parser.parse())
            {
                ciCourse = parser.getCourse();
                for(int iLessons = 0; iLessons < ciCourse.alLessons.size(); iLessons++)
                {
                    // Stops at the first lesson that fails; the list still counts as retrieved,
                    // and the lesson-information error is shown.
                    if(!LoadLessonParts((LessonItem)ciCourse.alLessons.get(iLessons), sLessonsPath, currentCourse))
                    {
                        bParsedLessons = false;
                        break;
                    }
                }

                bRetrievedList = true;
            }
        }
        catch(Exception e)
        {
            TQDebug.printStackTrace(e);
        }
        finally
        {
            ParentForUI.setCursor(null);
        }
        if(!bRetrievedList)
            TQOptionPane.showError(RES.s("No retrieve lesson list"), RES.s("TQClient"));
        else
        if(!bParsedLessons)
            TQOptionPane.showError(RES.s("No retrieve lesson information"), RES.s("TQClient"));
        else
        {
            bHaveLessonList = true;
            // If the course is complete, no lesson reaches that ID, so the last completed part
            // chosen by LoadLessonParts stays selected.
            loadLessonPart(iPartsCompleted + 1);
        }
    }

    /**
     * Reads a key mapping file from the product's keyboards/layouts/mappings folder; returns null
     * when it cannot be read or parsed.
     */
    private ArrayList LoadMappingsFile(String sMapFileName)
    {
        try
        {
            String sMappingsFileName = UnixNames.localString(sCodeBase + currentProduct.sLocation + "\\keyboards\\layouts\\mappings\\" + sMapFileName);
            MappingsParser parser = new MappingsParser(sMappingsFileName);
            if(parser.parse())
                return parser.getMappings();
        }
        catch(Exception ex)
        {
            TQDebug.printStackTrace(ex);
        }
        return null;
    }

	
}
