package tq.client;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.DecimalFormat;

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
import javax.swing.JDialog;
import javax.swing.JTextPane;
import javax.swing.RepaintManager;

import tq.utils.LessonPartItem;
import tq.utils.RES;
import tq.utils.SwingWorker;
import tq.utils.TQDebug;
import tq.utils.UnixNames;

/**
 * Dialog that builds the score table for a finished test, shows it with the marked analysis in the
 * caller's panes, saves the results and moves the lesson position on to the next part, part or
 * lesson. It also prints both panes through the Printable interface.
 */
public class ShowMark extends JDialog implements Printable {
    private JTextPane PrintText = new JTextPane();
    private String PrintBuffer;
    // Each of these ends the job, so the print worker can stop waiting.
    PrintJobListener pjlistener = new PrintJobAdapter() {
        public void printJobCompleted(PrintJobEvent pje) {
            bFinishedPrint = true;
        }

        public void printJobFailed(PrintJobEvent pje) {
            bFinishedPrint = true;
        }

        public void printJobCanceled(PrintJobEvent pje) {
            bFinishedPrint = true;
        }

        public void printJobNoMoreEvents(PrintJobEvent pje) {
            bFinishedPrint = true;
        }
    };
    public static boolean bFinishedPrint;
    static ShowMark printObject;
    Frame printParentFrame;
    PrintRequestAttributeSet printAttributes;
    PrintService printService;
    DocAttributeSet docAttributes;
    DocFlavor docFlavor;
    static PrinterJob printerJob;
    private SkillEvaluatorPanel Caller;
    private ClientPanel Parent;
    /**
     * The score HTML is SCORESTART, a font family name, FONTEND, label and value cells joined by
     * VALUE and LINEEND, then SCOREEND. LINEEND always opens a new row, so the table ends with one
     * empty cell.
     */
    static final String SCORESTART = "<BODY><FONT FACE=\"";
    static final String FONTEND = "\"><P><TABLE align=center cellSpacing=1 cellPadding=1 width=\"75%\" " +
            "bgColor=#F3F98D border=0><TR><TD>";
    static final String VALUE = "</TD><TD>";
    static final String LINEEND = "</TD></TR><TR><TD>";
    static final String SCOREEND = "</TD></TR></TABLE></P></FONT></BODY>";

    public ShowMark(ClientPanel fp_Parent,
                    SkillEvaluatorPanel ske,
                    Frame parent,
                    boolean modal,
                    Results MarkedResults) {
        super(parent, modal);
        Parent = fp_Parent;
        Caller = ske;
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The score pane takes the test response font only when a font preference is set; the same
        // rule picks the HTML font family, with "Dialog" as the fallback.
        if (ske.FontNamePref != null)
            Caller.Score.setFont(ske.TestResponse.getFont());
       
        String ScoreText = SCORESTART;
        if (ske.FontNamePref != null) {
            ScoreText += ske.TestResponse.getFont().getFamily();
        } else {
            ScoreText += "Dialog";
        }

        ScoreText += FONTEND +
                RES.s("Test duration") + VALUE + MarkedResults.TestPeriod +
                RES.s(" seconds") +
                LINEEND +
                RES.s("Characters typed") + VALUE + MarkedResults.TotalCharsTyped + LINEEND +
                RES.s("Line errors") + VALUE + MarkedResults.TotalLineErrors + LINEEND +
                RES.s("Between word errors") + VALUE + MarkedResults.TotalBetweenWordErrors + LINEEND +
                RES.s("In word errors") + VALUE + MarkedResults.TotalInWordErrors + LINEEND;
        // Prints at most one decimal digit and drops trailing zeros, so 42.25 shows as roughly
        // "42.2" and 80.0 as "80".
        DecimalFormat f = new DecimalFormat("###.#");
        ScoreText += RES.s("Words per minute") + VALUE + f.format(MarkedResults.wpm) + LINEEND +
                RES.s("Accuracy") + VALUE + f.format(MarkedResults.PercentAccuracy) + LINEEND;
        ScoreText += SCOREEND;
        Caller.Score.setContentType("text/html");
        Caller.Score.setText(ScoreText);
        Caller.MarkedText.setContentType("text/html");
        Caller.MarkedText.setText(MarkedResults.Analysis);

        // Set PrintText Buffer and layout, allowing the latter to render the text for the printer service & printerJob.
        PrintText.setContentType("text/html");
        // The printer-side pane gets only the score HTML, not the analysis; print() itself paints
        // the caller's Score and MarkedText panes.
        PrintBuffer = ScoreText;
        if (ske.FontNamePref != null)
            PrintText.setFont(ske.TestResponse.getFont());
        PrintText.setText(PrintBuffer);
        Caller.MarkedText.setCaretPosition(0);

        // Refresh the score panel to show the results.
        Caller.ReportPanel.doLayout();
        Caller.ReportPanel.repaint();

        // Compute results
        Parent.keyData.computeResults(Parent);

        // Save new results into database
        Parent.saveResults();

        // Lookup next test to run.
        String sNextFile = Parent.lpiCurrentPart.nextFile(ClientPanel.ParentForUI, Parent.bDemoMode, LessonPanel.bAutoYes);
        // A null next file means this part is exhausted. The lookup then tries the next part of
        // the same lesson, and after that the first part of the next lesson in the course.
        if (sNextFile == null) {
            boolean bNewLesson = false;
            LessonPartItem lpiNewPart = Parent.liCurrentLesson.nextLessonPart(Parent.lpiCurrentPart,
                                                                              Parent.bDemoMode);
            if (lpiNewPart == null) {
                Parent.liCurrentLesson = Parent.ciCourse.nextLesson(Parent.liCurrentLesson, Parent.bDemoMode);
                // When the course has no further lesson, liCurrentLesson becomes null here and
                // lpiCurrentPart is left unchanged.
                if (Parent.liCurrentLesson != null) {
                    bNewLesson = true;
                    lpiNewPart = (LessonPartItem)Parent.liCurrentLesson.alLessonParts.get(0);
                    // The lesson root is built with backslashes and passed to
                    // UnixNames.localString before it is stored.
                    Parent.sCurrentLessonRoot = UnixNames.localString(ClientPanel.sCodeBase + Parent.currentProduct.sLocation +
                                                    "\\" + Parent.currentCourse.sLocation + "\\" +
                                                    Parent.liCurrentLesson.sLocation + "\\");
                }
                if (lpiNewPart != null) {
                    lpiNewPart.reset();
                }
            }
            if (lpiNewPart != null) {
                LessonPartItem lpiOldPart = Parent.lpiCurrentPart;
                // Save the part that was completed
                Parent.iPartsCompleted = lpiOldPart.iPartID;
                Parent.olPanel.setStartCourse(false);
                // Run the new part
                Parent.lpiCurrentPart = lpiNewPart;
            }
        }
    }

    private void jbInit() throws Exception {
    } // jbInit


    /**
     * Interface method (from interface Printable) which implements printing
     * into pageformat (but for two components).
     */
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
        // Prepare graphics context & geometry.
        Graphics2D g2 = (Graphics2D) g;

        if (pageIndex >= 1) {
            // stop once the pages cover both components
            Rectangle r0 = printObject.Caller.Score.getBounds();
            Rectangle r = printObject.Caller.MarkedText.getBounds();
            // Printing stops once the pages cover the combined height of both panes. For example,
            // with an imageable height of 700 and panes of 200 and 1000, page 1 exists (700 <
            // 1200) and page 2 returns NO_SUCH_PAGE (1400 >= 1200).
            if ((pageIndex * pageFormat.getImageableHeight()) >= (r.getHeight() + r0.getHeight())) {
                return Printable.NO_SUCH_PAGE;
            }
        }

        if (pageIndex == 0) {
            // print 1st part, 1st page
            g2.setColor(Color.black);
            g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            g2.scale(0.6, 1.0); // Shrink score part to 3/5 page width.
            printObject.Caller.Score.paintAll(g2);

            g2.setColor(Color.black);
            Rectangle r0 = printObject.Caller.Score.getBounds();
            // The translate and scale here stack on the earlier ones, so the marked text's net
            // width factor is 0.6 × 0.8333… = 0.5, the same as on later pages. The vertical offset
            // is not scaled, because the y scale stays at 1.0.
            g2.translate(pageFormat.getImageableX(), r0.getHeight());
            g2.scale(0.8333333333333334, 1.0);
            printObject.Caller.MarkedText.paintAll(g2);
        } else {
            // print 2nd part, remaining pages
            g2.setColor(Color.black);
            Rectangle r0 = printObject.Caller.Score.getBounds();
            // Shifting up by pageIndex imageable heights and down by the score height lines the
            // marked text up with where page 0 left off.
            g2.translate(pageFormat.getImageableX(),
                         pageFormat.getImageableY() -
                        (pageIndex * pageFormat.getImageableHeight()) + r0.getHeight());
            g2.scale(0.5, 1.0); // text part at half width.
            printObject.Caller.MarkedText.paintAll(g2);
        }

        return Printable.PAGE_EXISTS;
    } // print


    public void PrintButton(ActionEvent e) {

        printParentFrame = new Frame();
        printObject = this;

        // Request selections for printing
        try {
            printParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // On non-Mac systems a service dialog picks a PrintService, and the worker prints this
            // object as a SERVICE_FORMATTED PRINTABLE doc. On a Mac, PrinterJob is used with
            // double buffering turned off while painting.
            if (!UnixNames.bMacOS) {
                // use a printService if NOT on a Mac
                docFlavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
                docAttributes = new HashDocAttributeSet();
                printAttributes = new HashPrintRequestAttributeSet();
                printAttributes.add(new JobName(RES.s("Skill Evaluator Results"), null));
                PrintService[] printServices = PrintServiceLookup.lookupPrintServices(docFlavor, printAttributes);
                PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
                Point loc = Caller.getLocationOnScreen();
                int iXPos = loc.x + 20;
                int iYPos = loc.y + 20;
                // May return null
                printService = ServiceUI.printDialog(null, iXPos, iYPos, printServices, defaultService,
                                                     docFlavor, printAttributes);
            } else {
                // on a Mac use a printingJob
                // Turn off double-buffering
                RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);

                printerJob = PrinterJob.getPrinterJob();
                printerJob.setPrintable(this);
                // A cancelled dialog clears printerJob, so the check below returns without
                // printing; double buffering is turned back on here.
                if (!printerJob.printDialog()) {
                    printerJob = null;
                    RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);
                }
            }
        } catch (Exception e1) {
            // Nothing is printed, not even with a service or job left from an earlier print.
            TQDebug.printStackTrace(e1);
            printService = null;
            printerJob = null;
        } finally {
            // Turn off the wait cursor
            printParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        // Nothing is printed when both are null: the dialog was cancelled or failed.
        if (printService == null && printerJob == null) {
            return;
        }
          
        // Worker to do printing
        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                try {

                    // on a Mac use a printerJob; any other OS use a printService.
                    // Set up the wait cursor
                    printParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    if (!UnixNames.bMacOS) {
                        // Create the print job
                        DocPrintJob printJob = printService.createPrintJob();
                        printJob.addPrintJobListener(pjlistener);
                        Doc printDoc = new SimpleDoc(printObject, docFlavor, docAttributes);
                        bFinishedPrint = false;
                        printJob.print(printDoc, printAttributes);
                        // This waits on the worker thread until bFinishedPrint turns true, polling
                        // every 10 ms; pjlistener sets it when the job ends.
                        while (!bFinishedPrint) {
                            try {
                                Thread.sleep(10);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        printerJob.print();
                    }
                } catch (PrintException pe) {
                    TQDebug.printStackTrace(pe);
                } catch (PrinterException pe) {
                    TQDebug.printStackTrace(pe);
                } finally {
                    // Double buffering is restored only on a Mac, matching the branch that turned
                    // it off.
                    if (UnixNames.bMacOS) {
                        // Turn on double-buffering
                        RepaintManager.currentManager(printObject).setDoubleBufferingEnabled(true);
                    }

                    // Turn off the wait cursor
                    printParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }

                return printParentFrame;
            }
        };

        worker.start();
        
    } // PrintButton

} // ShowMark
