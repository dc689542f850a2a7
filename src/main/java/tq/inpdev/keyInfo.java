package tq.inpdev;

/**
 * One variant (normal, shifted, ctrled or alted) of a key, with the student's figures for the
 * current lesson part.
 */
public class keyInfo
{
    /** Name lessons and reports use: the character expected, or a short name of up to 3 characters. */
    public String sKeyName;
    /** Character the student's keyboard produces for this variant. */
    public String sTypeName;
    /** The variant took part in this lesson part (a press or a miss). */
    public boolean bWasPressed;
    /** Presses of this variant in this lesson part. */
    public int iPressCount;
    /** Errors charged to this variant as the expected key. */
    public int iMissCount;
    /** Total milliseconds spent on the presses. */
    public long lPressTime;

    /**
     * @param sKeyName the lesson's name of the variant
     * @param sTypeName the character typed, or null for the same as the name
     */
    public keyInfo(String sKeyName, String sTypeName)
    {
        this.sKeyName = sKeyName;
        // A null type name means the keyboard produces the lesson character itself, so sTypeName
        // is never null after construction.
        this.sTypeName = (sTypeName == null) ? sKeyName : sTypeName;
    }

    /** Sets the figures back to zero. */
    void reset()
    {
        // Only the figures are cleared; both names stay, so the same object serves every lesson
        // part.
        bWasPressed = false;
        iPressCount = 0;
        iMissCount = 0;
        lPressTime = 0;
    }
}
