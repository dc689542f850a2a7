package tq.utils;

import java.util.ArrayList;

/**
 * One course preference (a name/value row of TQClientPreferences): the course default, the
 * current value and whether the student has a row of their own. The item is dirty while its
 * value differs from the value last loaded or written ({@link #clearDirty()}); it is default
 * while its value equals the course default.
 */
public class PreferenceItem
{
  private String sName;
  private String sValue;
  private String sDefaultValue;
  private String sSavedValue;
  private boolean bUserValue;
  private String sFontStored;
  private String sFontLocal;

  /** An item holding the course default sValue. */
  public PreferenceItem(String sName, String sValue)
  {
    this.sName = sName;
    this.sValue = sValue;
    // Value, default and saved value start equal, so a new item is neither dirty nor the student's
    // own.
    this.sDefaultValue = sValue;
    this.sSavedValue = sValue;
  }

  /** The first item of list named sName (ignoring case); null when none or list is null. */
  public static PreferenceItem find(ArrayList list, String sName)
  {
    for (int i = 0; list != null && i < list.size(); i++)
    {
      PreferenceItem piItem = (PreferenceItem) list.get(i);
      if (piItem.sName.equalsIgnoreCase(sName))
      {
        return piItem;
      }
    }
    return null;
  }

  public String getName()
  {
    return sName;
  }

  public String getString()
  {
    return sValue;
  }

  /** True when the value is "true", ignoring case. */
  public boolean getBoolean()
  {
    // A null value becomes "null" here, so it reads as false.
    return "true".equalsIgnoreCase(String.valueOf(sValue).trim());
  }

  /** The value as an integer (decimal, 0x or #); 0 when it is not one. */
  public int getInt()
  {
    try
    {
      // Integer.decode reads "0x1F" as 31 and "#FF" as 255, and a leading 0 means octal, so "010"
      // is 8.
      return Integer.decode(String.valueOf(sValue).trim());
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  /** Sets the value as the student's own; the caller writes the student's row itself. */
  public void setBoolean(boolean bValue)
  {
    setValue(String.valueOf(bValue));
  }

  /** Sets the value as edited in the settings dialog; dirty until it is written. */
  public void setString(String sValue)
  {
    // sSavedValue is left unchanged, so the item stays dirty until clearDirty.
    this.sValue = sValue;
  }

  /** Sets the value stored in the student's own row. */
  public void setValue(String sValue)
  {
    this.sValue = sValue;
    this.sSavedValue = sValue;
    // Any shown local font is dropped; the value given is now the stored value.
    this.sFontStored = null;
    this.bUserValue = true;
  }

  /** True while the value equals the course default. */
  public boolean isDefault()
  {
    return storedForm().equals(sDefaultValue);
  }

  /** True while the value differs from the value last loaded or written. */
  public boolean isDirty()
  {
    return !storedForm().equals(sSavedValue);
  }

  /**
   * Marks the changes as written: a default value means the student's row was deleted,
   * another value means it now exists.
   */
  public void clearDirty()
  {
    if (isDirty())
    {
      // A changed value that now equals the default means the row was deleted; any other value
      // means the row exists.
      bUserValue = !isDefault();
    }
    // Uses the stored form, so "Local" is saved even while a local family is shown.
    sSavedValue = storedForm();
  }

  /** True when the student has a row of their own for this preference. */
  public boolean isUserValue()
  {
    return bUserValue;
  }

  /** Back to the course default after the student's rows were deleted. */
  public void setDefault()
  {
    sValue = sDefaultValue;
    sSavedValue = sDefaultValue;
    sFontStored = null;
    bUserValue = false;
  }

  /** Shows the local font family sLocalFont in place of the stored value "Local". */
  public void changeFontNameValue(String sLocalFont)
  {
    if ("Local".equalsIgnoreCase(sValue))
    {
      // The stored "Local" is kept so storedForm can still report it.
      sFontStored = sValue;
      sFontLocal = sLocalFont;
      sValue = sLocalFont;
    }
  }

  /** Puts back the stored value "Local" while the local family sLocalFont is still shown. */
  public void unchangeFontNameValue(String sLocalFont)
  {
    // Put back only if the local family is still shown. If the student picked another font, that
    // choice stays.
    if (sFontStored != null && String.valueOf(sLocalFont).equals(sValue))
    {
      sValue = sFontStored;
    }
    // Cleared in both cases, so later comparisons use sValue as it is.
    sFontStored = null;
  }

  /** An independent copy of piItem. */
  public PreferenceItem clone(PreferenceItem piItem)
  {
    // The copy is made from piItem; this item is not read.
    PreferenceItem piCopy = new PreferenceItem(piItem.sName, piItem.sDefaultValue);
    piCopy.sValue = piItem.sValue;
    piCopy.sSavedValue = piItem.sSavedValue;
    piCopy.bUserValue = piItem.bUserValue;
    piCopy.sFontStored = piItem.sFontStored;
    piCopy.sFontLocal = piItem.sFontLocal;
    return piCopy;
  }

  /** The value in the form written to the database (with "Local" for the shown local font). */
  private String storedForm()
  {
    // Example: stored "Local" shown as "Arial" gives "Local", so showing the local family neither
    // dirties the item nor moves it off the default.
    return (sFontStored != null && String.valueOf(sValue).equals(sFontLocal)) ? sFontStored
        : String.valueOf(sValue);
  }
}
