/*
 * Runs the File menu's server jobs through a ClientHarness client against TestServer instances:
 * login and logout, the close box, licences, password change, export and import, synchronization,
 * and the single-machine server start. Dialogs are driven with the statically imported harness
 * helpers fill, press, answer, dialog and choose. The close-box test forks a JVM that runs main,
 * because closing the window ends that JVM; main prints markers that the test reads from its
 * output. The synchronization tests put summary and part rows on the client's server and on a
 * second TestServer, then run File > Synchronize Data through synchronize, which sets the static
 * sSingleMachine; tearDown resets it to "false" for the tests that follow.
 */
package tq.client;

import static org.junit.Assert.*;
import static tq.client.ClientHarness.*;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import tq.TQServerConnection.TQServerConnection;
import tq.TQServerConnection.TestServer;
import tq.TQServerConnection.util.LicenceDlg;
import tq.TQServerConnection.util.UserChangePassword;
import tq.utils.RES;

/** The File menu's server jobs (issue 4) run through the client against stand-in servers. */
public class ServerJobsClientTest
{
  private ClientHarness h;
  /**
   * Error text buffer passed to the direct server calls.
   */
  private StringBuffer sbError = new StringBuffer();

  @After
  public void tearDown() throws Exception
  {
    ClientPanel.sSingleMachine = "false";
    if (h != null)
      h.stop();
  }

  @Test
  public void logoutThenDialogLoginRefusesWrongPassword() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    h.menu("File", "Logout");
    // Logout clears the user name.
    assertNull(h.panel.sUserName);
    // after an auto-login the menu has no Login item; its handler is what File > Login runs
    SwingUtilities.invokeLater(() -> h.panel.jMenuFileLogin_actionPerformed(null));
    fill(JPasswordField.class, "student2", "wrong");
    press(JPasswordField.class, "OK");
    // answer presses OK on the message box and hands back its text, which must begin with the
    // refusal.
    assertTrue(answer("OK").startsWith(RES.s("Unable to login")));
    fill(JPasswordField.class, "student2", "student2");
    press(JPasswordField.class, "OK");
    assertTrue(ClientHarness.waitFor(() -> ("Student Two " + RES.s("logged in")).equals(h.panel.statusBar.getText()), 20000));
    // The login typed as "student2" is held upper-cased as "STUDENT2".
    assertEquals("STUDENT2", h.panel.sUserLoginID);
  }

  @Test
  public void closeBoxAsksThenSavesPositionAndClosesTheConnection() throws Exception
  {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    // Runs this class's main in a new JVM on the same class path, with its error output merged
    // into its standard output.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        getClass().getName()).redirectErrorStream(true).start();
    // Reads until the child's output closes, which happens when that JVM ends.
    String sOut = new String(p.getInputStream().readAllBytes());
    // Exit code 0 means the client's own exit ended the child; main's System.exit(1) would give 1.
    assertEquals(sOut, 0, p.waitFor());
    // SHOWING true is printed after the first answer, No; the shutdown hook's query returns
    // SERVER_UNAVAILABLE, so the connection was closed at exit.
    assertTrue(sOut, sOut.contains("SHOWING true") && sOut.contains("CODE " + TQServerConnection.SERVER_UNAVAILABLE));
    // Takes the first run of non-space characters after "DIR " as the server's folder.
    File fDir = new File(sOut.replaceAll("(?s).*DIR (\\S+).*", "$1"));
    String sSettings = new String(Files.readAllBytes(new File(fDir, "tqclient.properties").toPath()));
    // The window position set in main, 33 and 44, was saved in the settings file.
    assertTrue(sSettings, sSettings.contains("TQClient.x=33") && sSettings.contains("TQClient.y=44"));
    for (File f : fDir.listFiles())
      f.delete();
    fDir.delete();
  }

  /** The forked client of the close-box test: the close box twice, answered No then Yes. */
  public static void main(String[] args) throws Exception
  {
    try
    {
      ClientHarness h = ClientHarness.start("STUDENT1", "student1", "Student One");
      // The hook runs as the JVM ends, after the client's exit path has run, and prints the server
      // folder and the result of a query on the client's connection.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("DIR " + h.server.fDir + " CODE "
          + h.panel.TQServer.SQLStatement("SELECT 1", new ArrayList(), new ArrayList(), new StringBuffer()))));
      SwingUtilities.invokeAndWait(() -> h.frame.setLocation(33, 44));
      for (String sAnswer : new String[] {"No", "Yes"})
      {
        // Queued with invokeLater, so this thread can answer the confirmation that the close box
        // raises.
        SwingUtilities.invokeLater(() -> h.frame.dispatchEvent(new WindowEvent(h.frame, WindowEvent.WINDOW_CLOSING)));
        answer(sAnswer);
        System.out.println("SHOWING " + h.frame.isShowing());
      }
      // Gives the client time to exit after Yes; the System.exit below runs only if it has not.
      Thread.sleep(30000);
    }
    catch (Throwable t)
    {
      // Printed to standard output, so the parent test shows it in its failure message.
      t.printStackTrace(System.out);
    }
    // the client's own exit ends this JVM first; otherwise (a failure too) the window threads would keep it alive
    System.exit(1);
  }

  @Test
  public void addLicenceListsHeldKeysAndRefusesMalformedKey() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    // The ? is bound to the key string; the key is held in the table but is not valid.
    sql(h.panel.TQServer, "INSERT INTO TQLicences (Licence) VALUES (?)", null, "TEST-1-0-NOTVALID-1");
    h.menuLater("File", "Add Licence");
    // The dialog's table lists the one key held.
    assertEquals(1, all(dialog(LicenceDlg.class), JTable.class).get(0).getRowCount());
    fill(LicenceDlg.class, "not-a-key");
    press(LicenceDlg.class, "Add");
    assertTrue(answer("OK").startsWith(RES.s("Licence not added")));
    // The malformed key was not stored.
    assertEquals(1, h.rows("SELECT * FROM TQLicences").size());
    assertTrue(h.panel.TQServer.RequestUseOfProduct("TTUT", "BAS", sbError) > 0);
  }

  @Test
  public void changePasswordRefusesWrongOldAndNewWorksAtNextLogin() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    h.menuLater("File", "Change Password");
    // Old password wrong, then the new one twice.
    fill(UserChangePassword.class, "wrong", "n3w", "n3w");
    press(UserChangePassword.class, "OK");
    assertTrue(answer("OK").startsWith(RES.s("Password not changed")));
    fill(UserChangePassword.class, "student1", "n3w", "n3w");
    press(UserChangePassword.class, "OK");
    assertEquals(RES.s("Password changed"), answer("OK"));
    TQServerConnection c = h.server.connect();
    // A fresh connection: the old password now fails, with a nonzero code, and the new one logs
    // in, with 0.
    assertTrue(c.AutoLogon("STUDENT1", "student1", null, sbError) != 0);
    assertEquals(0, c.AutoLogon("STUDENT1", "n3w", null, sbError));
    c.close();
  }

  @Test
  public void exportThenImportBringsDeletedRowBack() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    // One part row, with elapsed time "000:05", to export.
    part(h.panel.TQServer, "1", "000:05");
    File f = new File(h.server.fDir, "student1.txt");
    h.menuLater("File", "Export Student data");
    choose(f);
    assertEquals(RES.s("Student data exported"), answer("OK"));
    // Deletes the row so the import must bring it back.
    sql(h.panel.TQServer, "DELETE FROM TTUTBASLessonPartSummary", null);
    h.menuLater("File", "Import Student data");
    choose(f);
    assertTrue(answer("OK").startsWith(RES.s("Student data imported for")));
    assertEquals("000:05", h.rows("SELECT ElapsedTime FROM TTUTBASLessonPartSummary WHERE LoginID=?", "STUDENT1").get(0)[0]);
  }

  @Test
  public void synchronizeCopiesRowsBothWaysThenAddsBothSidesIncrements() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    // A second server takes the role of the network side.
    TestServer tsRemote = TestServer.start();
    TQServerConnection cLocal = h.panel.TQServer, cRemote = tsRemote.connect();
    try
    {
      // Local: best WPM 20, elapsed 7, 2 parts; remote: 25, 5, 1; each side also holds one part
      // row the other lacks.
      summary(cLocal, "20", "000:07", "2", "2026-01-02 08:30");
      part(cLocal, "2", "000:07");
      summary(cRemote, "25", "000:05", "1", "2026-01-01 10:00");
      part(cRemote, "1", "000:05");
      synchronize(tsRemote.getPort());
      for (TQServerConnection c : new TQServerConnection[] {cLocal, cRemote})
      {
        // Each side now holds both part rows.
        assertEquals(2, sql(c, "SELECT * FROM TTUTBASLessonPartSummary", new ArrayList()));
        // The best WPM is the higher, 25; elapsed time adds up, 000:07 + 000:05 = 000:12.
        assertArrayEquals(new String[] {"25", "000:12", "2"}, summaryRow(c));
      }
      // since that synchronization: 3 minutes and a part on the network, 2 minutes on this machine
      summary(cRemote, "25", "000:15", "3", "2026-01-02 09:00");
      summary(cLocal, "25", "000:14", "2", "2026-01-02 09:10");
      synchronize(tsRemote.getPort());
      // From the base of 12 minutes and 2 parts: remote +3 minutes and +1 part, local +2 and +0,
      // so 12 + 3 + 2 = 17 and 2 + 1 + 0 = 3.
      assertArrayEquals(new String[] {"25", "000:17", "3"}, summaryRow(cLocal));
      assertArrayEquals(new String[] {"25", "000:17", "3"}, summaryRow(cRemote));
    }
    finally
    {
      cRemote.close();
      tsRemote.stop();
    }
  }

  /**
   * A summary missing on the network is copied there; then, with no synchronization base, 10 parts
   * completed here beat 9 there, and part 1, done here last but for less time and fewer times, adds up.
   */
  @Test
  public void synchronizeCopiesAMissingSummaryAndMergesWithoutABaseAsNumbers() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    TestServer tsRemote = TestServer.start();
    TQServerConnection cLocal = h.panel.TQServer, cRemote = tsRemote.connect();
    try
    {
      // With no summary on the network, synchronizing copies the local one there unchanged.
      sql(cRemote, "DELETE FROM TTUTBASSummary", null);
      summary(cLocal, "20", "000:07", "10", "2026-01-02 08:30");
      synchronize(tsRemote.getPort());
      assertArrayEquals(new String[] {"20", "000:07", "10"}, summaryRow(cRemote));
      // Removing the local synchronization base makes the next merge work from the two sides
      // alone.
      sql(cLocal, "DELETE FROM TTUTBASSynchSummary", null);
      summary(cRemote, "25", "000:05", "9", "2026-01-01 10:00");
      part(cLocal, "1", "000:03", "2026-01-02", "1");
      part(cRemote, "1", "000:05", "2026-01-01", "2");
      synchronize(tsRemote.getPort());
      for (TQServerConnection c : new TQServerConnection[] {cLocal, cRemote})
      {
        // The higher best WPM, 25; elapsed 7 + 5 = 12; 10 parts here against 9 there gives 10.
        assertArrayEquals(new String[] {"25", "000:12", "10"}, summaryRow(c));
        ArrayList alRows = new ArrayList();
        sql(c, "SELECT ElapsedTime, Revisions FROM TTUTBASLessonPartSummary WHERE PartID='1'", alRows);
        // Part 1 adds up on both sides: 000:03 + 000:05 = 000:08 and 1 + 2 = 3 revisions.
        assertArrayEquals(new String[] {"000:08", "3"}, (String[]) alRows.get(0));
      }
    }
    finally
    {
      cRemote.close();
      tsRemote.stop();
    }
  }

  @Test
  public void singleMachineClientStartsTheServerAndStopsItAtExit() throws Exception
  {
    File fDir = Files.createTempDirectory("tqsingle").toFile(), fProps = new File(fDir, "tq.properties");
    int iPort;
    // Binds port 0 to get a free port from the system, then frees it for the server to take.
    try (ServerSocket ss = new ServerSocket(0))
    {
      iPort = ss.getLocalPort();
    }
    try (FileWriter fw = new FileWriter(fProps))
    {
      // SingleMachine=true with TQServerCommand makes the client start the server itself, as a new
      // JVM running tq.server.TQServer with the port, a database file in the temporary folder and
      // the db folder.
      fw.write("UnicastIPAddress=localhost\nSingleMachine=true\nTQServerPort=" + iPort + "\nTQServerCommand="
          + System.getProperty("java.home") + "/bin/java -cp " + System.getProperty("java.class.path")
          + " tq.server.TQServer " + iPort + " " + new File(fDir, "tq.db") + " " + new File("db").getAbsolutePath() + "\n");
    }
    TQServerConnection c = new TQServerConnection(null, null, null, null, fProps.toURI().toURL(), false, null, 0);
    // LocateServer is what starts the server process from the command in the properties.
    assertTrue(c.init(sbError) && c.LocateServer(sbError));
    // The started server holds the STUDENT1 account.
    assertEquals(1, sql(c, "SELECT * FROM TQAccounts WHERE LoginID='STUDENT1'", new ArrayList()));
    LocateServerThread.closeServerProcess();
    // Polls until a connection to the port is refused, which shows that the server process has
    // stopped.
    assertTrue(ClientHarness.waitFor(() ->
    {
      try (Socket s = new Socket("localhost", iPort))
      {
        return false;
      }
      catch (Exception e)
      {
        return true;
      }
    }, 10000));
    c.close();
    for (File f : fDir.listFiles())
      f.delete();
    fDir.delete();
  }

  /**
   * Binds saParams to the ? marks in order; for a SELECT the result is used as the row count.
   */
  private static int sql(TQServerConnection c, String sSql, ArrayList alRows, String... saParams)
  {
    return c.SQLStatement(sSql, saParams, alRows, new ArrayList(), new StringBuffer());
  }

  private static void summary(TQServerConnection c, String sBestWPM, String sElapsed, String sParts, String sStamp)
  {
    // Sets the fields the merge compares from the arguments and every other column to 1.
    sql(c, "UPDATE TTUTBASSummary SET BestWPM=?, BestKPM=1, LastWPM=1, LastKPM=1, BestAccuracy=1, LastAccuracy=1, ElapsedTime=?, "
        + "PartsCompleted=?, LessonsCompleted=1, LastCompletionTimeStamp=? WHERE LoginID='STUDENT1'", null, sBestWPM, sElapsed, sParts, sStamp);
  }

  private static String[] summaryRow(TQServerConnection c)
  {
    ArrayList alRows = new ArrayList();
    // The CAST gives BestWPM as a whole number, the form summaryRow's callers compare.
    sql(c, "SELECT CAST(BestWPM AS INTEGER), ElapsedTime, PartsCompleted FROM TTUTBASSummary WHERE LoginID='STUDENT1'", alRows);
    return (String[]) alRows.get(0);
  }

  private static void part(TQServerConnection c, String sPartID, String sElapsed)
  {
    // Uses a fixed completion stamp and 1 revision.
    part(c, sPartID, sElapsed, "2026-01-01", "1");
  }

  private static void part(TQServerConnection c, String sPartID, String sElapsed, String sStamp, String sRevisions)
  {
    // Lesson, Part and LessonID are fixed; only the part ID, elapsed time, stamp and revisions
    // vary.
    sql(c, "INSERT INTO TTUTBASLessonPartSummary (LoginID, Lesson, Part, WPM, KPM, Accuracy, ElapsedTime, LastCompletionTimeStamp, "
        + "LessonID, PartID, Revisions) VALUES ('STUDENT1', 'L', 'P', 1, 1, 1, ?, ?, '1', ?, ?)", null, sElapsed, sStamp, sPartID, sRevisions);
  }

  /** File > Synchronize Data (enabled as in single-machine mode) against localhost:iPort. */
  private void synchronize(int iPort) throws Exception
  {
    SwingUtilities.invokeAndWait(() ->
    {
      // Set together with EnableMenus on the event thread, so the Synchronize Data item is enabled
      // when the menu is used.
      ClientPanel.sSingleMachine = "true";
      h.panel.EnableMenus();
    });
    h.menuLater("File", "Synchronize Data");
    SynchDlg d = (SynchDlg) dialog(SynchDlg.class);
    SwingUtilities.invokeAndWait(() ->
    {
      d.ServerIPAddress.setText("localhost");
      d.ServerPortNumber.setText(String.valueOf(iPort));
      d.SynchButton.doClick();
    });
    String sDone = RES.s("Synchronization completed"), sFailed = RES.s("Synchronization failed");
    // Waits for either outcome, so a failure ends the wait early instead of running out the 20 s.
    assertTrue(ClientHarness.waitFor(() -> sDone.equals(d.ShowProgress.getText()) || sFailed.equals(d.ShowProgress.getText()), 20000));
    // Only success passes.
    assertEquals(RES.s("Synchronization completed"), d.ShowProgress.getText());
    SwingUtilities.invokeAndWait(d::dispose);
  }
}
