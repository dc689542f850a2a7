/*
 * Checks FontInfo.createInfo, which builds a font, colours and a background flag from preference
 * items whose names start with a prefix such as Lesson or Device. It also checks that a clone's
 * flag changes independently of the original.
 */
package tq.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.ArrayList;

import org.junit.Test;

public class FontInfoTest
{
  @Test
  public void missingPreferencesGiveLessonDefaultAndNullOtherwise()
  {
    // With no list, the Lesson prefix still gets a 14-point font without background. An empty list
    // for Status gives null.
    FontInfo fi = FontInfo.createInfo(null, "Lesson", null);
    assertEquals(14, fi.fFont.getSize());
    assertFalse(fi.bShowBackground);
    assertNull(FontInfo.createInfo(new ArrayList<PreferenceItem>(), "Status", null));
  }

  @Test
  public void preferencesAreAppliedAndClonesKeepTheirOwnFlag()
  {
    ArrayList<PreferenceItem> al = new ArrayList<PreferenceItem>();
    al.add(new PreferenceItem("DeviceFontName", "Serif"));
    al.add(new PreferenceItem("DeviceFontSize", "20"));
    // '255' becomes new Color(255), the packed RGB value for pure blue.
    al.add(new PreferenceItem("DeviceForeground", "255"));
    al.add(new PreferenceItem("DeviceBackgroundEnabled", "true"));
    FontInfo fi = FontInfo.createInfo(al, "Device", null);
    assertEquals("Serif", fi.fFont.getName());
    assertEquals(20, fi.fFont.getSize());
    assertEquals(new Color(255), fi.cForeground);
    assertTrue(fi.bShowBackground);
    // After cloning, clearing the original's flag leaves the copy's flag true.
    FontInfo fiCopy = (FontInfo) fi.clone();
    fi.bShowBackground = false;
    assertTrue(fiCopy.bShowBackground);
  }
}
