/*
 * Shows one student's results for a course, read from two server tables whose names are the
 * product and course short names followed by "Summary" or "LessonPartSummary". ShowPanel runs both
 * queries through query(). fillSummary turns the first Summary row into label/value pairs, kept in
 * alSummary and shown in a four-column grid. fillTable loads the part rows into a read-only table
 * model and reapplies column widths that SaveTablePreferences keeps in a static map. DoPrint pages
 * the same summary and table. DoCertificate picks the Summary row or the best test row, builds
 * text lines from it and shows them in a modal dialog that can print them. applyStyle reapplies
 * fonts and colours after each change of content or style.
 */
package tq.respanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import tq.TQServerConnection.TQServerConnection;
import tq.utils.ColourButtonInterface;
import tq.utils.CourseItem;
import tq.utils.CourseUnit;
import tq.utils.ProductUnit;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;

/**
 * A student's statistics for one course: the course Summary row as label/value pairs and the
 * LessonPartSummary rows as a table. It also shows and prints the Statement of Proficiency.
 */
public class TQResultPanel extends JPanel
{
    /** Display names of the known result columns, by upper-case column name. */
    private static final String[][] COLUMN_TITLES = {
        { "BESTWPM", "Best WPM" }, { "LASTWPM", "Last WPM" }, { "BESTKPM", "Best KPM" }, { "LASTKPM", "Last KPM" },
        { "BESTACCURACY", "Best accuracy %" }, { "LASTACCURACY", "Last accuracy %" }, { "ELAPSEDTIME", "Elapsed time" },
        { "LASTLESSONPART", "Last lesson part" }, { "PARTSCOMPLETED", "Parts completed" },
        { "LESSONSCOMPLETED", "Lessons completed" }, { "LASTCOMPLETIONTIMESTAMP", "Last completed" },
        { "SCORE", "Score" }, { "BESTSCORE", "Best score" }, { "LASTSCORE", "Last score" },
        { "LESSON", "Lesson" }, { "PART", "Part" }, { "WPM", "WPM" }, { "KPM", "KPM" }, { "ACCURACY", "Accuracy %" },
        { "LESSONID", "Lesson ID" }, { "PARTID", "Part ID" }, { "REVISIONS", "Revisions" },
        { "TESTDURATION", "Test duration" }, { "CHARACTERSTYPED", "Characters typed" }, { "LINEERRORS", "Line errors" },
        { "BETWEENWORDERRORS", "Between word errors" }, { "INWORDERRORS", "In word errors" } };
    /** Certificate achievements of a course, from its Summary row. */
    private static final String[] COURSE_ACHIEVEMENTS =
        { "BESTWPM", "BESTACCURACY", "BESTSCORE", "LESSONSCOMPLETED", "PARTSCOMPLETED", "ELAPSEDTIME" };
    /** Certificate achievements of the Skill Evaluator, from the best test row. */
    private static final String[] TEST_ACHIEVEMENTS =
        { "WPM", "ACCURACY", "TESTDURATION", "CHARACTERSTYPED", "LINEERRORS", "BETWEENWORDERRORS", "INWORDERRORS" };
    /** Column widths kept by SaveTablePreferences, by table prefix, for this program run. */
    private static final HashMap<String, int[]> hmColumnWidths = new HashMap<String, int[]>();

    /**
     * sTablePrefix starts every results table name; sPrintTitle is the first header line of
     * printouts.
     */
    private String sTitle, sTablePrefix, sPrintTitle = "";
    private JLabel jLabelTitle = new JLabel();
    /**
     * Zero rows and four columns means two label/value pairs per grid row.
     */
    private JPanel jPanelSummary = new JPanel(new GridLayout(0, 4, 12, 2));
    /**
     * All cells are read-only; the model is package-visible and is read directly by DoPrint.
     */
    DefaultTableModel dtmParts = new DefaultTableModel()
    {
        public boolean isCellEditable(int iRow, int iColumn)
        {
            return false;
        }
    };
    private JTable jTableParts = new JTable(dtmParts);
    private JScrollPane jScrollParts = new JScrollPane(jTableParts);
    /**
     * Holds the shown label/value pairs in query column order; DoPrint prints from it.
     */
    ArrayList<String[]> alSummary = new ArrayList<String[]>();
    private Font fScore, fOther;
    private Color cForeground = Color.black, cBackground = Color.white;

    /**
     * Builds the empty view; it needs neither a display nor the server. Callers pass 0, null,
     * null, 3, null, null, null and null for the unnamed arguments, which are not used.
     */
    public TQResultPanel(int iReserved0, Object oReserved1, Object oReserved2, String sTitle, String sProductShort,
                         String sCourseShort, Frame parent, int iReserved7, String sLoginID, String sCodeBase1,
                         String sCodeBase2, boolean bIsApplet, ColourButtonInterface caller, MouseListener listener,
                         String sScoreFont, String sOtherFont)
    {
        this.sTitle = (sTitle == null) ? "" : sTitle;
        sTablePrefix = sProductShort + sCourseShort;
        setLayout(new BorderLayout(0, 8));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        jLabelTitle.setText(this.sTitle);
        JPanel jPanelTop = new JPanel(new BorderLayout(0, 8));
        jPanelTop.setOpaque(false);
        jPanelTop.add(jLabelTitle, BorderLayout.NORTH);
        jPanelTop.add(jPanelSummary, BorderLayout.CENTER);
        add(jPanelTop, BorderLayout.NORTH);
        add(jScrollParts, BorderLayout.CENTER);
        // Fonts are still null here, so only the default black-on-white colours are applied.
        applyStyle();
    }

    /** Fonts for the figures and for the other text, and the colours as RGB. */
    public void SetFonts(Font fScore, Font fOther, int iForeRGB, int iBackRGB, boolean bUnused)
    {
        this.fScore = fScore;
        this.fOther = fOther;
        // Color(int) ignores the top byte, so both colours are opaque.
        cForeground = new Color(iForeRGB);
        cBackground = new Color(iBackRGB);
        applyStyle();
    }

    /**
     * Reads the student's Summary row and LessonPartSummary rows of this course and shows them.
     * On a server error the view stays empty and the error is logged. The level arguments are
     * not needed for one student's results.
     */
    public void ShowPanel(int iMode, String sLoginID, TQServerConnection server, int iNumberOfLevels,
                          String[] LevelNames, String[][] LevelValues, Object oReserved6, Object oReserved7)
    {
        try
        {
            // fillSummary uses the Summary rows before the same lists are passed to the second
            // query.
            ArrayList alRows = new ArrayList(), alColumns = new ArrayList();
            query(server, "SELECT * FROM " + sTablePrefix + "Summary WHERE LoginID=?", sLoginID, alRows, alColumns);
            fillSummary(alRows, alColumns);
            // Ordering by lesson and then part keeps the table in course order.
            query(server, "SELECT * FROM " + sTablePrefix + "LessonPartSummary WHERE LoginID=? ORDER BY LessonID, PartID",
                  sLoginID, alRows, alColumns);
            fillTable(alRows, alColumns);
        }
        catch (Exception e)
        {
            // The exception is logged, and whatever was already filled stays on screen.
            TQDebug.printStackTrace(e);
        }
    }

    /** Keeps the table's column widths for the next results view of this course. */
    public void SaveTablePreferences()
    {
        // Widths are read in the column model's current order and replace any earlier entry for
        // this course.
        int iCount = jTableParts.getColumnModel().getColumnCount();
        int[] iaWidths = new int[iCount];
        for (int i = 0; i < iCount; i++)
            iaWidths[i] = jTableParts.getColumnModel().getColumn(i).getWidth();
        hmColumnWidths.put(sTablePrefix, iaWidths);
    }

    /** The course name printed as the header. */
    public void setPrintTitle(String sPrintTitle)
    {
        this.sPrintTitle = (sPrintTitle == null) ? "" : sPrintTitle;
    }

    /** Prints the summary and the table, as many pages as the rows need; errors are logged. */
    public void DoPrint(Frame parent, boolean bIsApplet)
    {
        KeyPlot.print(parent, sTitle, new Printable()
        {
            public int print(Graphics g, PageFormat pf, int iPage)
            {
                g.setFont(new Font("Serif", Font.PLAIN, 9));
                g.setColor(Color.black);
                FontMetrics fm = g.getFontMetrics();
                int iLine = fm.getHeight(), iX = (int)pf.getImageableX(), iY = (int)pf.getImageableY();
                int iW = (int)pf.getImageableWidth();
                // Summary pairs print two per line, so the line count is half the pairs rounded
                // up; 5 pairs take 3 lines.
                int iSummaryLines = (alSummary.size() + 1) / 2;
                int iPerPage = Math.max(1, (int)pf.getImageableHeight() / iLine - 6 - iSummaryLines);
                // Page 0 is always printed, even with no rows; a later page exists only while rows
                // remain. With 49 rows per page, 100 rows give pages 0 to 2 and 98 rows give pages
                // 0 and 1.
                if (iPage > 0 && iPage * iPerPage >= dtmParts.getRowCount())
                    return NO_SUCH_PAGE;
                // Every page repeats the header and the summary.
                String[] saHeader = { sPrintTitle, sTitle, DateFormat.getDateInstance(DateFormat.LONG).format(new Date()) };
                for (String s : saHeader)
                    g.drawString(s, iX, iY += iLine);
                for (int i = 0; i < alSummary.size(); i++)
                {
                    String[] sa = alSummary.get(i);
                    // Even-indexed pairs start a new line in the left half of the page; odd ones
                    // share that line in the right half.
                    g.drawString(sa[0] + ": " + sa[1], iX + (i % 2) * iW / 2, (i % 2 == 0) ? (iY += iLine) : iY);
                }
                iY += iLine;
                int iColumns = dtmParts.getColumnCount();
                // With no columns, the page holds only the header and summary.
                if (iColumns == 0)
                    return PAGE_EXISTS;
                // Columns print at equal widths, not the table's on-screen widths.
                int iColumnW = iW / iColumns;
                iY += iLine;
                for (int c = 0; c < iColumns; c++)
                    g.drawString(dtmParts.getColumnName(c), iX + c * iColumnW, iY);
                // Only this page's slice of rows is printed.
                for (int r = iPage * iPerPage; r < Math.min(dtmParts.getRowCount(), (iPage + 1) * iPerPage); r++)
                {
                    iY += iLine;
                    for (int c = 0; c < iColumns; c++)
                        g.drawString(String.valueOf(dtmParts.getValueAt(r, c)), iX + c * iColumnW, iY);
                }
                return PAGE_EXISTS;
            }
        });
    }

    /**
     * Shows the Statement of Proficiency of the student for this product and course, with a
     * print option; an information message when there are no results.
     */
    public void DoCertificate(Frame parent, TQServerConnection server, String sLoginID, ProductUnit p, CourseUnit c,
                              CourseItem ci, boolean bIsSkillEvaluator)
    {
        try
        {
            ArrayList alRows = new ArrayList(), alColumns = new ArrayList();
            String[] saRow = null;
            if (bIsSkillEvaluator)
            {
                // For the Skill Evaluator, all of the student's test rows are read unordered and
                // bestTest picks one.
                query(server, "SELECT * FROM " + sTablePrefix + "LessonPartSummary WHERE LoginID=?", sLoginID, alRows, alColumns);
                saRow = bestTest(alRows, alColumns);
            }
            else
            {
                // For a course, only the first Summary row counts.
                query(server, "SELECT * FROM " + sTablePrefix + "Summary WHERE LoginID=?", sLoginID, alRows, alColumns);
                if (!alRows.isEmpty())
                    saRow = (String[])alRows.get(0);
            }
            // An empty list means no row, a failed query, or no wanted column with a non-blank
            // value.
            ArrayList<String[]> alAchieved = achievements(saRow, alColumns,
                                                          bIsSkillEvaluator ? TEST_ACHIEVEMENTS : COURSE_ACHIEVEMENTS);
            if (alAchieved.isEmpty())
            {
                TQOptionPane.showInformation(RES.s("No results to display"), sTitle);
                return;
            }
            // The login stands in when no full name is found.
            String sFullName = sLoginID;
            // On a failed query, query() empties the lists, so the login stays as the name.
            query(server, "SELECT FullName FROM TQAccounts WHERE LoginID=?", sLoginID, alRows, alColumns);
            if (!alRows.isEmpty() && !((String[])alRows.get(0))[0].isEmpty())
                sFullName = ((String[])alRows.get(0))[0];

            ArrayList<String> alLines = new ArrayList<String>();
            alLines.add(sTitle);
            alLines.add(RES.s("This is to certify that"));
            alLines.add(sFullName);
            alLines.add(RES.s("has achieved the following in"));
            alLines.add(p.sDisplayName + ": " + c.sDisplayName);
            alLines.add("");
            for (String[] sa : alAchieved)
                alLines.add(sa[0] + ": " + sa[1]);
            alLines.add("");
            alLines.add(DateFormat.getDateInstance(DateFormat.LONG).format(new Date()));
            // The dialog is modal, so this call returns only after it closes.
            showCertificate(parent, alLines);
        }
        catch (Exception e)
        {
            TQDebug.printStackTrace(e);
        }
    }

    /** Label/value pairs of the first row, LoginID left out. */
    void fillSummary(ArrayList alRows, ArrayList alColumns)
    {
        // The list is cleared first so that a repeated ShowPanel does not add to old pairs.
        alSummary.clear();
        if (!alRows.isEmpty())
        {
            String[] saRow = (String[])alRows.get(0);
            // The loop stops at the shorter of the column list and the row.
            for (int i = 0; i < alColumns.size() && i < saRow.length; i++)
                if (!isLoginColumn(alColumns.get(i)))
                    alSummary.add(new String[] { columnTitle(alColumns.get(i)), saRow[i] });
        }
        // The grid is rebuilt so that labels land on even indexes and values on odd ones;
        // applyStyle picks fonts by that.
        jPanelSummary.removeAll();
        for (String[] sa : alSummary)
        {
            jPanelSummary.add(new JLabel(sa[0]));
            jPanelSummary.add(new JLabel(sa[1]));
        }
        applyStyle();
    }

    /** The rows as the table, every returned column but LoginID. */
    void fillTable(ArrayList alRows, ArrayList alColumns)
    {
        // alShown maps each model column back to its position in the query row.
        ArrayList<Integer> alShown = new ArrayList<Integer>();
        ArrayList<String> alTitles = new ArrayList<String>();
        for (int i = 0; i < alColumns.size(); i++)
            if (!isLoginColumn(alColumns.get(i)))
            {
                alShown.add(i);
                alTitles.add(columnTitle(alColumns.get(i)));
            }
        Object[][] oaData = new Object[alRows.size()][alShown.size()];
        for (int r = 0; r < alRows.size(); r++)
        {
            String[] saRow = (String[])alRows.get(r);
            for (int c = 0; c < alShown.size(); c++)
                oaData[r][c] = (alShown.get(c) < saRow.length) ? saRow[alShown.get(c)] : "";
        }
        // Replacing the data and columns makes the JTable recreate its columns, so saved widths
        // are set again afterwards.
        dtmParts.setDataVector(oaData, alTitles.toArray());
        int[] iaWidths = hmColumnWidths.get(sTablePrefix);
        // Saved widths are applied by position, and only when the column count still matches.
        if (iaWidths != null && iaWidths.length == alShown.size())
            for (int i = 0; i < iaWidths.length; i++)
                jTableParts.getColumnModel().getColumn(i).setPreferredWidth(iaWidths[i]);
    }

    /** Label/value pairs of the wanted columns that have a value in the row. */
    static ArrayList<String[]> achievements(String[] saRow, ArrayList alColumns, String[] saWanted)
    {
        ArrayList<String[]> alPairs = new ArrayList<String[]>();
        if (saRow == null)
            return alPairs;
        for (String sWanted : saWanted)
        {
            int i = columnIndex(alColumns, sWanted);
            // A wanted column must exist, lie inside the row and have a non-blank value; the value
            // is shown trimmed.
            if (i >= 0 && i < saRow.length && !saRow[i].trim().isEmpty())
                alPairs.add(new String[] { columnTitle(sWanted), saRow[i].trim() });
        }
        return alPairs;
    }

    /** The test row with the highest WPM, then the highest accuracy; null for no rows. */
    static String[] bestTest(ArrayList alRows, ArrayList alColumns)
    {
        // A missing column gives -1, which makes number() return -1 for every row; all rows then
        // tie and the first one stays best.
        int iWPM = columnIndex(alColumns, "WPM"), iAccuracy = columnIndex(alColumns, "ACCURACY");
        String[] saBest = null;
        for (Object o : alRows)
        {
            String[] saRow = (String[])o;
            // The first row is taken unconditionally; strict comparisons keep the earliest row on
            // a full tie.
            if (saBest == null || number(saRow, iWPM) > number(saBest, iWPM)
                || (number(saRow, iWPM) == number(saBest, iWPM) && number(saRow, iAccuracy) > number(saBest, iAccuracy)))
                saBest = saRow;
        }
        return saBest;
    }

    private static double number(String[] saRow, int i)
    {
        try
        {
            // A decimal comma is accepted, so "45,5" reads as 45.5.
            return Double.parseDouble(saRow[i].trim().replace(',', '.'));
        }
        catch (Exception e)
        {
            // A missing, out-of-range or unparsable value gives -1 and ranks below any
            // non-negative number.
            return -1;
        }
    }

    private static int columnIndex(ArrayList alColumns, String sName)
    {
        for (int i = 0; i < alColumns.size(); i++)
            if (String.valueOf(alColumns.get(i)).trim().equalsIgnoreCase(sName))
                return i;
        return -1;
    }

    private static boolean isLoginColumn(Object oColumn)
    {
        return String.valueOf(oColumn).trim().equalsIgnoreCase("LoginID");
    }

    /** Readable title of a result column; unknown columns keep their (trimmed) name. */
    static String columnTitle(Object oColumn)
    {
        String sColumn = String.valueOf(oColumn).trim();
        for (String[] sa : COLUMN_TITLES)
            if (sa[0].equalsIgnoreCase(sColumn))
                return RES.s(sa[1]);
        return sColumn;
    }

    /** Runs a query with the login as its one value; on an error the lists are left empty. */
    private static void query(TQServerConnection server, String sSQL, String sLoginID, ArrayList alRows, ArrayList alColumns)
    {
        StringBuffer sbError = new StringBuffer();
        // The login is the only statement parameter; a missing server counts as a failed query,
        // and a negative result means the server reported an error.
        int iResult = (server == null) ? -1 : server.SQLStatement(sSQL, new String[] { sLoginID }, alRows, alColumns, sbError);
        if (iResult < 0)
        {
            TQDebug.TQLogger.severe("Results query failed: " + sSQL + " SQL Error: " + sbError);
            // The lists are emptied so that callers see no rows rather than partial data.
            alRows.clear();
            alColumns.clear();
        }
    }

    private void applyStyle()
    {
        setBackground(cBackground);
        jPanelSummary.setBackground(cBackground);
        jTableParts.setBackground(cBackground);
        jScrollParts.getViewport().setBackground(cBackground);
        jTableParts.setForeground(cForeground);
        jLabelTitle.setForeground(cForeground);
        if (fOther != null)
        {
            // The title uses the other-text font, bold and 2 points larger.
            jLabelTitle.setFont(fOther.deriveFont(Font.BOLD, fOther.getSize2D() + 2));
            jTableParts.getTableHeader().setFont(fOther);
        }
        if (fScore != null)
        {
            jTableParts.setFont(fScore);
            // Row height follows the score font's height plus 2, so larger figures are not
            // clipped.
            jTableParts.setRowHeight(jTableParts.getFontMetrics(fScore).getHeight() + 2);
        }
        // Every grid component is a JLabel; even indexes are labels and take fOther, odd ones are
        // values and take fScore.
        for (int i = 0; i < jPanelSummary.getComponentCount(); i++)
        {
            JLabel jl = (JLabel)jPanelSummary.getComponent(i);
            jl.setForeground(cForeground);
            Font f = (i % 2 == 0) ? fOther : fScore;
            if (f != null)
                jl.setFont(f);
        }
    }

    /** The certificate in a modal dialog with Print and Close. */
    private void showCertificate(final Frame parent, final ArrayList<String> alLines)
    {
        // The dialog is modal and owned by parent, so setVisible blocks until it is closed.
        final JDialog jDialog = new JDialog(parent, sTitle, true);
        JComponent jcCertificate = new JComponent()
        {
            protected void paintComponent(Graphics g)
            {
                // The certificate always has a white background, whatever colours the panel uses.
                g.setColor(Color.white);
                g.fillRect(0, 0, getWidth(), getHeight());
                drawCertificate(g, 0, 0, getWidth(), alLines);
            }
        };
        jcCertificate.setPreferredSize(new Dimension(520, 420));
        JButton jButtonPrint = new JButton(RES.s("Print"));
        // Print puts the same lines on one page, 40 points below the top of the imageable area.
        jButtonPrint.addActionListener(e -> KeyPlot.print(parent, sTitle, new Printable()
        {
            public int print(Graphics g, PageFormat pf, int iPage)
            {
                if (iPage > 0)
                    return NO_SUCH_PAGE;
                drawCertificate(g, (int)pf.getImageableX(), (int)pf.getImageableY() + 40, (int)pf.getImageableWidth(), alLines);
                return PAGE_EXISTS;
            }
        }));
        JButton jButtonClose = new JButton(RES.s("Close"));
        jButtonClose.addActionListener(e -> jDialog.dispose());
        JPanel jPanelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        jPanelButtons.add(jButtonPrint);
        jPanelButtons.add(jButtonClose);
        jDialog.getContentPane().add(jcCertificate, BorderLayout.CENTER);
        jDialog.getContentPane().add(jPanelButtons, BorderLayout.SOUTH);
        jDialog.pack();
        jDialog.setLocationRelativeTo(parent);
        jDialog.setVisible(true);
    }

    /** Centred lines: the title large, the student's name (line 2) bold. */
    private static void drawCertificate(Graphics g, int iX, int iY, int iW, ArrayList<String> alLines)
    {
        g.setColor(Color.black);
        iY += 30;
        for (int i = 0; i < alLines.size(); i++)
        {
            g.setFont(new Font("Serif", (i == 0 || i == 2) ? Font.BOLD : Font.PLAIN, (i == 0) ? 24 : (i == 2) ? 18 : 13));
            FontMetrics fm = g.getFontMetrics();
            iY += fm.getHeight() + ((i == 1) ? 16 : 4);
            // Each line is centred within the width iW.
            g.drawString(alLines.get(i), iX + (iW - fm.stringWidth(alLines.get(i))) / 2, iY);
        }
    }
}
