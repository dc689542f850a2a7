package tq.client;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import tq.objects.lessonList;
import tq.parser.TypeQuickParser;
import tq.utils.ClientBasePanel;
import tq.utils.ManagePassword;
import tq.utils.PreferenceItem;
import tq.utils.RES;
import tq.utils.SwingWorker;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;
import tq.utils.UnixNames;

/**
 * Implements Printable so the panel itself renders the test stimulus for printing, and
 * ComponentListener so it can be registered on ClientPanel.ParentForUI to recompute the stimulus
 * window size whenever that frame is resized.
 */
public 
class 
SkillEvaluatorPanel extends ClientBasePanel 
						implements Printable, ComponentListener
{
	/**
	 * A new Results is created for each test that finishes with a processed response; markResponse
	 * fills it, and then either its wpm and PercentAccuracy go into the certification fields or it
	 * is handed to ShowMark.
	 */
	public Results					MarkedResult = null;
	/**
	 * Index of the stimulus line the user is typing. keyPress uses it as an index into
	 * TestData.Stimulus, and ScrollStimulusWindow moves it up by one per line break. TestAction
	 * sets it back to 0 for each new test.
	 */
	public int						LineCount = 0;
    /**
     * Source of the preference list, the OS name, lesson and course details, and the calls that
     * change panels, stop lessons, request help and record key presses.
     */
    ClientPanel						Parent;
    private TypeQuickParser			Parser;
    /**
     * Holds one card per screen under the names given in jbInit; each action method selects a card
     * by name through OverlaysLM.
     */
    JPanel							Overlays;
	private JPanel					WarmupPane;
    private JPanel					StimPane;
    private JScrollPane				StimScroll;
    private JPanel					RespPane;
    private JPanel					TestPane;
	private JPanel					TestStimPane;
	private JScrollPane				TestStimScroll;
	private JPanel					TestRespPane;
	private JScrollPane				TestRespScroll;
	private JTable					ReportTable;
    CardLayout						OverlaysLM;

    boolean							WarmupStarted = false;
    /**
     * Warmup length in seconds. The warmup bar shows the time left as mm:ss.
     */
    int								WarmupPeriod = 60;
    /**
     * Seconds left in the running warmup; it is set to WarmupPeriod on the first typed key and
     * drops by one per timer tick.
     */
    int								WarmupLeft;
    Timer							WarmupTimer;
    private SKUtil					WarmupData;

    boolean							TestStarted = false;
    /**
     * Test length in seconds. The constructor replaces it with the TestPeriod preference when one
     * is present, and sets it to 15 in skill-demo mode.
     */
    int								TestPeriod = 120;
    /**
     * Seconds left in the running test; the timer decrements it only while bInUse is true.
     */
    int								TestLeft;
    Timer							TestTimer;
    /**
     * Stimulus for the current test, rebuilt by TestAction; keyPress, print and the timer's
     * marking step all read its Stimulus array and NumStimulusLines.
     */
    SKUtil							TestData;
    
    /**
     * True when the OneSpace preference is present and false; it keeps its default of false when
     * the preference is missing.
     */
    public boolean					TwoSpacesAfterStop = false;
    public PreferenceItem			FontNamePref;
    public PreferenceItem			FontSizePref;
    public PreferenceItem			FontForePref;
    public PreferenceItem			FontBackEnabledPref;
    public PreferenceItem			FontBackPref;
	/**
	 * When this preference is false, keyPress may end a response line on its own after a space
	 * near the end of the stimulus line.
	 */
	public PreferenceItem			EnterKey;


    /**
     * Timer delay in milliseconds, so each tick removes one second from the countdowns.
     */
    public final static int			ONE_SECOND = 1000;
    /**
     * Records the last screen selected: 1 introduction, 2 warmup, 3 test, 4 reports. The warmup
     * timer keeps running only while this is 2, and the test timer only while it is 3.
     */
    int LastToolbarButton = 0;
    /**
     * Lets the anonymous timer listener pass this panel to ShowMark, since this inside that
     * listener refers to the listener.
     */
    SkillEvaluatorPanel				Me = this;
    JPanel jPanel1 = new JPanel();
    JTextArea Explanation = new JTextArea();
    JProgressBar WarmupBar = new JProgressBar();
    JTextArea WarmupResponse = new JTextArea();
    JScrollPane RespScroll = new JScrollPane();
    Border border1;
    TitledBorder titledBorder1;
    JTextArea WarmupStimulus = new JTextArea();
    JPanel jPanel2 = new JPanel();
    Border border2;
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    GridBagLayout gridBagLayout6 = new GridBagLayout();
    GridBagLayout gridBagLayout7 = new GridBagLayout();
    GridBagLayout gridBagLayout8 = new GridBagLayout();
    private Border border3;
    private JPanel jPanel3 = new JPanel();
    JProgressBar TestBar = new JProgressBar();
    private Border border4;
    private TitledBorder titledBorder2;
    private JTextArea Introduction = new JTextArea();
    private JTextArea Usage = new JTextArea();
    private JTextArea IntroWarmup = new JTextArea();
    private JTextArea IntroTest = new JTextArea();
    private JTextArea IntroReports = new JTextArea();
    private GridBagLayout gridBagLayout9 = new GridBagLayout();
    public JPanel ReportPanel = new JPanel();
    ShowMark ShowMarkObject;
    private GridBagLayout gridBagLayout10 = new GridBagLayout();
    public JScrollPane AnalysisScroll = new JScrollPane();
    public JPanel jPanel4 = new JPanel();
    public JButton PrintButton = new JButton();
    public JButton HelpButton = new JButton();
    public JTextPane MarkedText = new JTextPane();
    public JTextPane Score = new JTextPane();
    public JButton OKButton = new JButton();
	/**
	 * Set to true at the end of the constructor, once the resize listener is registered; end() and
	 * a failed processRawResponse set it to false, after which test timer ticks no longer count
	 * down.
	 */
	boolean bInUse = false;
	private String PrintBuffer;
	/**
	 * Number of double-spaced stimulus lines that fit in the test stimulus view; 0 means it has
	 * not been worked out yet, and ScrollStimulusWindow computes it on demand.
	 */
	private int StimulusWindowSize = 0;
	/**
	 * Characters typed on the current response line; printable keys and spaces add one, backspace
	 * removes one (never below 0), and every line break resets it to 0.
	 */
	private int CharCountInLine = 0;

	PrintJobListener pjlistener = new PrintJobAdapter()
	{
		// Each of these ends the job, so the print worker can stop waiting.
		public void printJobCompleted(PrintJobEvent pje)
		{
			bFinishedPrint = true;
		}

		public void printJobFailed(PrintJobEvent pje)
		{
			bFinishedPrint = true;
		}

		public void printJobCanceled(PrintJobEvent pje)
		{
			bFinishedPrint = true;
		}

		public void printJobNoMoreEvents(PrintJobEvent pje)
		{
			bFinishedPrint = true;
		}
	};
	/**
	 * Set by pjlistener when the job ends and polled by the print worker. It is static, so only one
	 * print can be waited on at a time.
	 */
	public static boolean bFinishedPrint;
	/**
	 * Static reference to the panel being printed; the javax.print path wraps it in a SimpleDoc as
	 * the Printable, and the macOS path uses it to restore double buffering.
	 */
	static SkillEvaluatorPanel printObject;
	/**
	 * A Frame created for each print request and used only to switch between the wait and default
	 * cursors.
	 */
	java.awt.Frame printParentFrame;
	PrintRequestAttributeSet printAttributes;
	PrintService printService;
	DocAttributeSet docAttributes;
	DocFlavor docFlavor;
	/**
	 * The PrinterJob used on macOS; it is set to null when its dialog is cancelled or setup fails,
	 * which together with a null printService means nothing is printed.
	 */
	static PrinterJob printerJob;


    private GridBagLayout gridBagLayout11 = new GridBagLayout();
    private Border border5;
    private TitledBorder titledBorder3;
    private Border border6;
    private TitledBorder titledBorder4;
    private JTextArea TestExplanation = new JTextArea();
    private Border border7;
    private TitledBorder titledBorder5;
    public JTextArea TestResponse = new JTextArea();
    private JTextArea TestStimulus = new JTextArea();
    private JPanel jPanel5 = new JPanel();
    private GridBagLayout gridBagLayout12 = new GridBagLayout();
    
    /**
     * Reads the timing preferences, replaces the components with fresh instances, lays them out in
     * jbInit, attaches the key and mouse handlers, and finally registers for resize events. If any
     * of the setup inside the try throws, the stack trace is printed and the constructor returns
     * with bInUse still false and no resize listener registered.
     */
    public SkillEvaluatorPanel(ClientPanel fp_Parent, TypeQuickParser fp_Parser)
    {
        Parent = fp_Parent;
		// Stored lower-case on the parent so the key handlers below can match "windo", "mac" and
		// "lin" as substrings.
		Parent.OS = System.getProperty("os.name").toLowerCase();

        Parser = fp_Parser;
        PreferenceItem n = PreferenceItem.find(Parent.alCurrentPreferences, "TestPeriod");
        if (n != null)
        {
        	// The preference string must parse as an integer number of seconds; this runs before
        	// the try block, so a parse failure escapes the constructor.
        	TestPeriod = Integer.parseInt(n.getString());
        }
		if (Parent.IsSkillDemo == true)
		{
			// Applied after the preference, so skill-demo mode always uses 15 seconds whatever the
			// preference says.
			TestPeriod = 15;
		}
        n = PreferenceItem.find(Parent.alCurrentPreferences, "OneSpace");
        if (n != null)
        {
        	TwoSpacesAfterStop = !n.getBoolean();
        }

        // The fields are given new instances here before jbInit runs, so every layout and listener
        // call in jbInit applies to these objects rather than the ones from the field
        // initializers.
        Overlays = new JPanel();
        Introduction = new JTextArea();
        Usage = new JTextArea();
        IntroWarmup = new JTextArea();
        IntroTest = new JTextArea();
        IntroReports = new JTextArea();
        WarmupPane = new JPanel();
        StimPane = new JPanel();
        StimScroll = new JScrollPane();
        WarmupStimulus = new JTextArea();
        WarmupBar = new JProgressBar();
        Explanation = new JTextArea();
        RespPane = new JPanel();
        RespScroll = new JScrollPane();
        WarmupResponse = new JTextArea();
        TestPane = new JPanel();
        TestStimPane = new JPanel();
        TestStimScroll = new JScrollPane();
        TestStimulus = new JTextArea();
        TestBar = new JProgressBar();
        TestExplanation = new JTextArea();
        TestRespPane = new JPanel();
        TestRespScroll = new JScrollPane();
        TestResponse = new JTextArea();
        ReportTable = new JTable();

		try
		{
            jbInit();

            // Right-clicks on the test stimulus open the print popup in
            // TestStimScroll_mouseClicked.
            TestStimulus.addMouseListener(new java.awt.event.MouseAdapter()
            	{
                    public void mouseClicked(MouseEvent e)
                    {
                        TestStimScroll_mouseClicked(e);
                    }
                });

            // A second key listener on the test response; jbInit already added one whose keyTyped
            // starts the test timer. This one routes keys into keyPress and swallows some of them.
            TestResponse.addKeyListener(new KeyAdapter()
				{
					public void keyPressed(KeyEvent e)
					{
						// Consumes events whose key character is 0xffcf, and, on Windows only,
						// consumes a Ctrl V character when Ctrl is the only modifier reported.
						char chInput = e.getKeyChar();



						if((char)0xffcf == chInput)
						{
							e.consume();
						}
						else
						if (Parent.OS.toLowerCase().indexOf("windo") >= 0)
						{
							if (chInput == (char)0x16) // Ctrl V
							{
								// getKeyModifiersText has to equal exactly "ctrl" after lowering,
								// so a combination that lists further modifiers is not consumed
								// here.
								if (KeyEvent.getKeyModifiersText(e.getModifiers()).
									toLowerCase().compareTo("ctrl") == 0)
								{
                                       e.consume();
								}
							}
						}
						else
                        if (Parent.OS.toLowerCase().indexOf("mac") >= 0)
                        {

                        }
                        else
                        if (Parent.OS.toLowerCase().indexOf("lin") >= 0)
                        {

                        }
					}
                    
                    public void keyTyped(KeyEvent e)
                    {
						char chInput = e.getKeyChar();

						// Every character except Escape (27) and line feed (10) reaches keyPress
						// from keyTyped; those two reach it from keyReleased instead, so each key
						// is processed once.
						if((char)27 != chInput && (char)10 != chInput)
						{
                            keyPress(e, chInput);
						}

						// Same consumption rules as keyPressed, repeated for the typed event.
						if((char)0xffcf == chInput)
						{
							e.consume();
						}
						else
						if (Parent.OS.toLowerCase().indexOf("windo") >= 0)
						{
							if (chInput == (char)0x16) // Ctrl V
							{
								if (KeyEvent.getKeyModifiersText(e.getModifiers()).
									toLowerCase().compareTo("ctrl") == 0)
								{
                                       e.consume();
								}
							}
						}
						else
						if (Parent.OS.toLowerCase().indexOf("mac") >= 0)
						{

						}
						else
						if (Parent.OS.toLowerCase().indexOf("lin") >= 0)
						{

						}
					}

					public void keyReleased(KeyEvent e)
					{
						char chInput = e.getKeyChar();

						// Escape and line feed are passed to keyPress on release; keyPress returns
						// at once for Escape, and for line feed it appends a line break and
						// scrolls the stimulus.
						if((char)27 == chInput || (char)10 == chInput)
						{
							keyPress(e, chInput);
						}

						if((char)0xffcf == chInput)
						{
							e.consume();
						}
						else
						if (Parent.OS.toLowerCase().indexOf("windo") >= 0)
						{
							if (chInput == (char)0x16) // Ctrl V
							{
								if (KeyEvent.getKeyModifiersText(e.getModifiers()).
									toLowerCase().compareTo("ctrl") == 0)
								{
                                       e.consume();
								}
							}
						}
						else
						if (Parent.OS.toLowerCase().indexOf("mac") >= 0)
						{

						}
						else
						if (Parent.OS.toLowerCase().indexOf("lin") >= 0)
						{

						}
					}
				});
 		}
		catch(Exception e)
		{
			// Construction stops here: bInUse stays false, so a test timer created later would
			// tick without counting down.
			e.printStackTrace();
			return;
		}

		if(Parent != null)
		{
			bInUse = true;
			// Removed again in end(); while registered, every resize of this frame recomputes
			// StimulusWindowSize.
			ClientPanel.ParentForUI.addComponentListener(this);
		}
    }

	/**
	 * Builds every widget and its layout. For the lesson text areas, the font comes from the
	 * LessonFontName and LessonFontSize preferences only when both exist (otherwise Dialog, plain,
	 * 14); the foreground comes from LessonForeground as an integer RGB; and the background comes
	 * from LessonBackground only when LessonBackgroundEnabled reads "true" in any letter case.
	 */
	private void jbInit() throws Exception
	{
        FontNamePref = PreferenceItem.find(Parent.alCurrentPreferences, "LessonFontName");
        FontSizePref = PreferenceItem.find(Parent.alCurrentPreferences, "LessonFontSize");
        FontForePref = PreferenceItem.find(Parent.alCurrentPreferences, "LessonForeground");
        FontBackEnabledPref = PreferenceItem.find(Parent.alCurrentPreferences, "LessonBackgroundEnabled");
        FontBackPref = PreferenceItem.find(Parent.alCurrentPreferences, "LessonBackground");
        EnterKey = PreferenceItem.find(Parent.alCurrentPreferences, "EnterKey");

        
        border1 = BorderFactory.createEmptyBorder();
        titledBorder1 = new TitledBorder(BorderFactory.createEmptyBorder(),"");
        border2 = BorderFactory.createEmptyBorder();
        border3 = BorderFactory.createEmptyBorder();
        // Lowered bevel with fixed highlight and shadow colours; titledBorder2 frames the test
        // timer panel jPanel3.
        border4 = BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.white,Color.white,new Color(115, 114, 105),new Color(165, 163, 151));
        titledBorder2 = new TitledBorder(border4,RES.s("Test Timer"));
        border7 = BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151));
        titledBorder5 = new TitledBorder(border7,RES.s("Guide"));
        Explanation.setBackground(UIManager.getColor("ColorChooser.background"));

		if(FontNamePref != null && FontSizePref != null)
		{
			Explanation.setFont(new Font(FontNamePref.getString(), Font.PLAIN, FontSizePref.getInt()));
		}
		else
		{
            Explanation.setFont(new Font("Dialog", Font.PLAIN, 14));
		}
    	if(FontForePref != null)
		{
    		Explanation.setForeground(new Color(FontForePref.getInt()));
		}
    	if(FontBackEnabledPref != null && FontBackPref != null)
		{
    		// The enabled flag is compared as text, so a value such as "TRUE" also enables the
    		// custom background.
    		if(FontBackEnabledPref.getString().toLowerCase().compareTo("true") == 0)
    		{
        		Explanation.setBackground(new Color(FontBackPref.getInt()));
    		}
		}

        Explanation.setLineWrap(true);
        Explanation.setTabSize(2);
        Explanation.setText(RES.s("After you have reviewed the text in the window to the left, start typing the text into the lower window. As soon as you start typing the timer above will start counting down. When the counter reaches zero, the warmup will stop."));
        Explanation.setWrapStyleWord(true);
        Explanation.setBorder(new TitledBorder(RES.s("Guide")));
        Explanation.setMinimumSize(new Dimension(325, 128));
        Explanation.setPreferredSize(new Dimension(200, 200));
        Explanation.setEditable(false);
        WarmupBar.setForeground(Color.yellow);
        // This minimum of 20 only lasts until the first warmup key, when WarmupResponseKeyTyped
        // resets the bar's range to 0..WarmupPeriod.
        WarmupBar.setMinimum(20);
        WarmupBar.setBorder(new TitledBorder(RES.s("Test Timer")));
        WarmupBar.setPreferredSize(new Dimension(120, 40));

		if(FontNamePref != null && FontSizePref != null)
		{
       	WarmupBar.setFont(new Font(FontNamePref.getString(), Font.PLAIN, FontSizePref.getInt()));
		}
		else
		{
       	WarmupBar.setFont(new Font("Dialog", Font.PLAIN, 14));
		}

		if(FontNamePref != null && FontSizePref != null)
		{
       	WarmupResponse.setFont(new Font(FontNamePref.getString(), Font.PLAIN, FontSizePref.getInt()));
		}
		else
		{
       	WarmupResponse.setFont(new Font("Dialog", Font.PLAIN, 14));
		}
    	if(FontForePref != null)
		{
    		WarmupResponse.setForeground(new Color(FontForePref.getInt()));
		}
    	if(FontBackEnabledPref != null && FontBackPref != null)
		{
    		if(FontBackEnabledPref.getString().toLowerCase().compareTo("true") == 0)
    		{
    			WarmupResponse.setBackground(new Color(FontBackPref.getInt()));
    		}
		}
        WarmupResponse.setLineWrap(true);
        WarmupResponse.setRows(10);
        WarmupResponse.setTabSize(2);
        WarmupResponse.setToolTipText(RES.s("Type the text shown"));
        WarmupResponse.setWrapStyleWord(true);
        WarmupResponse.setBorder(null);
        RespScroll.setBorder(new TitledBorder(RES.s("Warmup Typing Area")));
        WarmupStimulus.setBackground(new Color(204, 204, 204));
        WarmupStimulus.setEditable(false);

		if(FontNamePref != null && FontSizePref != null)
		{
    		WarmupStimulus.setFont(new Font(FontNamePref.getString(), Font.PLAIN, FontSizePref.getInt()));
		}
		else
		{
        	WarmupStimulus.setFont(new Font("Dialog", Font.PLAIN, 14));
		}
    	if(FontForePref != null)
		{
    		WarmupStimulus.setForeground(new Color(FontForePref.getInt()));
		}
    	if(FontBackEnabledPref != null && FontBackPref != null)
		{
    		if(FontBackEnabledPref.getString().toLowerCase().compareTo("true") == 0)
    		{
            	WarmupStimulus.setBackground(new Color(FontBackPref.getInt()));
    		}
		}
        WarmupStimulus.setRows(8);
        WarmupStimulus.setTabSize(2);
        WarmupStimulus.setToolTipText(RES.s("This window contains the text you should type into the lower window"));
        WarmupStimulus.setBorder(new EmptyBorder(new Insets(1, 1, 1, 1)));
        WarmupStimulus.setPreferredSize(new Dimension(439, 160));

		if(FontNamePref != null && FontSizePref != null)
		{
       	TestExplanation.setFont(new Font(FontNamePref.getString(), Font.PLAIN, FontSizePref.getInt()));
		}
		else
		{
       	TestExplanation.setFont(new Font("Dialog", Font.PLAIN, 14));
		}

        jPanel1.setLayout(gridBagLayout1);
        StimPane.setLayout(gridBagLayout2);
        WarmupPane.setLayout(gridBagLayout3);
        RespPane.setLayout(gridBagLayout4);
        jPanel2.setLayout(gridBagLayout5);
        TestStimPane.setLayout(gridBagLayout6);
        TestPane.setLayout(gridBagLayout7);
        TestRespPane.setLayout(gridBagLayout8);
        jPanel1.setMinimumSize(new Dimension(244, 208));
        jPanel1.setPreferredSize(new Dimension(220, 220));
        RespPane.setPreferredSize(new Dimension(777, 428));
        jPanel2.setPreferredSize(new Dimension(220, 60));
        jPanel2.setToolTipText("");
        WarmupPane.setMinimumSize(new Dimension(357, 216));
        WarmupPane.setPreferredSize(new Dimension(0, 0));
        TestStimPane.setMinimumSize(new Dimension(276, 108));
        TestStimPane.setPreferredSize(new Dimension(650, 268));
        jPanel3.setBorder(titledBorder2);
        jPanel3.setMinimumSize(new Dimension(32, 54));
        jPanel3.setPreferredSize(new Dimension(32, 54));
        jPanel3.setToolTipText("");
        jPanel3.setLayout(gridBagLayout9);
        // The CardLayout is kept in OverlaysLM so that the action methods and the test timer can
        // call show with the card names used in the add calls below.
        Overlays.setLayout(OverlaysLM = new CardLayout());
        StimScroll.setBorder(new TitledBorder(RES.s("Warmup Master Text")));
        Introduction.setBackground(new Color(204, 204, 204));
        Introduction.setEditable(false);
		if(FontNamePref != null && FontSizePref != null)
		{
       	Introduction.setFont(new Font(FontNamePref.getString(), Font.PLAIN, FontSizePref.getInt()));
		}
		else
		{
       	Introduction.setFont(new Font("Dialog", Font.PLAIN, 14));
		}
    	if(FontForePref != null)
		{
    		Introduction.setForeground(new Color(FontForePref.getInt()));
		}
    	if(FontBackEnabledPref != null && FontBackPref != null)
		{
    		if(FontBackEnabledPref.getString().toLowerCase().compareTo("true") == 0)
    		{
        		Introduction.setBackground(new Color(FontBackPref.getInt()));
    		}
		}
        Introduction.setLineWrap(true);
        Introduction.setText(RES.s("This typing evaluation system is designed to provide a fully  professional system to analyse keyboard skills and report  on the person's accuracy and typing speed.  \n\n\tIt will enable organizations to rank the relative performance  of keyboard users.  The reported speeds are not absolute  speeds as they are relative to the type of equipment,  text used, marking system, keyboard familiarity, etc.   \n\n\tA full analysis or \"fingerprint\" of the individual's ability  will be produced, showing their strengths and weaknesses.   It is an efficient evaluation system with automatic marking  which, optionally, can be checked manually, line by line,  as marking is a complex art!   \n\n\tThe error correction system is described in a separate document. "));
        Introduction.setWrapStyleWord(true);
        Introduction.setBounds(new Rectangle(0, 0, 0, 240));
        Usage.setBackground(new Color(204, 204, 204));
        Usage.setLineWrap(true);
        Usage.setWrapStyleWord(true);
        Usage.setBounds(new Rectangle(0, 0, 0, 17));
        IntroWarmup.setBackground(new Color(204, 204, 204));
        IntroWarmup.setLineWrap(true);
        IntroWarmup.setWrapStyleWord(true);
        IntroWarmup.setBounds(new Rectangle(0, 0, 0, 17));
        IntroTest.setBackground(new Color(204, 204, 204));
        IntroTest.setLineWrap(true);
        IntroTest.setWrapStyleWord(true);
        IntroTest.setBounds(new Rectangle(0, 0, 0, 17));
        IntroReports.setBackground(new Color(204, 204, 204));
        IntroReports.setLineWrap(true);
        IntroReports.setWrapStyleWord(true);
        IntroReports.setBounds(new Rectangle(0, 0, 0, 17));
        TestRespPane.setMinimumSize(new Dimension(132, 108));
        TestRespPane.setPreferredSize(new Dimension(650, 198));
        TestPane.setBounds(new Rectangle(0, 0, 777, 648));
        ReportTable.setBounds(new Rectangle(0, 0, 300, 64));
        ReportPanel.setLayout(gridBagLayout10);
        PrintButton.setText(RES.s("Print"));
        // Printing from the report panel is handed to the ShowMark object made when the test
        // ended.
        PrintButton.addActionListener(new java.awt.event.ActionListener() 
        	{
				public void actionPerformed(ActionEvent e) 
				{
					PrintButton_actionPerformed(e);
				}
			});
        HelpButton.setText(RES.s("Help"));
        HelpButton.addActionListener(new java.awt.event.ActionListener() 
        	{
				public void actionPerformed(ActionEvent e) 
				{
					HelpButton_actionPerformed(e);
				}
			});
        MarkedText.setBorder(new EtchedBorder());
        MarkedText.setEditable(false);
		if(FontNamePref != null && FontSizePref != null)
		{
       	MarkedText.setFont(new Font(FontNamePref.getString(), Font.PLAIN, FontSizePref.getInt()));
		}
		else
		{
       	MarkedText.setFont(new Font("Dialog", Font.PLAIN, 14));
		}
    	if(FontForePref != null)
		{
    		MarkedText.setForeground(new Color(FontForePref.getInt()));
		}
    	if(FontBackEnabledPref != null && FontBackPref != null)
		{
    		if(FontBackEnabledPref.getString().toLowerCase().compareTo("true") == 0)
    		{
           		MarkedText.setBackground(new Color(FontBackPref.getInt()));
    		}
		}
        Score.setBackground(new Color(204, 204, 204));
        Score.setBorder(new EtchedBorder());
        Score.setEditable(false);
		if(FontNamePref != null && FontSizePref != null)
		{
       	Score.setFont(new Font(FontNamePref.getString(), Font.PLAIN, FontSizePref.getInt()));
		}
		else
		{
       	Score.setFont(new Font("Dialog", Font.PLAIN, 14));
		}
    	if(FontForePref != null)
		{
    		Score.setForeground(new Color(FontForePref.getInt()));
		}
    	if(FontBackEnabledPref != null && FontBackPref != null)
		{
    		if(FontBackEnabledPref.getString().toLowerCase().compareTo("true") == 0)
    		{
    	        Score.setBackground(new Color(FontBackPref.getInt()));
    		}
		}
        OKButton.setText(RES.s("OK"));
        OKButton.addActionListener(new java.awt.event.ActionListener() 
        	{
				public void actionPerformed(ActionEvent e) 
				{
					OKButton_actionPerformed(e);
				}
			});
        ReportPanel.setPreferredSize(new Dimension(0, 0));
        TestResponse.setMinimumSize(new Dimension(100, 22));
        this.setLayout(gridBagLayout11);
        TestStimScroll.setMinimumSize(new Dimension(102, 48));
        TestStimScroll.setToolTipText("");
        // The test timer text uses a fixed 18-point Dialog font and ignores the lesson font
        // preferences.
        TestBar.setFont(new Font("Dialog", Font.PLAIN, 18));
        TestBar.setMinimumSize(new Dimension(10, 26));
        TestBar.setPreferredSize(new Dimension(32, 32));
        jPanel5.setBorder(titledBorder5);
        jPanel5.setLayout(gridBagLayout12);
        TestExplanation.setPreferredSize(new Dimension(225, 56));
        TestExplanation.setEditable(false);
        TestExplanation.setText(RES.s("After you have reviewed"));
        TestExplanation.setLineWrap(true);
        TestExplanation.setWrapStyleWord(true);
        jPanel1.add(WarmupBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanel1.add(Explanation, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the response pane spans the rest of
        // its row under the stimulus pane.
        WarmupPane.add(RespPane, new GridBagConstraints(0, 1, 0, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        RespPane.add(RespScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // CardLayout shows the first card added until show is called, so IntroReports is visible
        // before any action chooses a card.
        Overlays.add(IntroReports, "IntroReports");
        Overlays.add(ReportTable, "ReportTable");
        Overlays.add(TestPane, "TestPane");
        RespScroll.getViewport().add(WarmupResponse, null);
        StimPane.add(StimScroll, new GridBagConstraints(0, 0, 9, 4, 1.0, 1.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        StimPane.add(jPanel1, new GridBagConstraints(9, 0, 2, 4, 1.0, 1.0
                ,GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        StimScroll.getViewport().add(WarmupStimulus, null);
        WarmupPane.add(StimPane, new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        TestStimScroll.setBorder(new TitledBorder(RES.s("Test Master Text")));
        TestRespScroll.setBorder(new TitledBorder(RES.s("Test Typing Area")));
		if(FontNamePref != null && FontSizePref != null)
		{
       	TestResponse.setFont(new Font(FontNamePref.getString(), Font.PLAIN, FontSizePref.getInt()));
		}
		else
		{
       	TestResponse.setFont(new Font("Dialog", Font.PLAIN, 14));
		}
    	if(FontForePref != null)
		{
    		TestResponse.setForeground(new Color(FontForePref.getInt()));
		}
    	if(FontBackEnabledPref != null && FontBackPref != null)
		{
    		if(FontBackEnabledPref.getString().toLowerCase().compareTo("true") == 0)
    		{
        		TestResponse.setBackground(new Color(FontBackPref.getInt()));
    		}
		}
        TestResponse.setLineWrap(true);
        TestResponse.setRows(10);
        TestResponse.setTabSize(2);
        TestResponse.setToolTipText(RES.s("Type the text shown"));
        TestResponse.setWrapStyleWord(true);
        TestResponse.setBorder(new EmptyBorder(new Insets(1, 1, 1, 1))); 
        // Its keyTyped starts the test countdown on the first character typed into the test
        // response.
        TestResponse.addKeyListener(new java.awt.event.KeyAdapter() 
        	{
				public void keyTyped(KeyEvent evt) 
				{
					TestResponseKeyTyped(evt);
				}
			});
        jPanel2.add(jPanel3, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel3.add(TestBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        jPanel5.add(TestExplanation, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel2.add(jPanel5, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        TestPane.add(TestRespPane, new GridBagConstraints(0, 1, 0, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        TestRespPane.add(TestRespScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        TestRespScroll.getViewport().add(TestResponse, null);
        TestRespScroll.getViewport().add(TestResponse, null);
        // Its keyTyped starts the warmup countdown on the first character typed into the warmup
        // response.
        WarmupResponse.addKeyListener(new java.awt.event.KeyAdapter() 
        	{
				public void keyTyped(KeyEvent evt)
				{
					WarmupResponseKeyTyped(evt);
				}
			});
        Overlays.add(Introduction, "Introduction");
        Overlays.add(Usage, "Usage");
        Overlays.add(IntroWarmup, "IntroWarmup");
        Overlays.add(IntroTest, "Introtest");
        TestStimPane.add(TestStimScroll, new GridBagConstraints(0, 1, 1, 5, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        TestStimScroll.getViewport().add(TestStimulus, null);
        TestStimPane.add(jPanel2, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        TestPane.add(TestStimPane, new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        ReportTable.setBackground(new Color(204, 204, 204));
        // A placeholder four-by-four table of nulls; getColumnClass reports Object for each of the
        // four columns through the types array.
        ReportTable.setModel(new DefaultTableModel(
				new Object[][]
					{
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null}
					},
				new String[]
					{
						"Title 1", "Title 2", "Title 3", "Title 4"
					})
        	{
            Class[] types = new Class[]
            	{
                Object.class, Object.class, Object.class, Object.class
            	};

            public Class getColumnClass(int columnIndex)
            {
                return types[columnIndex];
            }
        });
        // Added last so that it sits with the other cards under the name WarmupAction shows.
        Overlays.add(WarmupPane, "WarmupPane");
        this.add(Overlays, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel4.add(OKButton, null);
        jPanel4.add(PrintButton, null);
        jPanel4.add(HelpButton, null);
        // The score gets 0.2 of the extra height and the marked text 0.8, with the button row
        // below both at its natural size.
        ReportPanel.add(Score, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.2
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        ReportPanel.add(AnalysisScroll, new GridBagConstraints(0, 2, 1, 4, 1.0, 0.8
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        ReportPanel.add(jPanel4, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        AnalysisScroll.getViewport().add(MarkedText, null);
        Overlays.add(ReportPanel, "ReportPanel");
	}

	/**
	 * Adds the char code of every character of s to old and returns the total, so the result
	 * depends only on the characters, not their order. For example, starting from 0, "AB" gives 65
	 * + 66 = 131. Large totals wrap around like any int sum.
	 */
	final int addcheck(int old, String s)
	{
		int i = 0;

		char[] b = s.toCharArray();

		for(i = 0; i < b.length; i++)
		{
			old += b[i];
		}

		return(old);
	}

	/**
	 * Only the first typed key does anything: it marks the test as started, fills the bar and
	 * starts a one-second timer. Later keys return here straight away until TestStarted is cleared
	 * again by the timer or by TestAction.
	 */
	final void TestResponseKeyTyped(KeyEvent evt) 
	{
        if(!TestStarted)
        {
            TestStarted = true;

            TestLeft = TestPeriod;
            DecimalFormat f = new DecimalFormat("00");
            // Formats the seconds as mm:ss; the default 120 shows as "02:00".
            String s = f.format(TestLeft / 60) + ":" + f.format(TestLeft % 60);
            TestBar.setString(s);
            TestBar.setMinimum(0);
            TestBar.setMaximum(TestPeriod);
            TestBar.setValue(TestLeft);
            TestBar.setStringPainted(true);

            // A Swing Timer delivers its ticks on the event thread, so the listener can read and
            // change the text areas directly.
            TestTimer = new Timer(ONE_SECOND, new ActionListener() 
            {
                public void actionPerformed(ActionEvent evt) 
                {
                	// Any screen other than the test stops the timer, empties the bar and clears
                	// TestStarted, so the next typed key can start a new countdown.
                	if(LastToolbarButton != 3)
                	{
                    	// When goes out of scope in the test
						
						TestTimer.stop();
                    	TestBar.setString("");
                        TestBar.setMinimum(0);
                        TestBar.setMaximum(TestPeriod);
                        TestBar.setValue(0);
                        TestStarted = false;
                	}
                	else
                	{
						// While the panel is not in use, ticks are ignored and the timer keeps
						// running.
						if(bInUse)
						{
	                        --TestLeft;

	                        // The test ends on the tick that brings TestLeft to zero: there is a
	                        // beep, the timer stops, and the response is processed and marked.
	                        if (TestLeft <= 0)
	                        {
	                            Toolkit.getDefaultToolkit().beep();
	                            TestTimer.stop();
	                            TestBar.setValue(TestBar.getMinimum());
	                            float f = TestResponse.getText().length();
	                            f -= TestResponse.getLineCount();
	                            f = ((f * 60) / TestPeriod) / 5;
	                            // A non-zero return abandons marking and goes back to the options panel.
	                            if(TestData.processRawResponse(TestResponse) == 0)
	                            {
	                            	// Created before markResponse so that the marking call can
	                            	// fill it for the certification or report step that follows.
	                            	MarkedResult = new Results();
			                    	int checksum;
			                    	TestData.markResponse(TestPeriod, MarkedResult);
	                            	// Certification mode sends the result and stops the lesson;
	                            	// otherwise the marked result is shown in the report panel.
	                            	if(Parent.IsSKECertification && Parent.CertificationObject != null)
	                            	{
				                    	// The fields below each go out as a line "Pn=<encoded
				                    	// value>;\r\n". The checksum is built from the plain
				                    	// values, not the encoded ones, and is itself sent,
				                    	// encoded, as P11.
				                    	ManagePassword mpwd = new ManagePassword();
				                    	NumberFormat n = NumberFormat.getInstance();
		                            	String u;
										String s;

				                    	// Limits wpm and accuracy to one decimal place, so a value
				                    	// such as 42.37 is sent as "42.4".
				                    	n.setMaximumFractionDigits(1);
				                    	// The results are computed and saved before the send, so
				                    	// they are stored even if SendData fails.
				                    	Parent.keyData.computeResults(Parent);
				                    	Parent.saveResults();

				                    	checksum = 0; // clear the checksum for the new send

		/* Parm 1 */				u = Parent.sUserName;
										checksum = addcheck(checksum, u);

										s = "P1=" + mpwd.Encode(u) + ";\r\n";
		/* Parm 2 */				u = Parent.sUserLoginID;
										checksum = addcheck(checksum, u);

										s += "P2=" + mpwd.Encode(u) + ";\r\n";
		/* Parm 3 */				SimpleDateFormat d = new SimpleDateFormat("yyyy.MM.dd");
										StringBuffer b = new StringBuffer("");
										// The current date as yyyy.MM.dd; the FieldPosition only
										// reports where the day field lies and does not change the
										// text.
										u = d.format(Calendar.getInstance().getTime(),
													 b, new FieldPosition(DateFormat.DATE_FIELD)).toString();
										checksum = addcheck(checksum, u);

										s += "P3=" + mpwd.Encode(u) + ";\r\n";
		/* Parm 4 */				d = new SimpleDateFormat("HH:mm:ss");
										b = new StringBuffer("");
										// The current time as HH:mm:ss in the default time zone.
										u = d.format(Calendar.getInstance().getTime(),
													 b, new FieldPosition(DateFormat.MILLISECOND_FIELD)).toString();
										checksum = addcheck(checksum, u);

										s += "P4=" + mpwd.Encode(u) + ";\r\n";
		/* Parm 5 */				u = Parent.lpiCurrentPart.sShortName;
										checksum = addcheck(checksum, u);

										s += "P5=" + mpwd.Encode(u) + ";\r\n";
		/* Parm 6 */				u = n.format(MarkedResult.wpm);
										checksum = addcheck(checksum, u);

										s += "P6=" + mpwd.Encode(u) + ";\r\n";
		/* Parm 7 */				u = n.format(MarkedResult.PercentAccuracy);
										checksum = addcheck(checksum, u);

										s += "P7=" + mpwd.Encode(u) + ";\r\n";

		/* Parm 8 */				u = Parent.TQClientProps.getProperty("CertificationDistributor");
										// The distributor property is decoded first, so both the
										// checksum and the re-encoded P8 are based on its plain
										// text.
										u = mpwd.Decode(u);
										checksum = addcheck(checksum, u);

										s += "P8=" + mpwd.Encode(u) + ";\r\n";

		/* Parm 9 */                ArrayList alResults = new ArrayList();
										ArrayList alColumns = new ArrayList();
										StringBuffer sbSQLError = new StringBuffer();
										// Looks up the full name of the account with login ID
										// ADMINISTRATOR; a return code of zero or less counts as
										// an error.
										int iReturnCode = Parent.TQServer.SQLStatement("Select FullName from TQAccounts where LoginID='ADMINISTRATOR'",
																					   alResults,
																					   alColumns,
																					   sbSQLError);
										if (iReturnCode <= 0)
										{
											TQDebug.TQLogger.
											    severe("SQL Error: " + sbSQLError);

											// The placeholder has a hyphen, so it splits into "?"
											// for both P9 and P10.
											u = "?-?";
										}
										else
										{
											// Takes the first column of the first returned row.
											u = ((String[])alResults.get(0))[0];

											if (u == null)
												u = "?-?";

										}

										String x;

										// P9 is the name up to the first hyphen and P10 is
										// everything after it; for "AB-12" these are "AB" and
										// "12". A name without a hyphen is sent whole in both
										// fields.
										if (u.indexOf("-") < 0)
											x = u;
										else
											x = u.substring(0, u.indexOf("-"));

										checksum = addcheck(checksum, x);

										s += "P9=" + mpwd.Encode(x) + ";\r\n";

										if (u.indexOf("-") < 0)
											x = u;
										else
											x = u.substring(u.indexOf("-") + 1);

										checksum = addcheck(checksum, x);

	/* Parm 10 */				s += "P10=" + mpwd.Encode(x) + ";\r\n";

	/* Parm 11 */				s += "P11=" + mpwd.Encode(Integer.toString(checksum)) + ";\r\n";

				                    	// The lesson is stopped whether or not the send succeeds;
				                    	// only a true result shows the confirmation message.
				                    	if(Parent.CertificationObject.SendData(s) == true)
				                    	{
					                		TQOptionPane.showInformation(RES.s("Test details have been sent to the certificastion site"),
											RES.s("Certification"));
				                    	}

				                    	Parent.requestLessonStop();
	                            	}
	                            	else
	                            	{
		                            // ShowMark gets the parent, this panel through Me, a new
		                            // JFrame and the marked result, before the report card is
		                            // shown.
		                            ShowMarkObject =
		                                new ShowMark(Parent, Me, new JFrame(),
													 true, MarkedResult);
		                            OverlaysLM.show(Overlays, "ReportPanel");
	                            	}
	                            }
	                            else
	                            {
		                            // Marks the panel unused so any further ticks are ignored,
		                            // then leaves for the options panel.
		                            bInUse = false;
		                            Parent.selectPanel(ClientPanel.PANEL_OPTIONS);
	                            }
	                        }
	                        else
	                        {
								// Update only the countdown clock, on the event thread

								DecimalFormat df = new DecimalFormat("00");
								// Final so the Runnable can capture it; 75 seconds left shows as
								// "01:15". TestLeft itself is read when the Runnable runs.
								final String s = df.format(TestLeft / 60) + ":" + df.format(TestLeft % 60);

								// The timer already runs on the event thread, so this only defers
								// the bar update until the events queued before it have been
								// handled.
								SwingUtilities.invokeLater(new Runnable()
									{

										public void run()
											{
											TestBar.setString(s);
											TestBar.setValue(TestLeft);
										}
									});
	                        }
						}
                	}
					// Having a null else will default to do nothing
				}
			});

            // The timer keeps running until it reaches zero or one of its own checks stops it.
            TestTimer.start();
        }
    }

	/**
	 * Warmup counterpart of TestResponseKeyTyped. It has no bInUse check and no marking; at zero
	 * it only shows a words-per-minute estimate.
	 */
	final void WarmupResponseKeyTyped(KeyEvent evt)
    {
        if(!WarmupStarted)
        {
            WarmupStarted = true;

            WarmupLeft = WarmupPeriod;
            // Final so the timer listener can reuse the same formatter on every tick.
            final DecimalFormat df = new DecimalFormat("00");
            WarmupBar.setString(df.format(WarmupLeft / 60) + ":" + df.format(WarmupLeft % 60));
            WarmupBar.setMinimum(0);
            WarmupBar.setMaximum(WarmupPeriod);
            WarmupBar.setValue(WarmupLeft);
            WarmupBar.setStringPainted(true);

            WarmupTimer = new Timer(ONE_SECOND, new ActionListener() 
            {
                public void actionPerformed(ActionEvent evt) 
                {
                	// Leaving the warmup card (LastToolbarButton not 2) stops the timer and clears
                	// WarmupStarted, so a later key restarts the countdown from the full period.
                	if(LastToolbarButton != 2)
                	{
                    	// When goes out of scope
						
						WarmupTimer.stop();
                    	WarmupBar.setString("");
                        WarmupBar.setMinimum(0);
                        WarmupBar.setMaximum(WarmupPeriod);
                        WarmupBar.setValue(0);
                        WarmupStarted = false;
                	}
                	else
                	{
	                    // Decrements and redraws the bar directly, because Swing Timer ticks
	                    // already arrive on the event thread.
	                    --WarmupLeft;

	                    WarmupBar.setString(df.format(WarmupLeft / 60) + ":" + df.format(WarmupLeft % 60));
	                    WarmupBar.setValue(WarmupLeft);

	                    if (WarmupLeft <= 0)
	                    {
	                        Toolkit.getDefaultToolkit().beep();
	                        WarmupTimer.stop();
	                        WarmupBar.setValue(WarmupBar.getMinimum());
	
	                        // Estimates words per minute as (characters minus line count) scaled
	                        // to a minute, divided by five characters per word. For example, 310
	                        // characters over 10 lines in the default 60 seconds gives ((300 × 60)
	                        // / 60) / 5 = 60.
	                        float          f = WarmupResponse.getText().length();
	
	                        f -= WarmupResponse.getLineCount();
	
	                        f = ((f * 60) / WarmupPeriod) / 5;
	
	                        String buff = RES.s("You typed at ") + f + RES.s(" words per minute.\n") +
	                             RES.s("After you press OK, press the 'Test' button to go into the test.");
	                        // The modal message is shown after the timer has stopped, so no tick
	                        // runs while it is open.
	                        JOptionPane.showMessageDialog(WarmupResponse, buff);
	                    }
                	}
                }
            });

            WarmupTimer.start();
        }
    }

    /**
     * Selects the placeholder report table card and records screen 4, which stops any running
     * warmup or test timer on its next tick.
     */
    void ReportsAction()
    {
        LastToolbarButton = 4;
        OverlaysLM.show(Overlays, "ReportTable");
    }

    /**
     * Starts a fresh test. It loads new stimulus, resets line and character tracking, clears the
     * response, builds the stimulus text with a blank line after each line, and shows the test
     * card with focus in the response. If loading fails, it returns with the screen set to 3 and
     * the response already cleared, but the card unchanged.
     */
    void TestAction()
    {
        TestData = new SKUtil(Parent);
        LastToolbarButton = 3;
        // Clearing this lets the next keystroke start a new timer, so a timer still running from
        // an earlier test is stopped here; the new test starts on the first line.
        if (TestTimer != null)
            TestTimer.stop();
        TestStarted = false;
        LineCount = 0;
        CharCountInLine = 0;
        TestResponse.setText("");

        if(TestData.loadStimulusText(Parser) != 0)
        {
            return;
        }
        // Unlike jbInit, the font name and size are resolved separately here, so a name preference
        // is still used when no size preference exists.
        String s = "";

		int fs;
		
		if (FontSizePref != null)
		{
			fs = FontSizePref.getInt();
		}
		else
		{
			fs = 14;
		}
		
		String fn;
		
		if (FontNamePref != null)
		{
			fn = FontNamePref.getString();
		}
		else
		{
			fn = "Dialog";
		}

        TestStimulus.setFont(new Font(fn, Font.PLAIN, fs));

    	if(FontBackEnabledPref != null && FontBackPref != null)
		{
    		if(FontBackEnabledPref.getString().toLowerCase().compareTo("true") == 0)
    		{
        		Color x = new Color(FontBackPref.getInt());
        		TestStimulus.setBackground(x);
    		}
		}
    	if(FontForePref != null)
		{
    		Color x = new Color(FontForePref.getInt());
    		TestStimulus.setForeground(x);
		}

        // The loop includes NumStimulusLines itself, and each line is followed by a blank line.
        // This double spacing is why CalculateStimulusWindowSize divides by two line heights and
        // keyPress breaks lines with two line breaks.
        for(int i = 0; i <= TestData.NumStimulusLines; i++)
        {
            s = s + TestData.Stimulus[i] + "\n\n";
        }

        TestStimulus.setText(s);
        // Puts the caret at the start so the view begins at the first stimulus line.
        TestStimulus.setCaretPosition(0);
        // Fixes the card container's preferred size to the panel's current size before the test
        // pane lays itself out.
        Overlays.setPreferredSize(this.getSize());
        TestPane.doLayout();
        OverlaysLM.show(Overlays, "TestPane");
        TestResponse.requestFocus();
    }

    /**
     * Loads fresh warmup stimulus with single line spacing, clears the warmup response and shows
     * the warmup card; if loading fails, it returns before the card switch.
     */
    void WarmupAction()
    {
        WarmupData = new SKUtil(Parent);

		// Needed to clear the test timer
		
        LastToolbarButton = 2;
        // Stopping the old timer and clearing WarmupStarted lets the next typed key start a full
        // new countdown.
        if (WarmupTimer != null)
            WarmupTimer.stop();
        WarmupStarted = false;
        WarmupResponse.setText("");

        if(WarmupData.loadStimulusText(Parser) != 0)
        {
            return;
        }

        String s = "";

        for(int i = 0; i <= WarmupData.NumStimulusLines; i++)
        {
            s = s + WarmupData.Stimulus[i] + '\n';
        }

        WarmupStimulus.setText(s);
        WarmupStimulus.setCaretPosition(0);
        OverlaysLM.show(Overlays, "WarmupPane");
    }

    /**
     * Records screen 1, so on their next tick the warmup or test timer stops itself.
     */
    void IntroductionAction()
    {
        LastToolbarButton = 1;
        OverlaysLM.show(Overlays, "Introduction");
    }

    /**
     * Reports bInUse: true from a completed constructor until end() or a failed response
     * processing.
     */
    public boolean isRunning()
    {
        return bInUse;
    }

    void PrintButton_actionPerformed(ActionEvent e)
    {
        ShowMarkObject.PrintButton(e);
    }

    /**
     * Points the parent's help page at "test_results" only for this request, then restores the
     * previous page.
     */
    void HelpButton_actionPerformed(ActionEvent e) 
    {
    	String temp = Parent.sHelpPage;
        Parent.sHelpPage = "test_results";
        Parent.requestHelp();
        Parent.sHelpPage = temp;
    }

    /**
     * Leaves the report by asking the parent to stop the lesson.
     */
    void OKButton_actionPerformed(ActionEvent e) 
    {
        Parent.requestLessonStop();
    }

	/**
	 * Leaves the evaluator: marks it unused so the test timer ignores ticks, stops listening for
	 * resizes, then returns the parent to the options panel.
	 */
	public synchronized void end()
	{
		bInUse = false;
		ClientPanel.ParentForUI.removeComponentListener(this);
		Parent.selectPanel(ClientPanel.PANEL_OPTIONS);
	}
	
	public void componentHidden(ComponentEvent e)
	{
	}

	public void componentMoved(ComponentEvent e)
	{
	}

	/**
	 * Resizing the host frame changes how many stimulus lines fit, so the count used for scrolling
	 * is recomputed.
	 */
	public void componentResized(ComponentEvent e)
	{
		CalculateStimulusWindowSize();
	}

	public void componentShown(ComponentEvent e)
	{
	}
	
	/**
	 * Converts both corners of the stimulus scroll pane in the same way, so their difference is
	 * simply the pane's height. That height is divided by two font line heights because the
	 * stimulus is double spaced; for example, a 400-pixel pane with a 20-pixel line gives 400 / 40
	 * = 10 lines. The result is truncated to an int.
	 */
	private void CalculateStimulusWindowSize()
	{
		Font f = TestStimulus.getFont();
		FontMetrics fm = TestStimulus.getFontMetrics(f);
		Point ptopleft = new Point(TestStimScroll.getLocation());
		Point pbotright = new Point(TestStimScroll.getLocation());

		pbotright.setLocation(pbotright.getX() + TestStimScroll.getWidth(), pbotright.getY() + TestStimScroll.getHeight());

		javax.swing.SwingUtilities.convertPointToScreen(ptopleft, TestStimScroll);
		javax.swing.SwingUtilities.convertPointToScreen(pbotright, TestStimScroll);

		double WindowHeight = pbotright.getY() - ptopleft.getY();
		double LineHeight = fm.getHeight();

		StimulusWindowSize = (int) (WindowHeight / (2 * LineHeight));
	}
	
	

	final void keyPress(KeyEvent e, char chNewKey)
	// Process new keys for this lesson
	{
		// Set here and never read.
		boolean bNeedPositionUpdate = false;

		// Escape goes no further and is not reported to the lesson list.
		if ((char)27 == chNewKey)
		{
			return;
		}

		// Backspace lowers CharCountInLine but never below zero. When the response ends with a
		// line feed, it also steps back over the line break, moves LineCount back one line and
		// recounts the length of the previous line. Backspace is never reported to the lesson
		// list.
		if ((char)0x08 == chNewKey) // Respond to the backspace key
		{
			CharCountInLine--;

			if (CharCountInLine < 0)
				CharCountInLine = 0;

			String resp = TestResponse.getText();
			int endptr = resp.length() - 1;
			int i = 0;

			if (endptr >= 0 && resp.charAt(endptr) == '\n')
			{
				// Removes the three characters that come before the final line feed.
				TestResponse.replaceRange("", endptr - 3, endptr);

				LineCount--;

				if (LineCount < 0)
					LineCount = 0;

				resp = TestResponse.getText();
				// Starts the recount from the second-to-last character and walks back to the
				// previous line feed, so CharCountInLine becomes the length of the line now being
				// typed.
				endptr = resp.length() - 2;
				i = endptr;
				CharCountInLine = 0;

				while (i >= 0 && resp.charAt(i) != '\n')
				{
					i--;
					CharCountInLine++;
				}

				// A negative direction only scrolls the stimulus view back; LineCount was already
				// lowered above.
				ScrollStimulusWindow( -1);
			}

			return;
		}

		if ( (char)0x00 != chNewKey )
		{
			// A space counts as one character. When automatic line ending is enabled, it may
			// finish the line in place of the space.
			if (' ' == chNewKey) // Respond to the space bar
			{
				CharCountInLine++;

				// Automatic line ending applies only while EnterKey is false and the typed line is
				// within the last nine characters of the stimulus line; for a 60-character
				// stimulus line, this starts once CharCountInLine reaches 52.
				if (!this.EnterKey.getBoolean() && TestData.Stimulus[LineCount].length() - 9 < CharCountInLine)
				{
					// The typed space is not yet in the text, because key listeners run before the
					// text area inserts the character, so resp ends with the word just finished.
					String resp = TestResponse.getText();
					String stim = TestData.Stimulus[LineCount];
					int matchcount = 0;
					int stimcount = 0;
					int respcount = 0;
					int respptr = resp.length() - 1;
					int stimptr = stim.length() - 1;
					int matchcount2 = 0;
					int stimcount2 = 0;
					int respcount2 = 0;

			/* Go backwards in the current line (stimulus) being typed on and count the number of characters until
				 the reach either the start of the line, the start of a word or beyond 15 characters*/

					while (stimptr >= 0 && stim.charAt(stimptr) != ' ' && stim.length() - stimptr < 15)
					{
						stimcount++;
						stimptr--;
					}

					// Resets the pointer to the end of the stimulus line after counting its last
					// word (stimcount, at most 14 characters).
					stimptr = stim.length() - 1;

					/* Go backwards in the current response line being typed on and count the number of characters until
					   the reach either the start of the line, the start of a word or beyond 15 characters*/

					while (respptr >= 0 && resp.charAt(respptr) != ' ' &&
						   resp.charAt(respptr) != '\n' &&
						   resp.length() - respptr < 15)
					{
						respcount++;
						respptr--;
					}

					// respcount now holds the length of the last typed word, stopping at a space,
					// a line break or 14 characters.
					respptr = resp.length() - 1;

					String s;

					/* The difference between the string the user is currently typing and the stimulus must be less than 3 characters long
					   The difference between the string the user is currently typing and the stimulus must be less than 2 characters long
					   The stimulus word must be greater than 0 characters long
					   The word being typed must be greater than 0 characters long*/

					if (Math.abs(stimcount - respcount) < 3 && (respcount - stimcount) < 2 &&
						stimcount > 0 && respcount > 0)
					{

						// Grab the characters from the stimulus from the reference point to the point in the stimulus the user is at

						s = stim.substring(stim.length() - stimcount);

						// matchcount counts the typed characters that occur anywhere in the last
						// stimulus word, so letter order is ignored; for "brwon" against "brown",
						// all 5 match.
						for (int i = 0; i < respcount; i++)
						{
							// Count the characters of the user's word that appear in the stimulus word

							if (s.indexOf(resp.charAt(respptr - i)) >= 0)
							{
								matchcount++;
							}
						}
					}

					// Measures the word before the last one on each side in the same way, giving
					// stimcount2, respcount2 and matchcount2.
					if (stimcount < 15 && respcount < 15) // Do everything you just did again for the word immediately before the current word
					{
						// Skips the last word and the space before it; for a stimulus ending
						// "quick brown", this lands on the final k of "quick".
						int stimptr2 = stim.length() - 1 - stimcount - 1;
						int respptr2 = resp.length() - 1 - respcount - 1;

						while (stimptr2 >= 0 &&
							   stim.charAt(stimptr2) != ' ' &&
							   stim.length() - stimcount - stimptr2 < 15)
						{
							stimcount2++;
							stimptr2--;
						}

						stimptr--;

						while (respptr2 >= 0 &&
							   resp.charAt(respptr2) != ' ' &&
							   resp.charAt(respptr2) != '\n' &&
							   resp.length() - respcount - respptr2 < 15)
						{
							respcount2++;
							respptr2--;
						}

						respptr2 = resp.length() - 1 - respcount - 1;

						if (Math.abs(stimcount2 - respcount2) < 3 &&
							(respcount2 - stimcount2) < 2 && stimcount2 > 0 &&
							respcount2 > 0)
						{
							// Takes the stimulus word just before the last word, not including the
							// space that separates them.
							s = stim.substring(stim.length() - stimcount2 -
							  stimcount - 1, stim.length() - stimcount - 1);

							for (int i = 0; i < respcount2; i++)
							{
								if (s.indexOf(resp.charAt(respptr2 - i)) >= 0)
								{
									matchcount2++;
								}
							}
						}
					}

					// Second alignment: the last typed word is compared with the stimulus word
					// before the last one, which tests whether the typist is still one word short
					// of the line end.
					int matchcountb = 0;
					int stimcountb = 0;
					int respcountb = 0;
					int respptrb = resp.length() - 1;
					int stimptrb = stim.length() - 1;
					int matchcount2b = 0;
					int savestimb;
					int stimcount2b = 0;
					int respcount2b = 0;

					while (stimptrb >= 0 && stim.charAt(stimptrb) != ' '
						   && stim.length() - stimptrb < 15)
					{
						stimptrb--;
					}

					// savestimb is the index of the space before the last stimulus word; scanning
					// continues from the character before it to measure the second-to-last
					// stimulus word as stimcountb.
					savestimb = stimptrb--;

					while (stimptrb >= 0 && stim.charAt(stimptrb) != ' '
						   && stim.length() - stimptrb < 15)
					{
						stimcountb++;
						stimptrb--;
					}

					// The stimulus pointer goes back to that space, and the response is measured
					// as before into respcountb.
					stimptrb = savestimb;

					/* Go backwards in the current response line being typed on and count the number of characters until
					   the reach either the start of the line, the start of a word or beyond 15 characters*/

					while (respptrb >= 0 && resp.charAt(respptrb) != ' ' &&
						   resp.charAt(respptrb) != '\n' &&
						   resp.length() - respptrb < 15)
					{
						respcountb++;
						respptrb--;
					}

					respptrb = resp.length() - 1;

					/* The difference between the string the user is currently typing and the stimulus must be less than 3 characters long
							 The difference between the string the user is currently typing and the stimulus must be less than 2 characters long
							 The stimulus word must be greater than 0 characters long
							 The word being typed must be greater than 0 characters long*/

					if (Math.abs(stimcountb - respcountb) < 3 && (respcountb - stimcountb) < 2 &&
						stimcountb > 0 && respcountb > 0)
					{

						// Grab the characters from the stimulus from the reference point to the point in the stimulus the user is at

						s = stim.substring(savestimb - stimcountb, savestimb );

						// matchcountb counts the typed characters found in the stimulus word
						// before the last one.
						for (int i = 0; i < respcountb; i++)
						{
							// Count the characters of the user's word that appear in the stimulus word

							if (s.indexOf(resp.charAt(respptrb - i)) >= 0)
							{
								matchcountb++;
							}
						}
					}

			/* Do everything you just did again for the word immediately before the current word*/

					if (stimcountb < 15 && respcountb < 15 && stimcountb > 0 && respcountb > 0)

					{
						int stimptr2b;
						int respptr2b = resp.length() - 1 - respcountb - 1;

						// Skips the second-to-last stimulus word and the space before it, to reach
						// the third-to-last word for stimcount2b.
						stimptr2b = savestimb - stimcountb - 2;

						while (stimptr2b >= 0 &&
							   stim.charAt(stimptr2b) != ' ' &&
							   savestimb + 1 - stimcountb - stimptr2b < 15)
						{
							stimcount2b++;
							stimptr2b--;
						}

						stimptrb--;

						while (respptr2b >= 0 &&
							   resp.charAt(respptr2b) != ' ' &&
							   resp.charAt(respptr2b) != '\n' &&
							   resp.length() - respcountb - respptr2b < 15)
						{
							respcount2b++;
							respptr2b--;
						}

						respptr2b = resp.length() - 1 - respcountb - 1;

						if (Math.abs(stimcount2b - respcount2b) < 3 &&
							(respcount2b - stimcount2b) < 2 &&
							stimcount2b > 0 && respcount2b > 0)
						{
							// The third-to-last stimulus word, which is compared with the typed
							// word before the last one.
							s = stim.substring(savestimb - stimcount2b -
								stimcountb - 1, savestimb - stimcountb - 1);

							for (int i = 0; i < respcount2b; i++)
							{
								if (s.indexOf(resp.charAt(respptr2b - i)) >= 0)
								{
									matchcount2b++;
								}
							}
						}
					}

					// Captured before stimcount2 is replaced below: it is true when the stimulus
					// has no measurable word before its last one.
					boolean bNoWordBefore = stimcount2 == 0;
					// With no earlier word, 1 of 1 is treated as matched, so that term adds (1 -
					// 1) / 1 = 0 instead of dividing by zero.
					if(stimcount2 == 0)
					{
						stimcount2 = 1;
						matchcount2 = 1;
					}

					if(stimcount2b == 0)
					{
						stimcount2b = 1;
						matchcount2b = 1;
					}

					// Each side adds up the fractions of unmatched characters for two word pairs.
					// If lining the typed words up with the end of the stimulus line scores worse
					// than lining them up one word earlier, the typist is taken to be a word
					// short: no line break is added and the key is reported as typed. For example,
					// typed "quick brown" against a stimulus ending "quick brown" scores 0, while
					// the one-word-back alignment compares "brown" with "quick", with no shared
					// letters, so the line can end.
					if (Math.abs( (double) (stimcount - matchcount) / stimcount) +
						Math.abs( (double) (respcount - matchcount) / respcount) +

						// Working out a distance (not jut the euclidien distance

						Math.abs( (double) (stimcount2 - matchcount2) / stimcount2) +
						Math.abs( (double) (respcount2 - matchcount2) / respcount2) >

						Math.abs( (double) (stimcountb - matchcountb) / stimcountb) +
						Math.abs( (double) (respcountb - matchcountb) / respcountb) +

						// Working out a distance (not just the euclidien distance

						Math.abs( (double) (stimcount2b - matchcount2b) / stimcount2b) +
						Math.abs( (double) (respcount2b - matchcount2b) / respcount2b))

					{
						Parent.pLessonList.hadKeyPress(chNewKey, false);
						return;
					}

					// Third alignment, with no 14-character caps: the typed last word against the
					// stimulus word two before the last one, and the typed word before it against
					// the word before that.
					int matchcountc = 0;
					int stimcountc = 0;
					int respcountc = 0;
					int respptrc = resp.length() - 1;
					int stimptrc = stim.length() - 1;
					int matchcount2c = 0;
					int savestimc;
					int stimcount2c = 0;
					int respcount2c = 0;

					// Starts one before the space in front of the last stimulus word, then skips
					// back over the second-to-last word to the space before it; savestimc keeps
					// that index.
					stimptrc = savestimb - 1;

					while (stimptrc >= 0 && stim.charAt(stimptrc) != ' ')

					{
						stimptrc--;
					}

					savestimc = stimptrc--;

					// Counts the third-to-last stimulus word as stimcountc.
					while (stimptrc >= 0 && stim.charAt(stimptrc) != ' ')
					{
						stimcountc++;
						stimptrc--;
					}

					stimptrc = savestimc;

					/* Go backwards in the current response line being typed on and count the number of characters until
					   the reach either the start of the line or the start of a word*/

					while (respptrc >= 0 && resp.charAt(respptrc) != ' ' &&
						   resp.charAt(respptrc) != '\n')
					{
						respcountc++;
						respptrc--;
					}

					// respcountc is the last typed word measured with no length cap.
					respptrc = resp.length() - 1;

					/* The difference between the string the user is currently typing and the stimulus must be less than 3 characters long
							 The difference between the string the user is currently typing and the stimulus must be less than 2 characters long
							 The stimulus word must be greater than 0 characters long
							 The word being typed must be greater than 0 characters long*/

					if (Math.abs(stimcountc - respcountc) < 3 && (respcountc - stimcountc) < 2 &&
						stimcountc > 0 && respcountc > 0)
					{

						// Grab the characters from the stimulus from the reference point to the point in the stimulus the user is at

						s = stim.substring(savestimc - stimcountc, savestimc);

						// matchcountc counts the typed characters found in that earlier stimulus
						// word.
						for (int i = 0; i < respcountc; i++)
						{
							// Count the characters of the user's word that appear in the stimulus word

							if (s.indexOf(resp.charAt(respptrc - i)) >= 0)
							{
								matchcountc++;
							}
						}
					}

			/* Do everything you just did again for the word immediately before the current word*/

					if (stimcountc < 15 && respcountc < 15)

					{
						int stimptr2c;
						int respptr2c = resp.length() - 1 - respcountc - 1;

						// Skips the third-to-last word and one separator to measure the
						// fourth-to-last word as stimcount2c.
						stimptr2c = savestimc - stimcountc - 2;

						while (stimptr2c >= 0 &&
							   stim.charAt(stimptr2c) != ' ' &&
							   savestimc - stimcountc - stimptr2c < 15)
						{
							stimcount2c++;
							stimptr2c--;
						}

						stimptrc--;

						while (respptr2c >= 0 &&
							   resp.charAt(respptr2c) != ' ' &&
							   resp.charAt(respptr2c) != '\n' &&
							   resp.length() - respcountc - respptr2c < 15)
						{
							respcount2c++;
							respptr2c--;
						}

						respptr2c = resp.length() - 1 - respcountc - 1;

						// The typed word before the last one is compared with the fourth-to-last
						// stimulus word.
						if (Math.abs(stimcount2c - respcount2c) < 3 &&
							(respcount2c - stimcount2c) < 2 &&
							stimcount2c > 0 && respcount2c > 0)
						{
							s = stim.substring(savestimc - stimcount2c -
								stimcountc - 1, savestimc - stimcountc - 1);

							for (int i = 0; i < respcount2c; i++)
							{
								if (s.indexOf(resp.charAt(respptr2c - i)) >= 0)
								{
									matchcount2c++;
								}
							}
						}
					}

					// Same placeholder as above: with no word that far back, this pair adds
					// nothing to the distance.
					if (stimcount2c == 0)
					{
						stimcount2c = 1;
						matchcount2c = 1;
					}

					// If the end-of-line alignment still scores worse than the two-words-back
					// alignment, no line break is made and the key is passed on unchanged.
					if (Math.abs( (double) (stimcount - matchcount) / stimcount) +
						Math.abs( (double) (respcount - matchcount) / respcount) +

						// Working out a total distance (not just the euclidien distance)

						Math.abs( (double) (stimcount2 - matchcount2) / stimcount2) +
						Math.abs( (double) (respcount2 - matchcount2) / respcount2) >

						Math.abs( (double) (stimcountc - matchcountc) / stimcountc) +
						Math.abs( (double) (respcountc - matchcountc) / respcountc) +

						// Working out a total distance (not just the euclidien distance)

						Math.abs( (double) (stimcount2c - matchcount2c) / stimcount2c) +
						Math.abs( (double) (respcount2c - matchcount2c) / respcount2c))

					{
						Parent.pLessonList.hadKeyPress(chNewKey, false);
						return;
					}

					// With no earlier word to compare, the last word alone must mismatch under 35%
					// on both sides.
					if (bNoWordBefore)
					{
					  // With stimulus "hello" and typed "helo", matchcount is 4, so the stimulus
					  // side is 1/5 = 0.2 and the typed side 0/4 = 0, both below 0.35, and the
					  // line is ended.
					  if( Math.abs( (double) (stimcount - matchcount) /
									stimcount) < 0.35 &&
						  Math.abs( (double) (respcount - matchcount) /
									respcount) < 0.35
						  )
					  {
						// Consuming the space keeps it out of the text; the double line break
						// takes its place, matching the blank line after each stimulus line.
						e.consume();
						TestResponse.append("\r\n\r\n");
						CharCountInLine = 0;

						// Moves LineCount to the next stimulus line and scrolls the stimulus view
						// if needed.
						ScrollStimulusWindow( 1);
					  }
					}
					else  if ( (Math.abs( (double) (stimcount - matchcount) /
										 stimcount) < 0.55 &&
							 Math.abs( (double) (respcount - matchcount) /
									  respcount) < 0.55 &&
							 Math.abs( (double) (stimcount2 - matchcount2) /
									  stimcount2) < 0.55 &&
							 Math.abs( (double) (respcount2 - matchcount2) /
									   respcount2) < 0.55) ||
							 ( Math.abs( (double) (stimcount - matchcount) /
										 stimcount) < 0.25 ||
								 (Math.abs( (double) (respcount2 -
											matchcount2) /
										  respcount2) < 0.25 &&
							 stim.length() - resp.length() < 3)))

					{
						// The line ends when both word pairs mismatch by under 55% on every side,
						// or the last stimulus word alone mismatches by under 25%, or the earlier
						// typed word mismatches by under 25% while the stimulus line is less than
						// three characters longer than the whole response text.
						e.consume();
						TestResponse.append("\r\n\r\n");
						CharCountInLine = 0;

						ScrollStimulusWindow( 1);
					}
				}
			}
			else
			{
				// Enter arrives here from keyReleased. It resets the line count of characters,
				// appends a single line break and advances the stimulus line.
				if ((char)0x0a == chNewKey) // Respond to the return key
				{
					CharCountInLine = 0;

					TestResponse.append("\r\n");
					ScrollStimulusWindow( 1);
				}
				else
				{
					// Every other non-zero character counts toward the current line.
					CharCountInLine++;
				}
			}

			// With an input method locale active, the full-width space 12288 is reported as an
			// ordinary space 32; any other key goes through translateKey.
			if (lessonList.localeIME != null && (char) 12288 == chNewKey)
			{
				chNewKey = (char) 32;
			}
			else
			{
				chNewKey = Parent.pLessonList.translateKey(chNewKey);
			}
		}

		// Keys that are not returned from earlier, including a zero character, which skips the
		// counting and translation above, are reported to the lesson list as typed.
		Parent.pLessonList.hadKeyPress(chNewKey, false);
	}

	/**
	 * Only a click that includes the right button (BUTTON3_MASK) opens a one-item Print popup; sx
	 * and sy, the scroll pane position, only appear in the log line.
	 */
	public void TestStimScroll_mouseClicked(MouseEvent e)
	{
		JPopupMenu m;
		int sx = 0, sy = 0;
		sx = TestStimScroll.getX();
		sy = TestStimScroll.getY();

		if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
		{
			m = new JPopupMenu();

			JMenuItem i = new JMenuItem(RES.s("Print"));
			i.addActionListener(new java.awt.event.ActionListener()
			{
					public void actionPerformed(ActionEvent e)
					{
						PrintStimText_actionPerformed(e);
					}
				});

		TQDebug.TQLogger.info("sx=" + Integer.toString(sx) + " getx=" + Integer.toString(e.getX()) + "sy=" + Integer.toString(sy) +
		" gety=" + Integer.toString(e.getY()));

			m.add(i);
			// The popup appears at the click point on the test text.
			m.show(e.getComponent(), e.getX(), e.getY());
		}
    }

	/**
	 * Asks where to print and then prints the test stimulus through a SwingWorker. Outside macOS,
	 * it uses a javax.print service chosen in ServiceUI, sending this panel as a Printable
	 * SimpleDoc; on macOS, it uses a PrinterJob dialog with this panel as the Printable. A
	 * cancelled dialog or a setup error ends the request before the worker starts.
	 */
	public void PrintStimText_actionPerformed(ActionEvent e)
	{
		// A new Frame each time, used only to show the wait cursor while the dialog and the print
		// run.
		printParentFrame = new java.awt.Frame();
		printObject = this;

		try
		{
			printParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			if(!UnixNames.bMacOS)
			{
				docFlavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
				docAttributes = new HashDocAttributeSet();
				printAttributes = new HashPrintRequestAttributeSet();
				// The job name is given both to the service lookup and to the print request.
				printAttributes.add(new JobName(RES.s("Skill Evaluator Results"), null));

				// Only services that can print a Printable with these attributes are offered, with
				// the system default preselected.
				PrintService[] printServices = PrintServiceLookup.lookupPrintServices(docFlavor, printAttributes);
				PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
				Point loc = this.getLocationOnScreen();
				int iXPos = loc.x + 20;
				int iYPos = loc.y + 20;

				// The dialog appears 20 pixels right of and below the panel's screen corner; it
				// returns null when cancelled, which stops the request below.
				printService = ServiceUI.printDialog(null, iXPos, iYPos, printServices, defaultService, docFlavor, printAttributes);
			}
			else
			{
				// Double buffering is turned off for macOS printing; a cancelled dialog or the
				// worker's finally block turns it back on.
				RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
				printerJob = PrinterJob.getPrinterJob();
				printerJob.setPrintable(this);
				
				// A cancelled macOS dialog clears printerJob, which is what tells the check below
				// to return.
				if (printerJob.printDialog() == false)
				{
					printerJob = null;
					RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);
				}
			}
        }
        catch (Exception e1)
        {
        	// Nothing is printed, not even with a service or job left from an earlier print.
        	TQDebug.printStackTrace(e1);
        	printService = null;
        	printerJob = null;
        }
        finally
        {
			printParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		
        // Nothing is printed when both paths are null: the dialog was cancelled or failed.
        if (printService == null && printerJob == null)
        {
        	return;
        }

		// Carries out the chosen print path and restores the cursor, and on macOS double
		// buffering, in its finally block whatever the outcome.
		final SwingWorker worker = new SwingWorker()
		{
			public Object construct()
			{
				try
				{
					printParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					
					if(!UnixNames.bMacOS)
					{
						// The job listener must be added before print is called, so that the end
						// of this job sets bFinishedPrint.
						DocPrintJob printJob = printService.createPrintJob();						
						printJob.addPrintJobListener(pjlistener);

						Doc printDoc = new SimpleDoc(printObject, docFlavor, docAttributes);
						// Cleared just before print so that a true value left from an earlier job
						// cannot end this wait at once.
						bFinishedPrint = false;
						printJob.print(printDoc, printAttributes);

						// Busy-waits in 10 ms steps for pjlistener to set bFinishedPrint when the
						// job ends.
						while (bFinishedPrint == false)
						{
							try
							{
								Thread.sleep(10);
							}
							catch (Exception e)
							{
							}
						}
					}
					else
					{
						// The macOS job calls print on this panel for each page until it returns
						// NO_SUCH_PAGE.
						printerJob.print();
					}
				}
				catch (PrintException pe)
				{
					TQDebug.printStackTrace(pe);
				}
				catch(java.awt.print.PrinterException pe)
				{
					TQDebug.printStackTrace(pe);
				}
				        finally
         {
         	if(UnixNames.bMacOS)
         	{
         		RepaintManager.currentManager(printObject).setDoubleBufferingEnabled(true);
         	}
         	printParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         }

         	// The worker's result is the cursor frame; the code shown here does not read it.
         	return(printParentFrame);
			}};

		worker.start();
	}

	/**
	 * Draws one page of the test stimulus: five header lines naming the course, lesson and page,
	 * then double-spaced stimulus lines starting at the seventh line height.
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageIndex)
	{
		// Vertical offset applied to every printed line

		final int LogoOffset = 0;
		Graphics2D g2 = (Graphics2D) g;
		int LinesPerPage;

		int fontHeight = g2.getFontMetrics().getHeight();
		double pageWidth = pageFormat.getImageableWidth();
		double pageHeight = pageFormat.getImageableHeight();
		// Eight line heights are kept back for the header, and each stimulus line uses two. A
		// 648-point imageable height with a 12-point line gives (54 - 8) / 2 = 23 lines per page.
		LinesPerPage = ( (int) (pageHeight / fontHeight) - 8) / 2;

		// The last page index is NumStimulusLines / LinesPerPage; with 30 lines at 23 per page,
		// pages 0 and 1 exist and page 2 returns NO_SUCH_PAGE.
		if (pageIndex > TestData.NumStimulusLines / LinesPerPage)
		{
			return Printable.NO_SUCH_PAGE;
		}

		g2.setColor(Color.black);
		// Moves the origin to the imageable area, so the drawing coordinates below are relative to
		// the printable margins.
		g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		g2.drawString(RES.s("Skill Evaluator Text"), 0, fontHeight + LogoOffset);
		g2.drawString(RES.s("Course: ") + Parent.currentCourse.sDisplayName, 0,
					  2 * fontHeight + LogoOffset);
		g2.drawString(RES.s("Lesson Number: ") + Parent.liCurrentLesson.sShortName,
					  0, 3 * fontHeight + LogoOffset);
		g2.drawString(RES.s("Lesson Name: ") + Parent.liCurrentLesson.sLessonName, 0,
					  4 * fontHeight + LogoOffset);
		g2.drawString(RES.s("Page: ") + Integer.toString(pageIndex + 1) + " of " +
					  Integer.toString( (TestData.NumStimulusLines /
										 LinesPerPage) + 1), 0,
					  5 * fontHeight + LogoOffset);

		int i = pageIndex * LinesPerPage;

		for (int j = 0; j < LinesPerPage; j++)
		{
			if ( (i + j) < TestData.NumStimulusLines)
			{
				// Line j on the page is drawn at a baseline of (2j + 7) line heights, leaving a
				// blank line between stimulus lines.
				g2.drawString(TestData.Stimulus[i + j],
							  0, (j * 2) * fontHeight + 7 * fontHeight +
							  LogoOffset);
			}
		}

		return Printable.PAGE_EXISTS;
	}

	/**
	 * Works out StimulusWindowSize on first use. Moving forward advances LineCount and starts a
	 * ScrollThread once LineCount reaches StimulusWindowSize - 1; moving back leaves LineCount
	 * alone and scrolls only while LineCount + 1 is still at or past that point. With a size of
	 * 10, forward scrolling begins when LineCount becomes 9.
	 */
	void ScrollStimulusWindow(int dir)
	{
		if(StimulusWindowSize == 0)
			CalculateStimulusWindowSize();

		if (dir > 0)
		{
			if ((++LineCount) >= StimulusWindowSize - 1)
			{
				// Each scroll step starts a new ScrollThread, given the stimulus scroll pane, its
				// text area and the direction.
				ScrollThread x = new ScrollThread(TestStimScroll, TestStimulus, dir);
				x.start();
			}
		}
		else if ((LineCount + 1) >= StimulusWindowSize - 1)
		{
			ScrollThread x = new ScrollThread(TestStimScroll, TestStimulus, dir);
			x.start();
		}
	}
}
