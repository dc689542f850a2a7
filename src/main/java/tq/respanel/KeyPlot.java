/*
 * Draws a per-key bar chart in two stacked plots: speed bars grow up above a strip of key labels,
 * and error-rate bars hang down below it. Each plot is scaled to an axis top rounded up to a
 * multiple of ten, and the goal and marked speeds are drawn as horizontal lines in the speed plot.
 * paintComponent draws the chart at the panel's size, and DoPrint draws it on one page under a
 * three-line header through the static print helper, which TQResultPanel also uses. All values
 * come from row 0 of the two arrays through value(), so missing or unusable entries count as zero.
 */
package tq.respanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.text.DateFormat;
import java.util.Date;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.DialogOwner;
import javax.swing.JPanel;

import tq.utils.RES;
import tq.utils.TQDebug;

/**
 * The per-key chart: a speed bar and an error-rate bar for each key, with the goal and marked
 * speeds as lines. It paints from its current size, and prints with a header.
 */
public class KeyPlot extends JPanel
{
    /**
     * Colours of the speed bars, error bars, goal line and marked-speed line, in that order.
     */
    private static final Color COLOUR_SPEED = new Color(40, 90, 200);
    private static final Color COLOUR_ERROR = new Color(200, 40, 40);
    private static final Color COLOUR_GOAL = new Color(0, 150, 0);
    private static final Color COLOUR_MARKED = new Color(230, 130, 0);

    private String sTitle;
    private boolean bWPM;
    private int iGoalSpeed;
    private String[] charNames;
    private double[][] daSpeed, daErrorRate;
    private double dMarkedSpeed;
    private String sCourseName = "", sLessonPart = "", sUserName = "";

    /**
     * @param charNames key names, one per bar
     * @param daSpeed speeds as [1][keys], in WPM when bWPM and KPM otherwise
     * @param daErrorRate error rates in percent, [1][keys]
     * @param dMarkedSpeed a marked result speed to show as a line, 0 for none
     */
    public KeyPlot(String sTitle, boolean bWPM, int iGoalSpeed, String[] charNames, double[][] daSpeed,
                   double[][] daErrorRate, Color cBackground, double dMarkedSpeed)
    {
        // A null title becomes empty so that drawChart can measure it and draw it.
        this.sTitle = (sTitle == null) ? "" : sTitle;
        this.bWPM = bWPM;
        this.iGoalSpeed = iGoalSpeed;
        // With no names there are no bars, so drawChart draws only the title, axes and lines.
        this.charNames = (charNames == null) ? new String[0] : charNames;
        // The arrays are kept by reference, so the caller's later changes show at the next paint.
        this.daSpeed = daSpeed;
        this.daErrorRate = daErrorRate;
        this.dMarkedSpeed = dMarkedSpeed;
        setBackground(cBackground);
    }

    /** Header data for printing. */
    public void setup(String sCourseName, String sLessonPart, String sUserName, String sCodeBase)
    {
        this.sCourseName = (sCourseName == null) ? "" : sCourseName;
        this.sLessonPart = (sLessonPart == null) ? "" : sLessonPart;
        this.sUserName = (sUserName == null) ? "" : sUserName;
    }

    /** Prints the chart on one page under the setup header; errors are logged. */
    public void DoPrint(Frame parent, boolean bIsApplet)
    {
        print(parent, sTitle, new Printable()
        {
            public int print(Graphics g, PageFormat pf, int iPage)
            {
                // Only page 0 exists; the printer job stops asking once NO_SUCH_PAGE is returned.
                if (iPage > 0)
                    return NO_SUCH_PAGE;
                int iX = (int)pf.getImageableX(), iY = (int)pf.getImageableY();
                int iW = (int)pf.getImageableWidth(), iH = (int)pf.getImageableHeight();
                g.setColor(Color.black);
                g.setFont(new Font("Serif", Font.PLAIN, 10));
                int iLine = g.getFontMetrics().getHeight();
                // The header has three lines: course and lesson part, user, and today's date in
                // the locale's long format.
                String[] saHeader = { sCourseName + "  " + sLessonPart, sUserName,
                                      DateFormat.getDateInstance(DateFormat.LONG).format(new Date()) };
                for (String s : saHeader)
                {
                    // y is advanced before each line because drawString places text on its
                    // baseline.
                    iY += iLine;
                    g.drawString(s, iX, iY);
                }
                iY += iLine;
                // The chart gets the height left after the three header lines and one gap. For
                // example, iLine 12 and iH 648 leave 600.
                drawChart(g, iX, iY, iW, iH - 4 * iLine);
                return PAGE_EXISTS;
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // The chart is drawn in component coordinates at the current size, so a resize rescales
        // everything.
        drawChart(g, 0, 0, getWidth(), getHeight());
    }

    /** Draws the title, the speed bars above the key labels and the error bars below them. */
    void drawChart(Graphics g, int iX, int iY, int iW, int iH)
    {
        Font fTitle = new Font("SansSerif", Font.BOLD, 14);
        g.setFont(fTitle);
        g.setColor(Color.black);
        FontMetrics fm = g.getFontMetrics();
        g.drawString(sTitle, iX + (iW - fm.stringWidth(sTitle)) / 2, iY + fm.getAscent() + 4);
        // The plots start 12 pixels below the title; 70 pixels on the left are kept for scale
        // numbers and the unit, and 20 on the right as a margin.
        int iTop = iY + fm.getHeight() + 12;
        int iLeft = iX + 70, iPlotW = iW - 90;
        // The height left after the label strip and a 10-pixel bottom margin is split evenly
        // between the two plots. For example, iY 0, iH 400 and a 17-pixel title give iTop 29 and
        // iPlotH (400-29-20-10)/2 = 170.
        int iLabelH = 20, iPlotH = (iY + iH - iTop - iLabelH - 10) / 2;
        // When the area is this small, only the title is drawn.
        if (iPlotW < 10 || iPlotH < 10)
            return;
        int iCount = charNames.length;

        // The speed axis also covers the goal and marked speed so that their lines stay inside the
        // frame.
        double dSpeedMax = Math.max(Math.max(iGoalSpeed, dMarkedSpeed), maxValue(daSpeed, iCount));
        double dErrorMax = maxValue(daErrorRate, iCount);
        String sUnit = bWPM ? RES.s("WPM") : RES.s("KPM");
        drawAxis(g, iLeft, iTop, iPlotW, iPlotH, axisMax(dSpeedMax), sUnit, false);
        int iErrorTop = iTop + iPlotH + iLabelH;
        drawAxis(g, iLeft, iErrorTop, iPlotW, iPlotH, axisMax(dErrorMax), RES.s("Error %"), true);

        if (iCount > 0)
        {
            // Each key gets an equal slot; the bar is 60% of it and the label font 70%, clamped to
            // 6..12. For example, a 600-pixel plot with 30 keys gives a 20-pixel slot, a 12-pixel
            // bar and a 12-point font.
            float fSlot = (float)iPlotW / iCount;
            int iBar = Math.max(1, Math.round(fSlot * 0.6f));
            g.setFont(new Font("SansSerif", Font.PLAIN, Math.max(6, Math.min(12, Math.round(fSlot * 0.7f)))));
            fm = g.getFontMetrics();
            for (int i = 0; i < iCount; i++)
            {
                int iCentre = iLeft + Math.round(fSlot * i + fSlot / 2);
                // Bar height is value divided by axis top times plot height; axisMax is at least
                // 10, so the division is never by zero.
                int iSpeed = (int)Math.round(value(daSpeed, i) / axisMax(dSpeedMax) * iPlotH);
                g.setColor(COLOUR_SPEED);
                g.fillRect(iCentre - iBar / 2, iTop + iPlotH - iSpeed, iBar, iSpeed);
                int iError = (int)Math.round(value(daErrorRate, i) / axisMax(dErrorMax) * iPlotH);
                g.setColor(COLOUR_ERROR);
                // Error bars start at the top of the lower frame and grow downwards.
                g.fillRect(iCentre - iBar / 2, iErrorTop, iBar, iError);
                String sLabel = label(charNames[i]);
                g.setColor(Color.black);
                // Each label is centred in its slot and vertically in the strip between the two
                // plots.
                g.drawString(sLabel, iCentre - fm.stringWidth(sLabel) / 2, iTop + iPlotH + (iLabelH + fm.getAscent()) / 2);
            }
        }
        // drawLine skips values that are not positive and finite, so a marked speed of 0 draws no
        // line.
        drawLine(g, iLeft, iTop, iPlotW, iPlotH, iGoalSpeed, axisMax(dSpeedMax), COLOUR_GOAL, RES.s("Goal"));
        drawLine(g, iLeft, iTop, iPlotW, iPlotH, dMarkedSpeed, axisMax(dSpeedMax), COLOUR_MARKED, RES.s("Result"));
    }

    /** Frame, scale numbers and unit of one plot; bDown draws values growing downwards. */
    private static void drawAxis(Graphics g, int iLeft, int iTop, int iW, int iH, double dMax, String sUnit, boolean bDown)
    {
        g.setFont(new Font("SansSerif", Font.PLAIN, 10));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Color.gray);
        g.drawRect(iLeft, iTop, iW, iH);
        g.setColor(Color.black);
        // Three ticks are drawn: 0, half and the axis top. For example, dMax 50 gives 0, 25 and
        // 50. With bDown, 0 sits at the top.
        for (int i = 0; i <= 2; i++)
        {
            String sValue = String.valueOf(Math.round(dMax * i / 2));
            int iPos = bDown ? iTop + iH * i / 2 : iTop + iH - iH * i / 2;
            g.drawLine(iLeft - 3, iPos, iLeft, iPos);
            g.drawString(sValue, iLeft - 5 - fm.stringWidth(sValue), iPos + fm.getAscent() / 2);
        }
        // The unit is drawn left of the scale numbers, a quarter of the way down the frame.
        g.drawString(sUnit, iLeft - 65, iTop + iH / 4 + fm.getAscent() / 2);
    }

    private static void drawLine(Graphics g, int iLeft, int iTop, int iW, int iH, double dValue, double dMax, Color c, String sName)
    {
        // Zero, negative, NaN (which fails > 0) and infinite values draw nothing.
        if (!(dValue > 0) || Double.isInfinite(dValue))
            return;
        // y is measured up from the frame bottom against the axis top; the name is drawn
        // right-aligned just above the line in whatever font is current.
        int iPos = iTop + iH - (int)Math.round(dValue / dMax * iH);
        g.setColor(c);
        g.drawLine(iLeft, iPos, iLeft + iW, iPos);
        g.drawString(sName, iLeft + iW - g.getFontMetrics().stringWidth(sName) - 2, iPos - 2);
    }

    /** The i-th value of the single series, 0 when absent, negative, NaN or infinite. */
    static double value(double[][] da, int i)
    {
        // Only row 0 is read; an index past its end reads as 0.
        if (da == null || da.length == 0 || da[0] == null || i >= da[0].length)
            return 0;
        double d = da[0][i];
        // NaN fails d > 0 and so also becomes 0.
        return (d > 0 && !Double.isInfinite(d)) ? d : 0;
    }

    private static double maxValue(double[][] da, int iCount)
    {
        // The maximum starts at 0, so empty or all-zero data gives 0, which axisMax raises to 10.
        double dMax = 0;
        for (int i = 0; i < iCount; i++)
            dMax = Math.max(dMax, value(da, i));
        return dMax;
    }

    /** Top of an axis: the maximum rounded up to a multiple of 10, at least 10. */
    static double axisMax(double dMax)
    {
        // For example: 47 gives 50, 50 stays 50, and 0 or 3 give 10.
        return Math.max(10, Math.ceil(dMax / 10) * 10);
    }

    /** Readable text for key names that draw as nothing. */
    static String label(String sName)
    {
        if (sName == null)
            return "";
        if (sName.equals(" "))
            return RES.s("Space");
        if (sName.equals("\n"))
            return RES.s("Enter");
        if (sName.equals("\t"))
            return RES.s("Tab");
        return sName;
    }

    /** Prints through a print dialog owned by parent; a cancelled dialog prints nothing. */
    static void print(Frame parent, String sJobName, Printable pPages)
    {
        try
        {
            // A DialogOwner is added only when a parent frame is given, so that the print dialog
            // belongs to that frame.
            PrinterJob pjJob = PrinterJob.getPrinterJob();
            PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
            if (parent != null)
                pras.add(new DialogOwner(parent));
            pjJob.setJobName(sJobName);
            pjJob.setPrintable(pPages);
            // printDialog returns false when the user cancels, and then nothing is printed.
            if (pjJob.printDialog(pras))
                pjJob.print(pras);
        }
        catch (Exception e)
        {
            // Any failure of the dialog or the job is logged here, not thrown to the caller.
            TQDebug.TQLogger.severe("Printing failed: " + e);
        }
    }
}
