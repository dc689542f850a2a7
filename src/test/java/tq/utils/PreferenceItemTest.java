/*
 * Checks a PreferenceItem's flags as its value moves between the default and a user setting. It
 * also covers the local font name that is shown as a real font and then written back, clone, int
 * parsing, and lookup by name without regard to case.
 */
package tq.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

/** Default, user-value and dirty rules that PreferenceList's writes rest on. */
public class PreferenceItemTest
{
  @Test
  public void studentValueAndBackToDefault()
  {
    PreferenceItem piItem = new PreferenceItem("OneSpace", "true");
    assertTrue(piItem.isDefault());
    assertFalse(piItem.isDirty() || piItem.isUserValue());
    // A value other than the default makes it a user value without making it dirty, and getBoolean
    // then reads false.
    piItem.setValue("false");
    assertTrue(piItem.isUserValue());
    assertFalse(piItem.isDefault() || piItem.isDirty() || piItem.getBoolean());
    // setDefault returns to "true" and clears the user flag. setBoolean(false) afterwards makes a
    // user value again, still not dirty.
    piItem.setDefault();
    assertEquals("true", piItem.getString());
    assertTrue(piItem.isDefault());
    assertFalse(piItem.isUserValue() || piItem.isDirty());
    piItem.setBoolean(false);
    assertEquals("false", piItem.getString());
    assertTrue(piItem.isUserValue());
    assertFalse(piItem.isDirty());
  }

  @Test
  public void localFontIsShownAndWrittenBack()
  {
    PreferenceItem piFont = new PreferenceItem("LessonFontName", "Local");
    // The item shows 'Dialog' in place of 'Local' while staying default and clean.
    // unchangeFontNameValue with the same name restores 'Local'.
    piFont.changeFontNameValue("Dialog");
    assertEquals("Dialog", piFont.getString());
    assertFalse(piFont.isDirty());
    assertTrue(piFont.isDefault());
    piFont.unchangeFontNameValue("Dialog");
    assertEquals("Local", piFont.getString());
  }

  @Test
  public void cloneIsIndependent()
  {
    PreferenceItem piItem = new PreferenceItem("TargetSpeed", "30");
    // clone is called on an instance with the item to copy as its argument. Later changes to the
    // original leave the copy at 30 and not a user value.
    PreferenceItem piCopy = piItem.clone(piItem);
    // getInt reads the 0x prefix as hex, so '0x10' gives 16.
    piItem.setValue("0x10");
    assertEquals(16, piItem.getInt());
    assertEquals(30, piCopy.getInt());
    assertFalse(piCopy.isUserValue());
  }

  @Test
  public void findIgnoresCaseAndNullList()
  {
    ArrayList<PreferenceItem> alList = new ArrayList<PreferenceItem>();
    alList.add(new PreferenceItem("TargetSpeed", "x"));
    // find ignores case. The non-number 'x' reads as 0 from getInt.
    assertSame(alList.get(0), PreferenceItem.find(alList, "targetspeed"));
    assertEquals(0, alList.get(0).getInt());
    assertNull(PreferenceItem.find(alList, "MapKeys"));
    // An absent name or a null list gives null.
    assertNull(PreferenceItem.find(null, "TargetSpeed"));
  }
}
