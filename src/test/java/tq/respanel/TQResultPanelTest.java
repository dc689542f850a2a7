/*
 * Checks the results panel's data shaping without showing it. This covers summary rows and a parts
 * table built from result rows and their column names, choosing the best test for a certificate,
 * and which figures the certificate lists. It also covers KeyPlot's value guards, axis rounding
 * and key labels.
 */
package tq.respanel;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class TQResultPanelTest
{
    /**
     * Returns a mutable list of the arguments, so String arrays and column names can share one
     * helper.
     */
    static ArrayList<Object> list(Object... ao)
    {
        return new ArrayList<Object>(Arrays.asList(ao));
    }

    @Test
    public void summaryAndTableLeaveOutTheLogin()
    {
        // Only the login, product codes and paths are given, with nulls elsewhere; the fill
        // methods tested below work with them.
        TQResultPanel rp = new TQResultPanel(0, null, null, "T", "TTUT", "BAS", null, 3, "STUDENT1", "file:./",
                                             "file:./", false, null, null, null, null);
        ArrayList alColumns = list("LOGINID", "BESTWPM", "NEWCOLUMN ");
        // LOGINID is left out and BESTWPM gets the label 'Best WPM'. An unknown column keeps its
        // trimmed name even with an empty value, giving 2 rows.
        rp.fillSummary(list((Object)new String[] { "STUDENT1", "31.5", "" }), alColumns);
        assertEquals(2, rp.alSummary.size());
        assertArrayEquals(new String[] { "Best WPM", "31.5" }, rp.alSummary.get(0));
        assertEquals("NEWCOLUMN", rp.alSummary.get(1)[0]);

        // The table also drops LOGINID, leaving Lesson and WPM, so cell (1, 1) is the second row's
        // WPM, 25.
        rp.fillTable(list(new String[] { "STUDENT1", "Lesson 1", "20" }, new String[] { "STUDENT1", "Lesson 2", "25" }),
                     list("LOGINID", "LESSON", "WPM"));
        assertEquals(2, rp.dtmParts.getColumnCount());
        assertEquals("Lesson", rp.dtmParts.getColumnName(0));
        assertEquals("25", rp.dtmParts.getValueAt(1, 1));

        // Empty rows and columns clear the earlier summary.
        rp.fillSummary(new ArrayList(), new ArrayList());
        assertTrue(rp.alSummary.isEmpty());
    }

    @Test
    public void certificateUsesTheBestTestAndOnlyFilledFigures()
    {
        ArrayList alColumns = list("LOGINID", "WPM", "ACCURACY", "TESTDURATION");
        ArrayList alRows = list(new String[] { "S", "40.5", "90", "5" }, new String[] { "S", "", "100", "5" },
                                new String[] { "S", "40,5", "95", "3" }, new String[] { "S", "12", "99", "5" });
        // Of the four rows, the one with WPM '40,5' and accuracy 95 is chosen. No rows gives null.
        String[] saBest = TQResultPanel.bestTest(alRows, alColumns);
        assertEquals("95", saBest[2]);
        assertNull(TQResultPanel.bestTest(new ArrayList(), alColumns));

        // Only filled figures are listed. The empty ACCURACY is skipped and LINEERRORS, which is
        // not among the columns, gives nothing, leaving WPM and 'Test duration'.
        ArrayList<String[]> alPairs = TQResultPanel.achievements(new String[] { "S", "33", "", "2" }, alColumns,
                                                                 new String[] { "WPM", "ACCURACY", "TESTDURATION", "LINEERRORS" });
        assertEquals(2, alPairs.size());
        assertArrayEquals(new String[] { "Test duration", "2" }, alPairs.get(1));
        // A null best row gives an empty list, not null.
        assertTrue(TQResultPanel.achievements(null, alColumns, new String[] { "WPM" }).isEmpty());
    }

    @Test
    public void keyPlotSkipsValuesThatCannotBeDrawn()
    {
        double[][] da = { { 12.5, Double.NaN, Double.POSITIVE_INFINITY, -3 } };
        // Index 0 gives 12.5. NaN, infinity, -3 and the out-of-range index 4 all give 0, as do a
        // null or empty array.
        assertEquals(12.5, KeyPlot.value(da, 0), 0);
        for (int i = 1; i < 5; i++)
            assertEquals(0, KeyPlot.value(da, i), 0);
        assertEquals(0, KeyPlot.value(null, 0), 0);
        assertEquals(0, KeyPlot.value(new double[0][0], 0), 0);
        // axisMax gives 10 for 0 and rounds 121.2 up to 130.
        assertEquals(10, KeyPlot.axisMax(0), 0);
        assertEquals(130, KeyPlot.axisMax(121.2), 0);
        assertEquals("Space", KeyPlot.label(" "));
    }
}
