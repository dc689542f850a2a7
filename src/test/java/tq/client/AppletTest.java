/*
 * Each test calls start, which brings up its own TestServer, runs saaSetupSql on it and writes the
 * applet's configuration into the server's temp folder. It then opens the applet through
 * AppletHost on the event thread. ClientHarness h clicks dialog buttons, types keys and polls
 * conditions with a timeout. jsPage records the calls the applet makes to its page. tearDown ends
 * the lesson, disposes every window, closes both connections and stops the server, then resets the
 * ClientPanel, TQOptionPane and lessonAutoRun static fields so the tests that follow start clean.
 */
package tq.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import tq.TQServerConnection.TQServerConnection;
import tq.TQServerConnection.TestServer;
import tq.host.AppletHost;
import tq.objects.lessonAutoRun;
import tq.utils.PreferenceItem;
import tq.utils.RES;
import tq.utils.TQOptionPane;

/**
 * The applet in its host (tq.host.AppletHost) against a TestServer: log-in from the parameters,
 * the applet's menu bar, the Login item after a failed log-in, and a SCORM part with its results.
 */
public class AppletTest
{
  /**
   * h.server is set by start, and tearDown tests it to know whether anything was started.
   */
  private final ClientHarness h = new ClientHarness();
  private Applet applet;
  private Frame frame;
  /**
   * Calls from the applet to the page are read back with getCalls, in order.
   */
  private JSObject jsPage;

  /** SQL with its parameters, run on the server's database before the applet starts. */
  private String[][] saaSetupSql = {};

  /** Starts the applet; its code base holds tqinstall.properties and tq.properties, whose Resources is install/. */
  private ClientPanel start(String sExtraProps, String... saParams) throws Exception
  {
    // The test is skipped without a display, before any server is started.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    h.server = TestServer.start();
    TQServerConnection c = h.server.connect();
    // Each entry is the SQL first, then its parameters, and every statement must report at least
    // one row.
    for (String[] sa : saaSetupSql)
      assertTrue(c.SQLStatement(sa[0], Arrays.copyOfRange(sa, 1, sa.length), new ArrayList(), new ArrayList(), new StringBuffer()) > 0);
    c.close();
    File fDir = h.server.fDir;
    Files.copy(new File("tqinstall.properties").toPath(), new File(fDir, "tqinstall.properties").toPath());
    // The file is opened for appending, so the server address TestServer wrote stays in place.
    // Resources points at the working directory as a file URI.
    try (FileWriter fw = new FileWriter(new File(fDir, "tq.properties"), true))
    {
      fw.write("Resources=" + new File("").getAbsoluteFile().toURI() + "\n" + sExtraProps);
    }
    applet = new Applet();
    // The applet's code base is the temp folder, so it finds both properties files there.
    AppletHost host = new AppletHost(applet, saParams, fDir.toURI().toURL());
    jsPage = host.preparePage();
    // The frame is built on the event thread; invokeAndWait makes frame set before start returns.
    SwingUtilities.invokeAndWait(() -> frame = host.open());
    return (ClientPanel) applet.getContentPane().getComponent(0);
  }

  @After
  public void tearDown() throws Exception
  {
    // Nothing was started when the test was skipped or failed before the server came up.
    if (h.server == null)
      return;
    try
    {
      ClientPanel cp = (ClientPanel) applet.getContentPane().getComponent(0);
      if (cp.tqPanel != null)
        cp.tqPanel.end();
      // Windows are disposed on the event thread, one invokeAndWait each, before the client
      // connection is closed.
      for (Window w : Window.getWindows())
        SwingUtilities.invokeAndWait(w::dispose);
      if (cp.TQServer != null)
        cp.TQServer.close();
      h.server.stop();
    }
    finally
    {
      // the next tests run the application in this JVM
      ClientPanel.isApplet = ClientPanel.bIsScorm = ClientPanel.bScormSavedResults = false;
      ClientPanel.sAutoLoginID = ClientPanel.sAutoLoginPassword = ClientPanel.sAutoLoginFullName = null;
      TQOptionPane.bIsApplet = false;
      lessonAutoRun.bPropertiesAutoRun = false;
      lessonAutoRun.iPropertiesSpeed = 0;
    }
  }

  private void whenLoggedIn(ClientPanel cp) throws Exception
  {
    // The log-on runs in the background, so this polls for up to 30 seconds for a user name and
    // the options panel. The second check then makes sure the options panel is shown inside the
    // applet.
    assertTrue(ClientHarness.waitFor(() -> cp.sUserName != null && cp.iCurrentPanel == ClientPanel.PANEL_OPTIONS, 30000));
    assertTrue(SwingUtilities.isDescendingFrom(cp.olPanel, applet) && cp.olPanel.isShowing());
  }

  /** Clicks an item of the applet's menu bar (later, as it may open a modal box). */
  private void menu(String sMenu, String sItem) throws Exception
  {
    JMenuBar jmb = applet.getJMenuBar();
    for (int i = 0; i < jmb.getMenuCount(); i++)
    {
      JMenu jm = jmb.getMenu(i);
      // The inner loop runs only for the menu whose text matches.
      for (int j = 0; sMenu.equals(jm.getText()) && j < jm.getItemCount(); j++)
      {
        JMenuItem jmi = jm.getItem(j);
        if (jmi != null && sItem.equals(jmi.getText()) && jmi.isEnabled())
        {
          // invokeLater rather than invokeAndWait, since a modal box opened by the click would
          // block this thread.
          SwingUtilities.invokeLater(jmi::doClick);
          return;
        }
      }
    }
    throw new AssertionError("no enabled menu item " + sMenu + " > " + sItem);
  }

  @Test
  public void parametersLogInAndTheMenuBarWorks() throws Exception
  {
    // Applet parameters are given as "name=value" strings.
    ClientPanel cp = start("", "Product=TTUT", "loginid=STUDENT1", "password=student1", "fullname=Student One");
    whenLoggedIn(cp);
    assertEquals("Student One " + RES.s("logged in"), cp.statusBar.getText());

    menu(RES.s("Lesson"), RES.s("Choose Course"));
    h.click("OK");                       // the course list, at Basic Course
    h.click("Cancel");                   // the lesson chooser that follows
    // Success means the current course became BAS and the user is still logged in.
    assertTrue(ClientHarness.waitFor(() -> "BAS".equals(cp.currentCourse.sShortName) && cp.sUserName != null, 10000));

    menu(RES.s("Help"), RES.s("About Typequick"));
    h.click("OK");
    assertTrue(ClientHarness.waitFor(() -> h.dialogText() == null, 10000));
  }

  @Test
  public void failedLoginLeavesAWorkingLoginItem() throws Exception
  {
    ClientPanel cp = start("", "Product=TTUT", "loginid=STUDENT1", "password=wrong", "fullname=Student One");
    // String.valueOf turns a missing dialog into "null", so the check stays false until the box
    // appears.
    assertTrue(ClientHarness.waitFor(() -> String.valueOf(h.dialogText()).startsWith(RES.s("Unable to login")), 30000));
    h.click("OK");
    assertTrue(ClientHarness.waitFor(() -> RES.s("Not logged in").equals(cp.statusBar.getText()), 10000));

    menu(RES.s("File"), RES.s("Login"));
    // The Login item runs in the background, so this waits for the log-on box to show.
    assertTrue(ClientHarness.waitFor(() -> logonFields() != null, 20000));
    SwingUtilities.invokeAndWait(() ->
    {
      // The fields are set on the event thread, by index from logonFields.
      logonFields().get(0).setText("STUDENT2");
      logonFields().get(1).setText("student2");
    });
    h.click(RES.s("OK"));
    whenLoggedIn(cp);
    // The full name now comes from the database for STUDENT2, not from the applet parameters.
    assertEquals("Student Two " + RES.s("logged in"), cp.statusBar.getText());
    menu(RES.s("File"), RES.s("Logout"));
    // Logout must clear the user name.
    assertTrue(ClientHarness.waitFor(() -> cp.sUserName == null, 10000));
  }

  /** The ID and password fields of the visible log-on box, or null. */
  private static List<JTextField> logonFields()
  {
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isShowing())
      {
        // A showing dialog counts as the log-on box when the first child of its content pane has
        // exactly four components with a text field at index 1. The fields are the ones at 1 and
        // 3.
        Component[] ca = ((Container) ((JDialog) w).getContentPane().getComponent(0)).getComponents();
        if (ca.length == 4 && ca[1] instanceof JTextField)
          return Arrays.asList((JTextField) ca[1], (JTextField) ca[3]);
      }
    return null;
  }

  /**
   * The student used the web course last; the page names a part of the basic course, which runs
   * with that course's preferences (STUDENT1's target speed 300 there) and reports a score of
   * accuracy/100 x WPM, typed below the target.
   */
  @Test
  public void scormRunsTheNamedPartWithItsCourseAndReportsItsResults() throws Exception
  {
    // The last course used is WEB, while the page asks for BAS, so the part must load BAS
    // preferences. The TargetSpeed of 300 is stored under TTUTBAS.
    saaSetupSql = new String[][] {{"UPDATE TQAccounts SET LastCourseUsed=? WHERE LoginID=?", "WEB", "STUDENT1"},
        {"INSERT INTO TQClientPreferences VALUES (?, ?, ?, ?)", "TargetSpeed", "300", "TTUTBAS", "STUDENT1"}};
    ClientPanel cp = start("", "Product=TTUT", "loginid=STUDENT1", "password=student1",
        "fullname=Student One", "scorm=true", "course=BAS", "lesson=1", "part=2");
    h.panel = cp;
    // no menu bar in SCORM mode; the part starts at once, behind the licence refusal
    assertTrue(applet.getJMenuBar() == null);
    // The part is reached only after the "No licenses" box and a Yes to running it as an
    // evaluation.
    assertTrue(ClientHarness.waitFor(() -> RES.s("No licenses").equals(h.dialogText()), 30000));
    h.click("OK");
    assertTrue(ClientHarness.waitFor(() -> RES.s("Do you want to run this part only as an evaluation?").equals(h.dialogText()), 10000));
    h.click("Yes");
    assertTrue(ClientHarness.waitFor(() -> cp.iCurrentPanel == 2, 10000));
    assertEquals("Typing practice 2", cp.lpiCurrentPart.sDisplayName);
    // The foreground preference is read from the loaded course's preferences.
    assertEquals("16777215", PreferenceItem.find(cp.alCurrentPreferences, "LessonForeground").getString());

    // a wrong key after the first one, then every key right
    for (long lEnd = System.currentTimeMillis() + 60000; jsPage.getCalls().size() < 5 && System.currentTimeMillis() < lEnd; Thread.sleep(50))
    {
      // The expected key is typed; '\0' is sent as an empty string. The loop stops after five page
      // calls or 60 seconds, sleeping 50 ms between steps.
      char ch = cp.tqPanel.getLesson().nextKeyStroke();
      h.type(ch == '\0' ? "" : String.valueOf(ch));
      // Whenever the next expected key is 'a', a 'q' is typed as well, so accuracy ends below 100.
      if (cp.tqPanel.getLesson().nextKeyStroke() == 'a')
        h.type("q");
    }
    assertEquals(Arrays.asList("Startup()", "GetLoginID()", "GetFullName()", "GetPassword()"), jsPage.getCalls().subList(0, 4));
    String sCall = jsPage.getCalls().get(4);
    assertTrue(sCall, sCall.startsWith("WriteResults["));
    // Thirteen characters strip "WriteResults[", the last one strips "]", and the rest splits on
    // ", ".
    String[] saArgs = sCall.substring(13, sCall.length() - 1).split(", ");
    assertSame(jsPage, ClientPanel.JSMainWindow);
    assertTrue(ClientHarness.waitFor(() -> rows(h) == 1, 10000));
    String[] saRow = h.rows("SELECT WPM, Accuracy FROM TTUTBASLessonPartSummary WHERE LoginID=?", "STUDENT1").get(0);
    // Example: accuracy 90 and WPM 40 give 0.9 × 40 = 36, so the third argument must be 36/300 =
    // 0.12 within 0.01, and the fourth must be 36 within 0.2.
    double dScore = Double.parseDouble(saRow[1]) / 100 * Double.parseDouble(saRow[0]);
    assertTrue(saRow[1], Double.parseDouble(saRow[1]) < 100);
    assertEquals("300", saArgs[0]);
    assertEquals("0", saArgs[1]);
    assertEquals(dScore / 300, Double.parseDouble(saArgs[2]), 0.01);
    assertEquals(dScore, Double.parseDouble(saArgs[3]), 0.2);
  }

  private static int rows(ClientHarness h)
  {
    try
    {
      // Any exception returns -1, so waitFor keeps polling until the row is written.
      return h.rows("SELECT * FROM TTUTBASLessonPartSummary WHERE LoginID=? AND PartID='2'", "STUDENT1").size();
    }
    catch (Exception e)
    {
      return -1;
    }
  }
}
