package tq.inpdev;

import tq.utils.ConfigFile;

/**
 * One physical key of a layout: its variants and its place in the row.
 */
public class keyItem
{
    /** Logs key misses when set. */
    static boolean bVerbose;

    /** The unmodified variant; never null. */
    public keyInfo kiNormalKey;
    /** The variants with Shift, Ctrl and Alt; null when absent. */
    public keyInfo kiShiftedKey, kiCtrledKey, kiAltedKey;
    /** Marks the space bar. */
    public boolean isSpaceBar;

    /** Width in key units. */
    float fWidth;
    /** Blank width in key units before the key. */
    float fGap;

    keyItem(float fGap, float fWidth, keyInfo kiNormal, keyInfo kiShifted, keyInfo kiCtrled, keyInfo kiAlted)
    {
        this.fGap = fGap;
        this.fWidth = fWidth;
        kiNormalKey = kiNormal;
        kiShiftedKey = kiShifted;
        kiCtrledKey = kiCtrled;
        kiAltedKey = kiAlted;
    }

    /**
     * Reads the keyboard debug flag (property keyboard.verbose) unless everything is logged.
     */
    public static void loadDebugPreferences(ConfigFile cf, boolean bLogAll)
    {
        // "true" in any case turns logging on; an absent or other value leaves it off unless
        // bLogAll is set.
        bVerbose = bLogAll || "true".equalsIgnoreCase(cf.getString("keyboard.verbose"));
    }

    /** The four variants, absent ones as null. */
    keyInfo[] variants()
    {
        return new keyInfo[] { kiNormalKey, kiShiftedKey, kiCtrledKey, kiAltedKey };
    }

    /** The variant named sName, or null. */
    keyInfo findVariant(String sName)
    {
        // Checked in the order normal, shifted, ctrled, alted; the first exact, case-sensitive
        // name match wins, and null variants are passed over.
        for (keyInfo ki : variants())
        {
            if (ki != null && ki.sKeyName.equals(sName))
                return ki;
        }
        return null;
    }
}
