/*
 * Checks RES string lookup, ConfigFile reads and writes, PrintfFormat output and DateUtility
 * stamps against fixed expectations. RES is static, so each test sets its resource URI before
 * parse(). Two tests need a display and are skipped when headless.
 */
package tq.utils;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Locale;

import org.junit.Assume;
import org.junit.Test;

/** RES, ConfigFile, PrintfFormat and DateUtility rules. */
public class ResourcesTest
{
  @Test
  public void missingKeyGivesTheKey() throws Exception
  {
    // RES reads from a URI held in a static field, so the field must be set before parse().
    RES.sResourceFileName = new File("resources.xml").toURI().toString();
    RES.parse();
    assertEquals(" ", RES.s("honorific"));
    assertEquals(" on network\n", RES.s(" on network\n"));
    assertEquals("L", RES.cs("Login").substring(0, 1));
    // Points RES at a file that does not exist.
    RES.sResourceFileName = new File("none.xml").toURI().toString();
    try
    {
      RES.parse();
      // fail() throws an AssertionError, which the catch of Exception below does not swallow.
      fail("a missing resources.xml must throw");
    }
    catch (Exception e)
    {
      // The value loaded by the first parse must still be there after the failed parse.
      assertEquals(" ", RES.s("honorific"));
    }
  }

  @Test
  public void configFileMissingValues()
  {
    ConfigFile cfMissing = new ConfigFile(new File("none.properties").toURI().toString());
    assertFalse(cfMissing.openFile());
    assertNull(cfMissing.getString("SingleMachine"));
    // With no file, position and size lookups return the class's sentinel constants instead of
    // throwing.
    assertEquals(ConfigFile.BAD_POS, cfMissing.getXPos("TQClient"));
    assertEquals(ConfigFile.BAD_SIZE, cfMissing.getWidth("TQClient"));
  }

  @Test
  public void windowPositionRoundTrip() throws Exception
  {
    // A Frame cannot be made without a display.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    File fSettings = File.createTempFile("tqclient", ".properties");
    fSettings.deleteOnExit();
    Frame fFrame = new Frame();
    fFrame.setBounds(-20, 30, 400, 300);
    // ConfigFile(null) serves only as the writer, since the target file is passed here.
    new ConfigFile(null).saveProgramPosition(fFrame, "file:" + fSettings.getPath(), "TQClient");
    fFrame.dispose();
    ConfigFile cfRead = new ConfigFile("file:" + fSettings.getPath());
    assertTrue(cfRead.openFile());
    cfRead.closeFile();
    // A negative X, for a window partly left of the screen, must survive the round trip.
    assertEquals(-20, cfRead.getXPos("TQClient"));
    assertEquals(30, cfRead.getYPos("TQClient"));
    assertEquals(300, cfRead.getHeight("TQClient"));
    assertFalse(cfRead.isMaximised("TQClient"));
  }

  @Test
  public void numbersAndStamps()
  {
    Locale lcOld = Locale.getDefault();
    // The German locale uses a comma as decimal separator, so the next assertion checks that
    // PrintfFormat still writes a point.
    Locale.setDefault(Locale.GERMANY);
    try
    {
      // 12.46 rounded to one decimal is 12.5, padded to width 10, then trimmed.
      assertEquals("12.5", new PrintfFormat("%10.1f").sprintf(12.46f).trim());
      assertEquals("005", new PrintfFormat("%03i").sprintf(5L));
    }
    finally
    {
      // The default locale is restored so that later tests are not affected.
      Locale.setDefault(lcOld);
    }
    DateUtility duDate = new DateUtility();
    String sNow = DateUtility.Format(duDate.Today());
    assertTrue(duDate.isToday(sNow));
    assertFalse(duDate.isToday("2001-01-01 10:00:00"));
    assertFalse(duDate.isToday("not a date"));
    // A plain string comparison gives time order here because the stamp runs from year to second
    // with fixed-width fields.
    assertTrue("2009-12-31 23:59:59".compareTo(sNow) < 0);
  }
}
