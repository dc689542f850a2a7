/*
 * Tests PreferenceList against a TestServer started for each test, with rows for the product
 * course "TTUTBAS". setUp skips the test on a headless machine, since the list needs a Frame, and
 * then starts the server and connects to it. load builds a fresh PreferenceList and returns the
 * merged list from retrievePreferences. rewrite returns the SQL that rewritePreferences produces
 * without running it, so the tests can check each statement and then run them through sql.
 */
package tq.client;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import tq.TQServerConnection.TQServerConnection;
import tq.TQServerConnection.TestServer;
import tq.utils.PreferenceItem;

/** PreferenceList: the merge of default and student rows, and which SQL each change becomes. */
public class PreferenceListTest
{
  private TestServer ts;
  private TQServerConnection c;
  private Frame fFrame;

  @Before
  public void setUp() throws Exception
  {
    // new Frame() cannot be made headless; Assume skips the test instead of failing it.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    ts = TestServer.start();
    c = ts.connect();
    fFrame = new Frame();
  }

  @After
  public void tearDown()
  {
    // ts is null when setUp was skipped, and then nothing was started.
    if (ts == null)
      return;
    fFrame.dispose();
    c.close();
    ts.stop();
  }

  private void sql(String sQuery)
  {
    // Accepts any result of zero or more, so statements that touch no row pass too.
    assertTrue(c.SQLStatement(sQuery, new ArrayList(), new ArrayList(), new StringBuffer()) >= 0);
  }

  private ArrayList load(String sLogin)
  {
    return new PreferenceList(fFrame, sLogin, c, "TTUTBAS", null).retrievePreferences(null);
  }

  private static PreferenceItem item(ArrayList alList, String sName)
  {
    return PreferenceItem.find(alList, sName);
  }

  private ArrayList rewrite(String sLogin, ArrayList alList)
  {
    ArrayList alCommands = new ArrayList();
    new PreferenceList(fFrame, sLogin, c, "TTUTBAS", null).rewritePreferences(null, alList, alCommands);
    return alCommands;
  }

  @Test
  public void studentRowsOverrideDefaultsByName()
  {
    // Stored under the lower-case name "targetspeed", yet read back below as TargetSpeed with 45.
    sql("INSERT INTO TQClientPreferences VALUES ('targetspeed', '45', 'TTUTBAS', 'STUDENT1')");
    sql("INSERT INTO TQClientPreferences VALUES ('NoDefault', 'x', 'TTUTBAS', 'STUDENT1')");
    ArrayList alList = load("STUDENT1");
    assertEquals(45, item(alList, "TargetSpeed").getInt());
    // A student row with no default behind it does not enter the list.
    assertNull(item(alList, "NoDefault"));
    // Another student still gets the default, 30.
    assertEquals(30, item(load("STUDENT2"), "TargetSpeed").getInt());
    assertEquals("Dialog", item(alList, "LessonFontName").getString()); // "Local"
  }

  @Test
  public void changesBecomeInsertUpdateOrDelete()
  {
    sql("INSERT INTO TQClientPreferences VALUES ('TargetSpeed', '45', 'TTUTBAS', 'STUDENT1')");
    sql("INSERT INTO TQClientPreferences VALUES ('ErrorBeep', 'false', 'TTUTBAS', 'STUDENT1')");
    ArrayList alList = load("STUDENT1");
    item(alList, "OneSpace").setString("false");   // no student row: INSERT
    item(alList, "TargetSpeed").setString("50");   // student row: UPDATE
    item(alList, "ErrorBeep").setString("true");   // back to the default: DELETE
    ArrayList alCommands = rewrite("STUDENT1", alList);
    // One statement for each changed item, in the order checked below.
    assertEquals(3, alCommands.size());
    assertTrue(alCommands.get(0).toString().startsWith("INSERT INTO TQClientPreferences"));
    assertTrue(alCommands.get(1).toString().startsWith("UPDATE TQClientPreferences SET PropertyValue='50'"));
    assertTrue(alCommands.get(2).toString().startsWith("DELETE from TQClientPreferences WHERE LoginID='STUDENT1' AND PropertyName='ErrorBeep'"));
    for (Object oCommand : alCommands)
      sql(oCommand.toString());
    ArrayList alReloaded = load("STUDENT1");
    assertFalse(item(alReloaded, "OneSpace").getBoolean());
    assertEquals(50, item(alReloaded, "TargetSpeed").getInt());
    // After the statements have run, the same items yield no further SQL.
    assertEquals(0, rewrite("STUDENT1", alList).size()); // written items are clean
    // the 'default' login only updates its base rows
    alList = load("default");
    item(alList, "TargetSpeed").setString("35");
    // For the default login the UPDATE is limited to its own rows for this product course.
    assertEquals("[UPDATE TQClientPreferences SET PropertyValue='35' WHERE PropertyName='TargetSpeed'"
        + " AND LoginID='default' AND ProductCourse='TTUTBAS']", rewrite("default", alList).toString());
  }

  @Test
  public void defaultPreferencesDeletesTheStudentsCourseRowsAtOnce()
  {
    sql("INSERT INTO TQClientPreferences VALUES ('TargetSpeed', '45', 'TTUTBAS', 'STUDENT1')");
    sql("INSERT INTO TQClientPreferences VALUES ('TargetSpeed', '46', 'TTUTXYZ', 'STUDENT1')");
    ArrayList alList = load("STUDENT1");
    // Deletes the student's stored rows at once and resets the items in the list to their
    // defaults.
    assertTrue(new PreferenceList(fFrame, "STUDENT1", c, "TTUTBAS", null).defaultPreferences(alList));
    assertEquals(30, item(alList, "TargetSpeed").getInt());
    assertEquals(30, item(load("STUDENT1"), "TargetSpeed").getInt());
    // Only the TTUTXYZ row is left, so only the current course's rows were removed.
    assertEquals(1, c.SQLStatement("SELECT * FROM TQClientPreferences WHERE LoginID='STUDENT1'",
        new ArrayList(), new ArrayList(), new StringBuffer()));
  }
}
