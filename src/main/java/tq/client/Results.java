/*
 * Holds one set of typing test results as public fields: test period, character counts, error
 * totals by kind, kpm, wpm, corrected wpm, accuracy and an analysis text. The constructor sets
 * every number to zero and the analysis to an empty string.
 */
package tq.client;

public class Results
{
    public int TestPeriod;
    public int TotalCharsTyped;
    public String Analysis;

    //-----------------------------------------------------------------------
    // kpm is speed as "Keys Per Minute".
    //-----------------------------------------------------------------------
    public double kpm;
    public double wpm;
    public double corrected_wpm;
    public int NumCharsTyped;
    public long TotalErrors;
    public long TotalLineErrors;
    public long TotalBetweenWordErrors;
    public long TotalInWordErrors;
    public double PercentAccuracy;

    // ctor
    public Results()
    {
        TestPeriod = 0;
        TotalCharsTyped = 0;
        Analysis = "";
        kpm = 0.0;
        wpm = 0.0;
        corrected_wpm = 0.0;
        NumCharsTyped = 0;
        TotalErrors = 0;
        TotalLineErrors = 0;
        TotalBetweenWordErrors = 0;
        TotalInWordErrors = 0;
        PercentAccuracy = 0.0;
    }
};
