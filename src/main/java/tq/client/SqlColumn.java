package tq.client;

import tq.utils.PrintfFormat;

/**
 * Holds one column's name and its value as a string. The dirty flag is set only by setInt and
 * setFloat, never by setValue, and nothing reads or clears it.
 */
public class SqlColumn {
    private String sName;
    private String sValue;

    // Set when the value has changed.
    private boolean bDirty;

    /**
     * Constructor for SqlColumn object
     *
     * @param sName the column name
     */
    public SqlColumn(String sName) {
        this.sName = sName;
    } // ctor

    /**
     * Gets the name of the item
     */
    public String getName() {
        return (sName);
    } // getName

    /**
     * Get the String form of the value reflected in the item
     */
    public String getValue() {
        return (sValue);
    } // getValue

    /**
     * Sets the value of the item.
     */
    public void setValue(String sValue) {
        this.sValue = sValue;
    } // setValue

    /**
     * Gets the integer form of the value associated with the item
     */
    public int getInt() {
        // Throws NumberFormatException when the value is null or not an integer.
        return (Integer.parseInt(sValue));
    } // getInt

    /**
     * Sets the value of the item.  If it has changed, {bDirty} will
     * be set.
     */
    public void setInt(int iNewValue) {
        String sTemp = Integer.toString(iNewValue);
        // Compares text, not numbers, so "07" versus 7 counts as a change. A column with no value
        // yet always takes the new one.
        if (!sTemp.equals(sValue)) {
            sValue = sTemp;
            bDirty = true;
        }
    } // setInt

    /**
     * Gets the float form of the value associated with the item
     */
    public float getFloat() {
        return (Float.parseFloat(sValue));
    } // getFloat

    /**
     * Sets the value of the item.  If it has changed, {bDirty} will
     * be set.
     */
    public void setFloat(float fNewValue) {
        // Formats to two decimals and trims the padding, so 3.14159 is stored as "3.14". Any
        // change at or below the third decimal is therefore not seen as a change.
        String sTemp = new PrintfFormat("%10.2f").sprintf(fNewValue).trim();
        if (!sTemp.equals(sValue)) {
            sValue = sTemp;
            bDirty = true;
        }
    } // setFloat

} // SqlColumn
