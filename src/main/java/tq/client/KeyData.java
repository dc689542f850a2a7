/*
 * Merges per-key typing statistics from a finished lesson into the stored key summary, derives
 * overall accuracy, keys-per-minute and words-per-minute figures, and queues the SQL that records
 * them. computeResults creates a fresh alDataList, fills it from the login's KeySummary rows via
 * loadData, then walks the keyboard matrix and feeds each key variant to processKey, which updates
 * or creates the matching row and adds to the running totals. computeMappedResults instead derives
 * the figures from lesson-wide counters. writeKeyData, writeLessonPartSummary and writeSummary run
 * their SELECTs at once but only append DELETE, INSERT and UPDATE commands to a caller-supplied
 * list. The result buffers and the last computed figures are shared fields, so a compute call has
 * to come before the write calls.
 */
package tq.client;

import java.awt.Frame;
import java.util.ArrayList;

import tq.TQServerConnection.TQServerConnection;
import tq.inpdev.keyInfo;
import tq.inpdev.keyItem;
import tq.objects.lessonList;
import tq.objects.lessonScore;
import tq.utils.ConfigFile;
import tq.utils.DateUtility;
import tq.utils.LessonItem;
import tq.utils.LessonPartItem;
import tq.utils.PrintfFormat;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;

/**
 * Holds one login's key statistics and the figures of the latest lesson; every database read goes
 * through TQServer into the shared result buffers below.
 */
public class KeyData
{
    /**
     * Panel passed to the most recent computeResults call.
     */
    private ClientPanel Parent;

    /**
     * Used only for SELECTs; every write is appended as a command to the list the write methods
     * receive.
     */
    private TQServerConnection TQServer;
    /**
     * Frame passed to KeyDataItem.validateRowList when the first loaded row is checked.
     */
    private Frame              ParentForUI;

    /**
     * Rows and column names filled by each SQLStatement call; every query method reads from these
     * same fields, and writeSummary replaces them with new lists before its second query.
     */
    private ArrayList          ColumnResults = new ArrayList();
    private ArrayList          ReturnedColumnNames = new ArrayList();
    private StringBuffer       sbSQLError   = new StringBuffer(500);

    private String             sLoginName;
    /**
     * Table prefix; the three table names below are built from it once, in the constructor.
     */
    private String             sTablePrefix;
    private String             sKeySummaryTableName;
    private String             sLessonPartTableName;
    private String             sSummaryTableName;
    /**
     * Keyboard matrix: a list of rows, each row a list of keyItem objects, walked row by row in
     * computeResults.
     */
    private ArrayList          alKeyboard;
    /**
     * KeyDataItem rows for this login; null until computeResults or computeReportResults creates
     * it, and writeKeyData reads whatever the last of those left here.
     */
    private ArrayList          alDataList;

    /**
     * Lesson totals summed by processKey over every key variant it sees; computeResults zeroes
     * them before each traversal.
     */
    protected int              iTotalPress, iTotalMiss;
    protected long             lTotalTime;

    /**
     * Chart data: charNames[i] labels daWPM[0][i] and daErrorRate[0][i]; each 2D array has a
     * single row.
     */
    protected String[]         charNames;
    protected double[][]       daWPM, daErrorRate;

    /**
     * processKey overwrites these three with each key's own figures, so they only hold lesson-wide
     * values once computeResults or computeMappedResults has finished.
     */
    protected float 		   fAccuracy;
    protected float 		   fKPM;
    protected float 		   fWPM;
    /**
     * Text forms of the last figures, one decimal place, with commas turned into dots where they
     * go into SQL.
     */
    protected String           sLastAccuracy;
    protected int              iLastKPM;
    protected String           sLastKPM;
    protected int              iLastWPM;
    protected String           sLastWPM;
    protected int              iLastScore;
    protected String           sLastScore;
    /**
     * Public score fields; writeLessonPartSummary copies them into the last-score fields for HTML
     * courses.
     */
    public float               fHTMLScore;
    public String              sHTMLScore;
    protected float            fLastHTMLScore;
    protected String           sLastHTMLScore;
    protected float            fBestHTMLScore;
    protected String           sBestHTMLScore;
    /**
     * Set from the stored LastAccuracy while writeSummary runs, before the new value is written.
     */
    protected float            fPreviousAccuracy;
    /**
     * Static, so the setting applies to every instance at once.
     */
    private static boolean     bVerboseLogging            = false;


    // Constructor
    //
    public KeyData(Frame ParentForUI, TQServerConnection TQServer, String sLoginName, String sTablePrefix, ArrayList alKeyboard)
    {
        // Example: prefix "abc_" gives the tables abc_KeySummary, abc_LessonPartSummary and
        // abc_Summary.
        this.ParentForUI = ParentForUI;
        this.TQServer = TQServer;
        this.sLoginName = sLoginName;
        this.sTablePrefix = sTablePrefix;
        this.alKeyboard = alKeyboard;
        this.sKeySummaryTableName = sTablePrefix + "KeySummary";
        this.sLessonPartTableName = sTablePrefix + "LessonPartSummary";
        this.sSummaryTableName = sTablePrefix + "Summary";
    }

    /**
     * With bLogAll set, verbose logging is forced on; otherwise the keyresults.verbose entry
     * decides it, a missing entry leaves the current setting unchanged, and any value other than
     * "true" in any letter case turns it off.
     */
    static public void loadDebugPreferences(ConfigFile cfFile, boolean bLogAll)
    {
        if (bLogAll)
            bVerboseLogging = true;
        else
        {
            // Should we log more info about keyboard results?
            String sTemp = cfFile.getString("keyresults.verbose");
            if (sTemp != null)
                bVerboseLogging = (sTemp.equalsIgnoreCase("true"));
        }
    }

    // formatSQLName - Replace instances of ' with ''''
    //
    private String formatSQLName(String sName)
    {
        // Builds a new string one character at a time, so each single quote in the name becomes
        // four; for example O'Neil becomes O''''Neil.
        String sTemp = new String("");
        char chTemp;

        for (int iIndex = 0; iIndex < sName.length(); iIndex++)
        {
            chTemp = sName.charAt(iIndex);

            if ('\'' == chTemp)
                sTemp += "''''";
            else
                sTemp += chTemp;
        }

        return sTemp;
    }

    // loadData - Load KeySummary data for the login from database.
    //
    private boolean loadData()
    {
        // Appends rows to alDataList, which the caller must have created first; returns false only
        // when the query throws or too few columns come back, and true for an empty result.
        String sQuery;
        int iRowCount = 0;

        try
        {
            sQuery = new String("SELECT * FROM " + sKeySummaryTableName +
                                " WHERE LoginID=?");

            TQDebug.TQLogger.info("DBQuery: " + sQuery);
            // The login name is sent as the bound value for the ? placeholder, not concatenated
            // into the query text.
            iRowCount = TQServer.SQLStatement(sQuery, new String[] {sLoginName},
                ColumnResults, ReturnedColumnNames, sbSQLError);
        }
        catch (Exception e)
        {
            TQDebug.printStackTrace(e);
            return false;
        }

		// Eleven columns is the same count as the eleven values processKey builds for a new row;
		// fewer means the table layout does not match and an error dialog is shown.
		if ( (11 > ReturnedColumnNames.size()) ||
	         (ColumnResults.size() < 0) )
	    {
		    TQOptionPane.showError(RES.s("KeySummary for") +
		        " " + sLoginName + " " + RES.s("was not found") +
		        ".\nSQL Error: " + sbSQLError.toString(), RES.s("TQClient"));
			return false;
	    }

		// No stored rows is a valid state for a login that has not typed before; the list stays
		// empty.
		if (ColumnResults.size() == 0)
			return true;

        // Simple consistency check - get first result to make sure that all
        //                            expected column names exist
        //
        KeyDataItem kdiTest = new KeyDataItem((String[]) ColumnResults.get(0));

        // Only the first row is checked; if its columns do not validate, true is returned with
        // nothing loaded, so the caller carries on as if no summary existed.
        if (kdiTest.validateRowList(ParentForUI, ReturnedColumnNames) == false)
            return true;

        // Read data back from database
        //
        for (int iIndex = 0; iIndex < ColumnResults.size(); iIndex++)
        {
            // Each returned String[] is turned into one KeyDataItem in the order the rows came
            // back.
            String[] sValues = (String[])ColumnResults.get(iIndex);
            KeyDataItem kdItem = new KeyDataItem(sValues);
            this.alDataList.add(kdItem);
        }

        return true;
    }

    /**
     * Handles one variant of a key: updates kdItem (or creates one when it is null and the variant
     * was pressed) and returns it, or returns null when the keyboard has no such variant.
     */
    private KeyDataItem processKey(keyItem aKey, KeyDataItem kdItem,
                                   boolean bShifted, boolean bCtrled, boolean bAlted)
    {
        keyInfo kiWorkItem = null;

        // Only one flag is expected per call; if several are set, shift wins over ctrl, which wins
        // over alt.
        if (bShifted)
            kiWorkItem = aKey.kiShiftedKey;
        else if (bCtrled)
            kiWorkItem = aKey.kiCtrledKey;
        else if (bAlted)
            kiWorkItem = aKey.kiAltedKey;
        else
            kiWorkItem = aKey.kiNormalKey;

        if (kiWorkItem != null)
        {
            if (kiWorkItem.bWasPressed)
            {

                // Accuracy is (presses - misses) * 100 / presses; for example 20 presses with 2
                // misses gives 1800 / 20 = 90.0, and zero presses counts as 100.
                fAccuracy = ((kiWorkItem.iPressCount - kiWorkItem.iMissCount) * 100);
                if (kiWorkItem.iPressCount == 0)
                    fAccuracy = 100;
                else
                    fAccuracy /= kiWorkItem.iPressCount;

                // The 60000 factor turns a press time in milliseconds into a per-minute rate; for
                // example 20 presses in 10000 ms gives 120 KPM and 24 WPM, with five keys per
                // word.
                if (3 > kiWorkItem.iPressCount)
                {
                    fKPM = 60000 * kiWorkItem.iPressCount;
                    if (kiWorkItem.lPressTime == 0)
                        fKPM = 0;
                    else
                        fKPM /= (kiWorkItem.lPressTime);
                    // With fewer than three presses a very short time gives huge rates: 1 press in
                    // 50 ms is 1200 KPM or 240 WPM, which the cap below brings to 150 WPM and 750
                    // KPM.
                    fWPM = (fKPM / 5);

                    // Cap speed at 150 WPM, accuracy is left unchanged
                    if (150.0 < fWPM)
                    {
                        fWPM = 150;
                        fKPM = (fWPM * 5);
                    }
                }
                else // 3 or more key presses in record
                {
                    // Three or more presses use the same formula without the cap, and a zero press
                    // time yields 0 instead of a division by zero.
                    fKPM = (60000 * kiWorkItem.iPressCount);
                    if (kiWorkItem.lPressTime == 0)
                        fKPM = 0;
                    else
                        fKPM /= kiWorkItem.lPressTime;
                    fWPM = (fKPM / 5);
                }

                if (bVerboseLogging)
                    TQDebug.TQLogger.info("Key: " + kiWorkItem.sKeyName +
										" Press: " + kiWorkItem.iPressCount +
								        " Time: " + kiWorkItem.lPressTime +
								        " Miss: " + kiWorkItem.iMissCount +
								        " Accuracy: " + fAccuracy +
								        " KPM: " + fKPM +
								        " WPM: " + fWPM);

                // A pressed key with no stored row gets a new one; lesson and total counts both
                // start at this lesson's values, and the averages start at this lesson's speeds.
                if (kdItem == null)
                {
                    // Key presence detected in record, but not found in database summary yet
                    //
                    String[] sValues = { sLoginName,
                                         aKey.isSpaceBar ? " " : kiWorkItem.sKeyName,
                                         "0", "0", "0", "0", "0", "0", "0", "0", "0" };

                    kdItem = new KeyDataItem(sValues);
                    kdItem.sUsedInLastLesson.setValue("1");
                    kdItem.sUsageCount.setInt(kiWorkItem.iPressCount);
                    kdItem.sErrorCount.setInt(kiWorkItem.iMissCount);
                    kdItem.sWPM.setFloat(fWPM);
                    kdItem.sKPM.setFloat(fKPM);
                    kdItem.sAverageWPM.setFloat(fWPM);
                    kdItem.sAverageKPM.setFloat(fKPM);
                    kdItem.sTotalUsageCount.setInt(kiWorkItem.iPressCount);
                    kdItem.sTotalErrorCount.setInt(kiWorkItem.iMissCount);
                    // The new row is added to alDataList so writeKeyData will insert it.
                    this.alDataList.add(kdItem);

                    if (bVerboseLogging)
                        TQDebug.TQLogger.info(" TotalPress: " + kiWorkItem.iPressCount +
								              " TotalMiss: " + kiWorkItem.iMissCount);
                }
                else
                {
                    // Key presence detected in record, found in database summary.
                    //
                    kdItem.sUsedInLastLesson.setValue("1");
                    // The per-lesson columns are overwritten with this lesson's values, while the
                    // averages and totals below are accumulated.
                    kdItem.sUsageCount.setInt(kiWorkItem.iPressCount);
                    kdItem.sErrorCount.setInt(kiWorkItem.iMissCount);
                    kdItem.sWPM.setFloat(fWPM);
                    kdItem.sKPM.setFloat(fKPM);

                    // Compute Average WPM and Average KPM
                    //
                    float fAverageWPM = kdItem.sAverageWPM.getFloat();
                    fAverageWPM *= kdItem.sTotalUsageCount.getInt(); // previously extant total
                    float fTime = fWPM * kiWorkItem.iPressCount;     // new values
                    fAverageWPM += fTime;

                    if (kdItem.sTotalUsageCount.getInt() + kiWorkItem.iPressCount == 0)
                        fAverageWPM = 0;
                    else
                        fAverageWPM /= kdItem.sTotalUsageCount.getInt() + kiWorkItem.iPressCount;
                    kdItem.sAverageWPM.setFloat(fAverageWPM);

                    // The average KPM is weighted the same way, still using the old total count.
                    float fAverageKPM = kdItem.sAverageKPM.getFloat();
                    fAverageKPM *= kdItem.sTotalUsageCount.getInt(); // previously extant total
                    fTime = fKPM * kiWorkItem.iPressCount;     // new values
                    fAverageKPM += fTime;

                    if (kdItem.sTotalUsageCount.getInt() + kiWorkItem.iPressCount == 0)
                        fAverageWPM = 0;
                    else
                        fAverageKPM /= kdItem.sTotalUsageCount.getInt() + kiWorkItem.iPressCount;
                    kdItem.sAverageKPM.setFloat(fAverageKPM);

                    // Update Total Usage Count
                    int iTotalUsed = kdItem.sTotalUsageCount.getInt();
                    iTotalUsed += kiWorkItem.iPressCount;
                    kdItem.sTotalUsageCount.setInt(iTotalUsed);

                    // Update Total Error Count
                    int iTotalErrors = kdItem.sTotalErrorCount.getInt();
                    iTotalErrors += kiWorkItem.iMissCount;
                    kdItem.sTotalErrorCount.setInt(iTotalErrors);

                    if (bVerboseLogging)
		                TQDebug.TQLogger.info(" TotalPress: " + iTotalUsed +
								              " TotalMiss: " + iTotalErrors);
                }
            }
            else // Key presence not detected in record
            {
                // An unpressed key that has a stored row is marked as unused in the last lesson;
                // no row is created for it.
                if (kdItem != null)
                {
                    kdItem.sUsedInLastLesson.setValue("0");
                    if (bVerboseLogging)
                        TQDebug.TQLogger.severe("Unused key:" + kiWorkItem.sKeyName + "," +
						                       kiWorkItem.sTypeName + ".");
                }
            }

            // The totals take every variant's counts whether or not it was pressed, and the
            // lesson-wide figures in computeResults are built from them.
            iTotalPress += kiWorkItem.iPressCount;
            iTotalMiss += kiWorkItem.iMissCount;
            lTotalTime += kiWorkItem.lPressTime;

            return kdItem;
        }
        else
        {
            return null;
        }
    }

    // Compute report data from the stored key summary
    //
    public boolean computeReportResults(boolean bWordPerMinute)
    {
        // Builds chart data from stored summary rows alone, without a new lesson; a fresh list
        // keeps rows from an earlier call from being counted twice.
        this.alDataList = new ArrayList();

        if (loadData() == false)
            return false;

        // With no stored rows there is nothing to chart, so false is returned and the arrays keep
        // their previous contents.
        if (this.alDataList.size() == 0)
            return false;

        ArrayList alCharNames = new ArrayList();
        ArrayList alWPM = new ArrayList();
        ArrayList alErrorRate = new ArrayList();
        for (int iIndex = 0; iIndex < this.alDataList.size(); iIndex++)
        {
            KeyDataItem kdItem = (KeyDataItem)this.alDataList.get(iIndex);

            alCharNames.add(kdItem.sKeyValue.getValue());
            // The stored number text may use a comma as the decimal mark, so "12,5" is turned into
            // 12.5 before parsing; bWordPerMinute picks the WPM or the KPM column.
            if (bWordPerMinute)
                alWPM.add(new Double(kdItem.sWPM.getValue().replace(',','.')));
            else
                alWPM.add(new Double(kdItem.sKPM.getValue().replace(',','.')));
            alErrorRate.add(kdItem.getErrorRate());
        }

        // Move data from ArrayList to 2-dimensional array of double [][] values
        charNames = null;
        // The lists are copied into arrays in the same order, so index i refers to the same key in
        // all three.
        charNames = new String[alCharNames.size()];
        for (int iIndex = 0; iIndex < alCharNames.size(); iIndex++)
            charNames[iIndex] = (String)alCharNames.get(iIndex);

        daWPM = null;
        daWPM = new double[1][alWPM.size()];
        for (int iIndex = 0; iIndex < alWPM.size(); iIndex++)
            daWPM[0][iIndex] = ((Double)alWPM.get(iIndex)).doubleValue();

        daErrorRate = null;
        daErrorRate = new double[1][alErrorRate.size()];
        for (int iIndex = 0; iIndex < alErrorRate.size(); iIndex++)
            daErrorRate[0][iIndex] = ((Double)alErrorRate.get(iIndex)).doubleValue();

        return true;
    }

    // Compute the results of the last lesson from the keyboard matrix
    //
    public boolean computeResults(ClientPanel fp_Parent)
    {
        // computeResults needs the panel only for the skill-evaluator figures below.
        Parent = fp_Parent;

        // A new list each call, so rows loaded by an earlier call are not merged again.
        this.alDataList = new ArrayList();

        if (loadData() == false)
            return false;

        // Zeroed before the traversal, since processKey only ever adds to these totals.
        this.iTotalPress = 0;
        this.iTotalMiss = 0;
        this.lTotalTime = 0;

        // Traverse keyboard matrix
        //
        for (int rowIndex = 0; rowIndex < alKeyboard.size(); rowIndex++)
        {
            // Every key position, in every row of the matrix, is processed.
            ArrayList alRow = (ArrayList)alKeyboard.get(rowIndex);

		    for (int colIndex = 0; colIndex < alRow.size(); colIndex++)
		    {
		        keyItem aKey = (keyItem)alRow.get(colIndex);

                // Look for normal keys on the keyboard and in the data
                //
                KeyDataItem kdItem = KeyDataItem.findKeyData(this.alDataList, aKey.isSpaceBar ? " " : aKey.kiNormalKey.sKeyName);

		        kdItem = processKey(aKey, kdItem, false, false, false);

                // Look for shifted keys on the keyboard and in the data
                //
                if (aKey.kiShiftedKey != null)
                {
                    KeyDataItem kdShiftItem = null;

                    // A shifted variant that has the same name as the normal one is skipped,
                    // because findKeyData would return the same row and its counts would be merged
                    // twice.
                    if (!aKey.kiShiftedKey.sKeyName.equals(aKey.kiNormalKey.sKeyName))
                    {
                        kdShiftItem = KeyDataItem.findKeyData(this.alDataList, aKey.kiShiftedKey.sKeyName);
                        kdShiftItem = processKey(aKey, kdShiftItem, true, false, false);
                    }
                }

                // Look for ctrled keys on the keyboard and in the data
                //
                if (aKey.kiCtrledKey != null)
                {
                    KeyDataItem kdCtrlItem = null;

                    // The ctrl variant follows the same same-name rule as the shifted one.
                    if (!aKey.kiCtrledKey.sKeyName.equals(aKey.kiNormalKey.sKeyName))
                    {
                        kdCtrlItem = KeyDataItem.findKeyData(this.alDataList, aKey.kiCtrledKey.sKeyName);
                        kdCtrlItem = processKey(aKey, kdCtrlItem, false, true, false);
                    }
                }

                // Look for alted keys on the keyboard and in the data
                //
                if (aKey.kiAltedKey != null)
                {
                    KeyDataItem kdAltItem = null;

                    // The alt variant follows the same same-name rule as well.
                    if (!aKey.kiAltedKey.sKeyName.equals(aKey.kiNormalKey.sKeyName))
                    {
                        kdAltItem = KeyDataItem.findKeyData(this.alDataList, aKey.kiAltedKey.sKeyName);
                        kdAltItem = processKey(aKey, kdAltItem, false, false, true);
                    }
                }

            }
        }

        // In skill-evaluator mode the marked result supplies accuracy and KPM; the key totals
        // gathered above are only logged.
        if(ClientPanel.IsSkillEvaluator)
        {
          fAccuracy = (float)fp_Parent.skillevaluatorPanel.MarkedResult.PercentAccuracy;
          fKPM = (float) fp_Parent.skillevaluatorPanel.MarkedResult.kpm;
          fWPM = fKPM / 5;
        }
        else
        {
          // Lesson accuracy: for example 200 presses with 10 misses gives 95.0; unlike the per-key
          // rule, zero presses gives 0, and a negative result when misses exceed presses is raised
          // to 0.
          fAccuracy = ((iTotalPress - iTotalMiss) * 100);
          if (iTotalPress == 0)
              fAccuracy = 0;
          else
              fAccuracy /= iTotalPress;
          if(fAccuracy < 0)
            fAccuracy = 0;

          // For example 200 presses over 100000 ms gives 120 KPM and 24 WPM; a zero total time
          // gives 0.
          fKPM = 60000 * iTotalPress;
          if (lTotalTime == 0)
              fKPM = 0;
          else
              fKPM /= lTotalTime;
          fWPM = (fKPM / 5);
        }

        // Text forms keep one decimal place, while the int forms cut off the fraction, so 24.9 WPM
        // is stored as 24.
        sLastAccuracy = new PrintfFormat("%10.1f").sprintf(fAccuracy).trim();
        iLastWPM    = (int)fWPM;
        iLastKPM    = (int)fKPM;
        sLastWPM    = new PrintfFormat("%10.1f").sprintf(fWPM).trim();
        sLastKPM    = new PrintfFormat("%10.1f").sprintf(fKPM).trim();

        // Shared through a static field on lessonScore, so other code can read the latest KPM.
        lessonScore.iLastKPM = iLastKPM;
        TQDebug.TQLogger.info("Keypresses: " + this.iTotalPress + " Time: " +this.lTotalTime + " Miss: "+
    		                  this.iTotalMiss + " Accuracy: "+ sLastAccuracy + " KPM: "+ sLastKPM + " WPM: "+ sLastWPM);
        return true;
    }

    /**
     * Derives the lesson figures from the static key and error counters on lessonList rather than
     * from the keyboard matrix; lMinutes is only logged.
     */
    public void computeMappedResults(long lLessonDuration, long lMinutes, lessonList pLesson,
    	                 LessonItem liCurrentLesson, LessonPartItem lpiCurrentPart)
    {
    	// 1 totalErrors = iKeyErrors
    	int totalErrors = lessonList.iKeyErrors;
    	// 2 totalKeys = iKeysEntered
    	int totalKeys = lessonList.iKeysEntered;
    	//works with total keys KPM
    	fKPM   = 60000 * totalKeys;
    	// The division is done in float, so a zero lLessonDuration gives infinity (or NaN with no
    	// keys) rather than an exception.
    	fKPM /= lLessonDuration;

    	// The lesson short name must be numeric, or a NumberFormatException escapes; lessons
    	// numbered below 4 get WPM as KPM / 5, while later lessons get the KPM value itself as
    	// WPM.
    	if (Integer.parseInt(liCurrentLesson.sShortName) < 4)
    	{
    	    fWPM = (fKPM / 5);
    	}
    	else
    	    fWPM = fKPM;

        // Accuracy here is keys / (keys + errors); for example 95 keys and 5 errors gives 9500 /
        // 100 = 95.0.
        fAccuracy = (totalKeys * 100);
        fAccuracy /= (totalKeys + totalErrors);

    	// Formatted the same way as in computeResults, so the write methods can use either source.
    	sLastAccuracy = new PrintfFormat("%10.1f").sprintf(fAccuracy).trim();
        iLastWPM    = (int)fWPM;
        iLastKPM    = (int)fKPM;
        sLastWPM    = new PrintfFormat("%10.1f").sprintf(fWPM).trim();
        sLastKPM    = new PrintfFormat("%10.1f").sprintf(fKPM).trim();

        lessonScore.iLastKPM = iLastKPM;
        TQDebug.TQLogger.info("Keypresses: " + totalKeys + " Time: " +lMinutes + " Miss: "+
		                  totalErrors + " Accuracy: "+ sLastAccuracy + " KPM: "+ sLastKPM + " WPM: "+ sLastWPM);
    }

    // writeKeyData - Create KeySummary rows
    //

    public void writeKeyData(boolean bWordPerMinute, ArrayList alDeferredCommands)
    {
        // Queues a full replacement of this login's KeySummary rows from alDataList, which a
        // compute call must have set; it also rebuilds the chart arrays from the merged rows.
        String sQuery;
        int iRowCount = 0;

        try
        {
            sQuery = new String("DELETE FROM " + sKeySummaryTableName +
                                " WHERE LoginID=?");

            TQDebug.TQLogger.info("DBQuery: " + sQuery);
            // The DELETE goes in as a String[] of query and bound value, and comes before the
            // inserts, so the rows added after it replace the old ones.
            alDeferredCommands.add(new String[] {sQuery, sLoginName});

            ArrayList alCharNames = new ArrayList();
            ArrayList alWPM = new ArrayList();
            ArrayList alErrorRate = new ArrayList();
            ArrayList alResultsList = new ArrayList();
            for (int iIndex = 0; iIndex < this.alDataList.size(); iIndex++)
            {
                KeyDataItem kdItem = (KeyDataItem)this.alDataList.get(iIndex);

                // Each insert is queued as a plain String built by KeyDataItem, so the caller's
                // list holds both forms.
                sQuery = kdItem.insertString(sKeySummaryTableName, sLoginName);

                TQDebug.TQLogger.info("DBQuery: " + sQuery);
                alDeferredCommands.add(sQuery);

                alCharNames.add(kdItem.sKeyValue.getValue());
                if (bWordPerMinute)
                    alWPM.add(new Double(kdItem.sWPM.getValue().replace(',','.')));
                else
                    alWPM.add(new Double(kdItem.sKPM.getValue().replace(',','.')));
                // Uses the item's dErrorRate field, whereas computeReportResults calls
                // getErrorRate().
                alErrorRate.add(kdItem.dErrorRate);
            }

            // Move data from ArrayList to 2-dimensional array of double [][] values
            charNames = null;
            charNames = new String[alCharNames.size()];
            for (int iIndex = 0; iIndex < alCharNames.size(); iIndex++)
                charNames[iIndex] = (String)alCharNames.get(iIndex);

            daWPM = null;
            daWPM = new double[1][alWPM.size()];
            for (int iIndex = 0; iIndex < alWPM.size(); iIndex++)
                daWPM[0][iIndex] = ((Double)alWPM.get(iIndex)).doubleValue();

            daErrorRate = null;
            daErrorRate = new double[1][alErrorRate.size()];
            for (int iIndex = 0; iIndex < alErrorRate.size(); iIndex++)
                daErrorRate[0][iIndex] = ((Double)alErrorRate.get(iIndex)).doubleValue();
        }
        catch (Exception e)
        {
            // Any failure is only logged, so the list may be left holding the DELETE and only some
            // of the inserts.
            TQDebug.printStackTrace(e);
        }
    }

    // writeLessonPartSummary - Create LessonPartSummary row or
    //                          Update LessonPartSummary row
    //
    public void writeLessonPartSummary(ClientPanel fp_Parent, LessonItem liLesson, LessonPartItem lpiPart,
                                       long lLessonTime, ArrayList alDeferredCommands)
    {
        // Reads the stored elapsed time and revision count for this lesson part, then queues a
        // delete of the old row and an insert that carries the added time and the revision count
        // plus one.
        String sQuery;
        String sElapsedTime = null;
        String sNewElapsedTime = null;
        long lElapsedTime = 0;

        String sRevisionCount = null;
        // Starts at -1, so a part with no previous row, or with an empty revision value, is
        // written with revision 0.
        int iRevisionCount = -1;

        int iRowCount = 0;
        boolean bFoundPreviousRow = false;

        // Go out and get the previous ElapsedTime and RevisionCount
        try
        {
            sQuery = new String("SELECT ElapsedTime, Revisions FROM " + sLessonPartTableName +
                                " WHERE LoginID=? AND LessonID=? AND PartID=?");

            TQDebug.TQLogger.info("DBQuery: " + sQuery);
            iRowCount = TQServer.SQLStatement(sQuery, new String[] {sLoginName, liLesson.sShortName, lpiPart.sShortName},
                                              ColumnResults, ReturnedColumnNames, sbSQLError);

            // getResult reads only the first returned row.
            if (iRowCount > 0)
            {
                bFoundPreviousRow = true;

                sElapsedTime = getResult(ReturnedColumnNames, ColumnResults,
                                         "ElapsedTime");
                // Elapsed time is stored as hours:minutes and converted to minutes; for example
                // "002:15" gives 2 * 60 + 15 = 135.
                if ((sElapsedTime != null) && (!sElapsedTime.equals("0")))
                {
                    // Crack string into hours:minutes
                    int iColonPos = sElapsedTime.lastIndexOf(":");

                    long lElapsedHours = 0;
                    long lElapsedMinutes = 0;

                    // A value without a colon counts as zero minutes.
                    if (-1 == iColonPos)
                    {
                        lElapsedHours = 0;
                        lElapsedMinutes = 0;
                    }
                    else
                    {
                        String sHours = sElapsedTime.substring(0, iColonPos);
                        String sMinutes = sElapsedTime.substring(iColonPos + 1);

                        lElapsedHours = Long.parseLong(sHours);
                        lElapsedMinutes = Long.parseLong(sMinutes);
                    }

                    lElapsedTime = (lElapsedHours * 60) + lElapsedMinutes;
                }

                sRevisionCount = getResult(ReturnedColumnNames, ColumnResults,
                                           "Revisions");
                // Empty or "null" text leaves the count at -1.
                if ((sRevisionCount == null) ||
                    (sRevisionCount.length() == 0) ||
                    (sRevisionCount.equalsIgnoreCase("null")))
                    ;
                else
                    iRevisionCount = Integer.parseInt(sRevisionCount);
            }
        }
        catch (Exception e)
        {
            // A parse failure is only logged; the delete and insert still follow, using whatever
            // was read before the failure.
            TQDebug.printStackTrace(e);
        }

        // Now delete the previous row, and update the summary
        try
        {
            // The old row is deleted only when the SELECT found one, and the delete is queued
            // before the insert.
            if (bFoundPreviousRow)
            {
                sQuery = new String("DELETE FROM " + sLessonPartTableName +
                                    " WHERE LoginID=? AND LessonID=? AND PartID=?");

                TQDebug.TQLogger.info("DBQuery: " + sQuery);
                alDeferredCommands.add(new String[] {sQuery, sLoginName, liLesson.sShortName, lpiPart.sShortName});
            }

            // lLessonTime is added as minutes; for example 135 + 10 = 145 is written as "002:25".
            lElapsedTime += lLessonTime;
            sNewElapsedTime = new PrintfFormat("%03i").sprintf(lElapsedTime / 60).trim() +
                              ":" +
                              new PrintfFormat("%02i").sprintf(lElapsedTime % 60).trim();

            // One more than the stored count, for example 3 becomes 4.
            iRevisionCount++;
            sRevisionCount = Integer.toString(iRevisionCount);

            DateUtility duCurrentDate = new DateUtility();
            String sCurrentDate = DateUtility.Format(duCurrentDate.Today());

            // Course type is compared in lower case, so "HTML" and "html" both take the score-only
            // insert.
            if(fp_Parent.ciCourse.sCourseType.toLowerCase().compareTo("html")==0)
            {
              // These copies are what writeSummary later writes as the last score, so for HTML
              // courses this method runs before it.
              fLastHTMLScore = fHTMLScore;
              sLastHTMLScore = sHTMLScore;
              sQuery = new String("INSERT INTO " + sLessonPartTableName +
                                " (LoginID, Lesson, Part, Score," +
                                  " ElapsedTime, LastCompletionTimeStamp," +
                                  " LessonID, PartID, Revisions)" +
                                " VALUES (?, ?, ?, '" +
                                             sLastHTMLScore.replace(',','.') + "', '" +
                                             sNewElapsedTime + "', '" +
                                             sCurrentDate + "', ?, ?, '" +
                                             sRevisionCount + "')");
            }

            else if (sLessonPartTableName.toLowerCase().indexOf("ske")>=0)
            {
              // A table name that contains "ske" in any letter case gets the skill-evaluator
              // insert, which adds the test duration, characters typed and error counts from the
              // panel's marked result.
              sQuery = new String("INSERT INTO " + sLessonPartTableName +
                                " (LoginID, Lesson, Part, WPM, KPM, Accuracy," +
                                  " ElapsedTime, LastCompletionTimeStamp," +
                                  " LessonID, PartID, Revisions, TestDuration, CharactersTyped," +
                                  " LineErrors, BetweenWordErrors, InWordErrors)" +
                                " VALUES (?, ?, ?, '" +
                                             sLastWPM.replace(',','.') + "', '" +
                                             sLastKPM.replace(',','.') + "', '" +
                                             sLastAccuracy.replace(',','.') + "', '" +
                                             sNewElapsedTime + "', '" +
                                             sCurrentDate + "', ?, ?, '" +
                                             sRevisionCount + "', '" +
                                             Integer.toString(fp_Parent.skillevaluatorPanel.MarkedResult.TestPeriod) + "', '" +
                                             Integer.toString(fp_Parent.skillevaluatorPanel.MarkedResult.TotalCharsTyped) + "', '" +
                                             Long.toString(fp_Parent.skillevaluatorPanel.MarkedResult.TotalLineErrors) + "', '" +
                                             Long.toString(fp_Parent.skillevaluatorPanel.MarkedResult.TotalBetweenWordErrors) + "', '" +
                                             Long.toString(fp_Parent.skillevaluatorPanel.MarkedResult.TotalInWordErrors) + "')");

            }
            else
            {
              // Every other table stores the WPM, KPM and accuracy strings from the last compute
              // call.
              sQuery = new String("INSERT INTO " + sLessonPartTableName +
                                " (LoginID, Lesson, Part, WPM, KPM, Accuracy," +
                                  " ElapsedTime, LastCompletionTimeStamp," +
                                  " LessonID, PartID, Revisions)" +
                                " VALUES (?, ?, ?, '" +
                                             sLastWPM.replace(',','.') + "', '" +
                                             sLastKPM.replace(',','.') + "', '" +
                                             sLastAccuracy.replace(',','.') + "', '" +
                                             sNewElapsedTime + "', '" +
                                             sCurrentDate + "', ?, ?, '" +
                                             sRevisionCount + "')");

            }

            TQDebug.TQLogger.info("DBQuery: " + sQuery);
            // The five bound values fill the ? placeholders in order: login, lesson name, part
            // display name, lesson short name and part short name.
            alDeferredCommands.add(new String[] {sQuery, sLoginName, liLesson.sLessonName, lpiPart.sDisplayName,
                                                 liLesson.sShortName, lpiPart.sShortName});
        }
        catch (Exception e)
        {
            TQDebug.printStackTrace(e);
        }
    }

    // getResult - Extract a specific piece of data from the results of
    //             a SELECT query.
    //
    // Parameters: ArrayList of column names on SELECT satement
    //             ArrayList of column values returned
    //             Column name of data item
    //
    // Returns: Value of requested data item
    //
    public static String getResult(ArrayList ReturnedColumnNames,
                                   ArrayList ColumnResults,
                                   String sResultName)
    {
        // Returns a column's value from the first result row, or null when there are no rows or
        // names, no name is asked for, the column is not found, or its text is blank or "null".
        String sResults[];

        // Parameter check
        //
        if (1 > ColumnResults.size())
            return null;
        if (1 > ReturnedColumnNames.size())
            return null;
        if ((null == sResultName) || (0 == sResultName.length()))
            return null;

        // Find position of column in list of returned column names
        //
        sResults = (String[])ColumnResults.get(0);

        // Column names are trimmed and matched without regard to case; for example names [LoginID,
        // ElapsedTime] with first row [u1, 001:30] give "001:30" for "elapsedtime".
        for (int iIndex = 0; iIndex < ReturnedColumnNames.size(); iIndex++)
        {
            String sColumnName = (String)ReturnedColumnNames.get(iIndex);
            if ((null != sColumnName) &&
                (sColumnName.trim().equalsIgnoreCase(sResultName)))
            {
               String sResult = sResults[iIndex];
               if ((null != sResult) &&
                   ((sResult.trim().length() == 0) ||
                    (sResult.equalsIgnoreCase("null"))))
                    return null;

               return sResult;
            }
        }

        return null;
    }

    // writeSummary - Create Summary row or
    //                Update Summary row
    //
    public void writeSummary(ClientPanel clPanel, String sLessonPartName,
                             int iLessonPartID, String sLessonID,
                             long lLessonTime,
                             boolean bUsesScore, int iScore,
                             ArrayList alDeferredCommands)
    {
        // Reads the login's Summary row and the best lesson-part figures, merges them with the
        // current lesson, and queues a single UPDATE; when the Summary read fails nothing is
        // queued.
        String sQuery;
        String sHBestScore, sBestWPM, sBestKPM, sBestAccuracy,
               sPartsCompleted, sLessonsCompleted, sLastCompletionTimeStamp, sElapsedTime, sNewElapsedTime;
        String sHLastScore = sLastHTMLScore;
        int iLessonsCompleted = 0, iPartsCompleted = 0;
        long lElapsedTime = 0;
        int iRowCount = 0;
        boolean bBadRead = false;

        // Read data back from database
        //
        try
        {
            sQuery = new String("SELECT * FROM " + sSummaryTableName +
                                " WHERE (LoginID=?)");

            TQDebug.TQLogger.info("DBQuery: " + sQuery);
            iRowCount = TQServer.SQLStatement(sQuery, new String[] {sLoginName},
                                              ColumnResults, ReturnedColumnNames, sbSQLError);
            // A negative row count is the failure signal from SQLStatement.
            if (iRowCount < 0)
            {
                TQDebug.TQLogger.warning("Unable to read Summary for student " + sLoginName +
                                       ".\nSQL Error: " + sbSQLError.toString());
                bBadRead = true;
            }
        }
        catch (Exception e)
        {
            TQDebug.printStackTrace(e);
            bBadRead = true;
        }

        // After a failed read an error dialog is shown and the method returns before any command
        // is queued.
        if ( bBadRead || (ColumnResults.size() < 0) )
        {
            TQOptionPane.showError(RES.s("Student Summary for") +
                            " " + sLoginName + " " + RES.s("was not available") +
                            ".\nSQL Error: " + sbSQLError.toString(), RES.s("TQClient"));
            return;
        }

        // Read the previous summary values
        //
        sHBestScore       = getResult(ReturnedColumnNames, ColumnResults, "BestScore");
        // The last HTML score comes from the field that writeLessonPartSummary set, not from the
        // database row.
        sHLastScore       = sLastHTMLScore;
        sBestWPM          = getResult(ReturnedColumnNames, ColumnResults, "BestWPM");
        sBestKPM          = getResult(ReturnedColumnNames, ColumnResults, "BestKPM");
        sBestAccuracy     = getResult(ReturnedColumnNames, ColumnResults, "BestAccuracy");
        String sPreviousAccuracy 	  = getResult(ReturnedColumnNames, ColumnResults, "LastAccuracy");
        sPartsCompleted   = getResult(ReturnedColumnNames, ColumnResults, "PartsCompleted");
        sLessonsCompleted = getResult(ReturnedColumnNames, ColumnResults, "LessonsCompleted");
        sLastCompletionTimeStamp     = getResult(ReturnedColumnNames, ColumnResults, "LastCompletionTimeStamp");
        sElapsedTime      = getResult(ReturnedColumnNames, ColumnResults, "ElapsedTime");
        sNewElapsedTime   = sElapsedTime;

    // Compute the updated summary values
    try
    {
        int iSelectCount = 0;
        int iRowIndex = 0;

        // Select the best WPM, KPM and accuracy recorded in the lesson part summary
        ColumnResults = new ArrayList();
        ReturnedColumnNames = new ArrayList();
        sbSQLError  = new StringBuffer(500);
        try
        {
            sQuery = new String("Select WPM, KPM, Accuracy from " + sLessonPartTableName +
                                " where LoginID=? order by WPM DESC");

            TQDebug.TQLogger.info("DBQuery: " + sQuery);
            iSelectCount = TQServer.SQLStatement(sQuery, new String[] {sLoginName},
                                                 ColumnResults, ReturnedColumnNames, sbSQLError);
        }
        catch (Exception ex)
        {
            TQDebug.printStackTrace(ex);
        }

        // When this query gives no rows or fails, the best values read from the Summary row are
        // kept.
        if (iSelectCount <= 0)
            TQDebug.TQLogger.info("Unable to update product/course selection for student " + sLoginName + ".\n" +
                   "(" + sbSQLError.toString() + ")");
        else if (iSelectCount > 0)
        {
            // Rows are sorted by WPM descending, so the first row gives the best WPM and that
            // row's KPM; for example rows (40, 200, 90) and (35, 175, 97) give WPM 40, KPM 200 and
            // accuracy 97.
            String[] sRes = (String[])ColumnResults.get(0);
            sBestWPM = sRes[0];
            sBestKPM = sRes[1];
            sBestAccuracy = sRes[2];
            for (iRowIndex = 1; iRowIndex < iSelectCount; iRowIndex++)
            {
                String[] sRes2 = (String[])ColumnResults.get(iRowIndex);
                // Accuracy is the highest over all rows, and rows with a null accuracy are
                // skipped.
                if (sRes2[2] != null && (sBestAccuracy == null || Float.parseFloat(sBestAccuracy) < Float.parseFloat(sRes2[2])))
                    sBestAccuracy = sRes2[2];
            }
        }

        float  fHBestScore      = (float)0.0;
        float  fHLastScore      = (float)0.0;
        float  fBestWPM         = (float)0.0;
        float  fBestKPM         = (float)0.0;
        float  fBestAccuracy    = (float)0.0;
        int iLessonID = 0;

        if (null != sHBestScore)
            fHBestScore = Float.parseFloat(sHBestScore);

        // The current HTML score replaces the best only when it is strictly higher.
        if(fLastHTMLScore > fHBestScore)
        {
            fHBestScore = fLastHTMLScore;
            sHBestScore = sLastHTMLScore;
        }

        if (null != sHLastScore)
            fHLastScore = Float.parseFloat(sHLastScore);

        if (null != sBestWPM)
            fBestWPM = Float.parseFloat(sBestWPM);

        if (null != sBestKPM)
            fBestKPM = Float.parseFloat(sBestKPM);

        if (null != sBestAccuracy)
            fBestAccuracy = Float.parseFloat(sBestAccuracy);

        // The current lesson is compared directly with the stored bests, so its figures count even
        // if its lesson-part row is not yet in the table; a tie rewrites the value with the
        // current formatting.
        if (fBestWPM <= fWPM)
            sBestWPM = new PrintfFormat("%10.1f").sprintf(fWPM).trim();

        if (fBestKPM <= fKPM)
            sBestKPM = new PrintfFormat("%10.1f").sprintf(fKPM).trim();

        if (fBestAccuracy <= fAccuracy)
           sBestAccuracy = new PrintfFormat("%10.1f").sprintf(fAccuracy).trim();

        if (null != sPreviousAccuracy)
            fPreviousAccuracy = Float.parseFloat(sPreviousAccuracy);

        if (null != sPartsCompleted)
            iPartsCompleted = Integer.parseInt(sPartsCompleted);

        if (null != sLessonsCompleted)
            iLessonsCompleted = Integer.parseInt(sLessonsCompleted);

        // sLessonID must be numeric; a failure here is caught below.
        if (null != sLessonID)
            iLessonID = Integer.parseInt(sLessonID);

        // Same hours:minutes to minutes conversion as in writeLessonPartSummary.
        if ((sElapsedTime != null) && (!sElapsedTime.equalsIgnoreCase("0")))
        {
            // Crack string into hours:minutes
            int iColonPos = sElapsedTime.lastIndexOf(":");

            long lElapsedHours = 0;
            long lElapsedMinutes = 0;

            if (-1 == iColonPos)
            {
                lElapsedHours = 0;
                lElapsedMinutes = 0;
            }
            else
            {
                String sHours = sElapsedTime.substring(0, iColonPos);
                String sMinutes = sElapsedTime.substring(iColonPos + 1);

                lElapsedHours = Long.parseLong(sHours);
                lElapsedMinutes = Long.parseLong(sMinutes);
            }

            lElapsedTime = (lElapsedHours * 60) + lElapsedMinutes;
        }

            // If current part is later than previously seen, update summary
            if (iPartsCompleted < iLessonPartID)
                iPartsCompleted = iLessonPartID;

            if (iLessonsCompleted < iLessonID)
                iLessonsCompleted = iLessonID;
            // When scoring is on and the previous completion was today, 2000 bonus points are
            // added and the panel is flagged.
            if(bUsesScore && sLastCompletionTimeStamp != null)
            {
                DateUtility duCurrentDate = new DateUtility();

                // Bonus points when the last completion was today
                if (duCurrentDate.isToday(sLastCompletionTimeStamp))
                {
                    iScore += 2000;
                    clPanel.bBonusAvailable = true;
                }
            }

        // Write new data with updated summary info
        lElapsedTime += lLessonTime;
        // The stored minutes plus this lesson's minutes, written back as hours:minutes.
        sNewElapsedTime = new PrintfFormat("%03i").sprintf(lElapsedTime / 60).trim() +
                              ":" +
                              new PrintfFormat("%02i").sprintf(lElapsedTime % 60).trim();

    }
    catch (NumberFormatException e)
    {
        // A parse error skips the rest of the update steps, but the UPDATE is still queued, using
        // the old elapsed time and the counts reached so far.
        TQDebug.printStackTrace(e);
    }

    try
    {
        DateUtility duCurrentDate = new DateUtility();
        String sCurrentDate = DateUtility.Format(duCurrentDate.Today());

        // HTML courses update the score columns only; WPM, KPM, accuracy and Score are left
        // unchanged.
        if(clPanel.ciCourse.sCourseType.toLowerCase().compareTo("html")==0)
        {
          sQuery = new String("UPDATE " + sSummaryTableName + " SET" +
                                " BestScore='" + sHBestScore.replace(',','.') + "'," +
                                " LastScore='" + sHLastScore.replace(',','.') + "'," +
                                " ElapsedTime='" + sNewElapsedTime + "'," +
                                " LastLessonPart=?," +
                                " PartsCompleted='" + iPartsCompleted + "'," +
                                " LessonsCompleted='" + iLessonsCompleted + "'," +
                                " LastCompletionTimeStamp='" + sCurrentDate + "'");
        }
        else
        {
          // Other courses write the best and last WPM, KPM and accuracy.
          sQuery = new String("UPDATE " + sSummaryTableName + " SET" +
                                " BestWPM='" + sBestWPM.replace(',','.') + "'," +
                                " LastWPM='" + sLastWPM.replace(',','.') + "'," +
                                " BestKPM='" + sBestKPM.replace(',','.') + "'," +
                                " LastKPM='" + sLastKPM.replace(',','.') + "'," +
                                " BestAccuracy='" + sBestAccuracy.replace(',','.') + "'," +
                                " LastAccuracy='" + sLastAccuracy.replace(',','.') + "'," +
                                " ElapsedTime='" + sNewElapsedTime + "'," +
                                " LastLessonPart=?," +
                                " PartsCompleted='" + iPartsCompleted + "'," +
                                " LessonsCompleted='" + iLessonsCompleted + "'," +
                                " LastCompletionTimeStamp='" + sCurrentDate + "'");

          // The Score column is set only when scoring is on, and the value includes any bonus
          // added above.
          if (bUsesScore)
              {
              iLastScore = iScore;
              sLastScore = Integer.toString(iLastScore);
              sQuery += ", Score='" + iScore + "'";
              }
          else
              sLastScore = "";
        }

        // All of this login's Summary rows get the update.
        sQuery += " WHERE LoginID=?";

        TQDebug.TQLogger.info("DBQuery: " + sQuery);
        // Bound values in placeholder order: the lesson part name for LastLessonPart, then the
        // login for WHERE.
        alDeferredCommands.add(new String[] {sQuery, sLessonPartName, sLoginName});
    }
    catch (Exception e)
    {
        TQDebug.printStackTrace(e);
    }
}

}
