package tq.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Test;

import tq.server.SmtpReceiver;
import tq.utils.LessonPartItem;
import tq.utils.ManagePassword;
import tq.utils.RES;

/**
 * The skill evaluator (TSKE / TST, install/tske) as a candidate uses it: Test > Next Test shows the
 * stimulus, typing starts the timer, time-up marks and saves (or mails, with Certification on),
 * Stop Test stops; Choose Test lists the tests.
 */
public class SkillEvaluatorTest
{
  private ClientHarness h;
  private SmtpReceiver srMail;

  /**
   * The finally block resets the statics even if stopping the harness or the mail receiver throws.
   */
  @After
  public void tearDown() throws Exception
  {
    try
    {
      if (h != null)
        h.stop();
      if (srMail != null)
        srMail.close();
    }
    finally
    {
      // App sets these statics once per run; the other tests run the tutor
      ClientPanel.IsSkillEvaluator = false;
      ClientPanel.IsSKECertification = false;
      ClientHarness.sProduct = "TTUT";
    }
  }

  private void login(String... saProps) throws Exception
  {
    // Set before start, so the harness logs in to the skill evaluator.
    ClientHarness.sProduct = "TSKE";
    h = ClientHarness.start("CANDIDATE1", "candidate1", "Candidate One", saProps);
  }

  /** Test > (first item), through the licence refusal and the evaluation offer, to the test card. */
  private SkillEvaluatorPanel startTest() throws Exception
  {
    // Kept so the wait below needs a new panel, not one left from an earlier start.
    SkillEvaluatorPanel sepOld = h.panel.skillevaluatorPanel;
    // later: the item may open a message box, which would block invokeAndWait
    SwingUtilities.invokeLater(() -> h.frame.getJMenuBar().getMenu(1).getItem(0).doClick());
    // The licence refusal comes first, then the offer of the full evaluation.
    assertTrue(ClientHarness.waitFor(() -> RES.s("No licenses").equals(h.dialogText()), 10000));
    h.click("OK");
    assertTrue(ClientHarness.waitFor(() -> RES.s("Would you like to run the full evaluation?").equals(h.dialogText()), 10000));
    h.click("Yes");
    assertTrue(ClientHarness.waitFor(() -> h.panel.iCurrentPanel == 5
                                           && h.panel.skillevaluatorPanel != sepOld, 10000));
    SkillEvaluatorPanel sep = h.panel.skillevaluatorPanel;
    // evaluation mode gives 15 s; the tests shorten the countdown
    sep.TestPeriod = 2;
    return sep;
  }

  /** Keys to the typing area as the keyboard sends them: Enter on release, others as typed. */
  private static void type(SkillEvaluatorPanel sep, String sText) throws Exception
  {
    // One invokeAndWait per key keeps the keys in order and handled before the next is sent.
    for (char ch : sText.toCharArray())
      SwingUtilities.invokeAndWait(() -> sep.TestResponse.dispatchEvent(ch == '\n'
          ? new KeyEvent(sep.TestResponse, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')
          : new KeyEvent(sep.TestResponse, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch)));
  }

  @Test
  public void testIsShownTimedMarkedAndSaved() throws Exception
  {
    login();
    SkillEvaluatorPanel sep = startTest();
    assertEquals(6, sep.TestData.NumStimulusLines);
    assertTrue(sep.TestData.Stimulus[0].indexOf(' ') > 0);   // decoded text, not the stored hex
    assertTrue(!sep.TestStarted);
    // the first line exactly, the second with one word mistyped
    String sSecond = sep.TestData.Stimulus[1];
    // The second character is replaced by 'q', one in-word error; the first key also starts the
    // timer.
    type(sep, sep.TestData.Stimulus[0] + "\n" + sSecond.charAt(0) + "q" + sSecond.substring(2));
    assertTrue(sep.TestStarted);
    // Marking happens at time-up, about 2 s after the first key.
    assertTrue(ClientHarness.waitFor(() -> sep.MarkedResult != null && sep.ReportPanel.isShowing(), 10000));
    // marking: one in-word error; speed in 5-key words over the test period; accuracy per 5 keys
    Results r = sep.MarkedResult;
    assertEquals(1, r.TotalInWordErrors);
    assertEquals(1, r.TotalErrors);
    // TestPeriod is 2 s: e.g. 50 keys give 50 * 60 / 2 / 5 = 300 wpm.
    assertEquals(r.TotalCharsTyped * 60.0 / 2 / 5, r.wpm, 0.01);
    // With one error, 50 keys are 10 groups of 5, so (10 - 1) / 10 * 100 = 90 %.
    assertEquals((r.TotalCharsTyped / 5.0 - 1) / (r.TotalCharsTyped / 5.0) * 100, r.PercentAccuracy, 0.01);
    assertTrue(sep.Score.getText().contains(RES.s("Words per minute")));
    assertTrue(ClientHarness.waitFor(() -> rows().size() == 1, 10000));
    String[] saRow = rows().get(0);
    // Columns follow the SELECT: duration, keys, line errors, between-word errors (not checked),
    // in-word errors.
    assertEquals("2", saRow[0]);
    assertEquals(String.valueOf(sep.MarkedResult.TotalCharsTyped), saRow[1]);
    assertEquals("0", saRow[2]);
    assertEquals("1", saRow[4]);
    // OK gives the option panel and the menus back
    SwingUtilities.invokeAndWait(sep.OKButton::doClick);
    assertTrue(ClientHarness.waitFor(this::backAtOptions, 5000));
  }

  private boolean backAtOptions()
  {
    // Back means the option panel is shown and the Test menu's first item is enabled again.
    return h.panel.iCurrentPanel == ClientPanel.PANEL_OPTIONS && h.frame.getJMenuBar().getMenu(1).getItem(0).isEnabled();
  }

  private List<String[]> rows()
  {
    try
    {
      return h.rows("SELECT TestDuration, CharactersTyped, LineErrors, BetweenWordErrors, InWordErrors"
                    + " FROM TSKETSTLessonPartSummary WHERE LoginID=?", "CANDIDATE1");
    }
    catch (Exception e)
    {
      // Unchecked, so rows() can be used inside waitFor lambdas.
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void repeatedLineAndBlankRowAreMarked() throws Exception
  {
    login();
    SkillEvaluatorPanel sep = startTest();
    // the first line twice, then a row of spaces
    type(sep, sep.TestData.Stimulus[0] + "\n" + sep.TestData.Stimulus[0] + "\n     ");
    assertTrue(ClientHarness.waitFor(() -> sep.MarkedResult != null && sep.ReportPanel.isShowing(), 10000));
    // the repeat is the one line error, and the score table shows it as saved
    assertEquals(1, sep.MarkedResult.TotalLineErrors);
    assertTrue(ClientHarness.waitFor(() -> rows().size() == 1, 10000));
    assertEquals("1", rows().get(0)[2]);
    // Whitespace is collapsed so the match does not depend on how the table's HTML is laid out.
    assertTrue(sep.Score.getText().replaceAll("\\s+", " ").contains(RES.s("Line errors") + " </td> <td> 1 </td>"));
  }

  @Test
  public void testAndWarmupStartedAgainRunOneTimer() throws Exception
  {
    login();
    SkillEvaluatorPanel sep = startTest();
    // Long enough that time-up cannot come during the steps below.
    sep.TestPeriod = 30;
    type(sep, sep.TestData.Stimulus[0] + "\n");
    assertEquals(1, sep.LineCount);
    Timer tOld = sep.TestTimer;
    // Test again: the new test starts on the first line with its own timer
    SwingUtilities.invokeAndWait(sep::TestAction);
    assertEquals(0, sep.LineCount);
    type(sep, "The");
    assertTrue(sep.TestTimer.isRunning());
    assertFalse(tOld.isRunning());
    // Warmup twice
    SwingUtilities.invokeAndWait(() -> { sep.WarmupAction(); sep.WarmupResponseKeyTyped(null); });
    tOld = sep.WarmupTimer;
    SwingUtilities.invokeAndWait(() -> { sep.WarmupAction(); sep.WarmupResponseKeyTyped(null); });
    assertTrue(sep.WarmupTimer.isRunning());
    assertFalse(tOld.isRunning());
    // its end would show a message box in a later test
    SwingUtilities.invokeAndWait(sep.WarmupTimer::stop);
  }

  @Test
  public void stopTestEndsItUnmarked() throws Exception
  {
    login();
    SkillEvaluatorPanel sep = startTest();
    type(sep, "The ");
    h.menu(RES.s("Test"), RES.s("Stop Test"));
    assertTrue(ClientHarness.waitFor(this::backAtOptions, 5000));
    // Longer than the 2 s period, so a timer left running would have marked by now.
    Thread.sleep(3000);   // past the time-up
    assertNull(sep.MarkedResult);
    assertEquals(0, rows().size());
  }

  @Test
  public void chooseTestListsTheTests() throws Exception
  {
    login();
    // the selector is modal: open it from a later event
    SwingUtilities.invokeLater(() -> h.panel.jMenuLessonRevise_actionPerformed(null));
    List<String> alTests = new ArrayList<>();
    assertTrue(ClientHarness.waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof LessonPart && w.isShowing()), 10000));
    for (Window w : Window.getWindows())
      if (w instanceof LessonPart && w.isShowing())
        parts(w, alTests);
    // In list order.
    assertEquals("[Test 1: The river, Test 2: Business letter]", alTests.toString());
    h.click(RES.s("Cancel"));
  }

  /** The names in the selector's part list. */
  private static void parts(Container cParent, List<String> alTests)
  {
    // JLists are read, not searched further; other containers are searched recursively; elements
    // that are not LessonPartItems are skipped.
    for (Component c : cParent.getComponents())
      if (c instanceof JList)
        for (int i = 0; i < ((JList)c).getModel().getSize(); i++)
        {
          Object o = ((JList)c).getModel().getElementAt(i);
          if (o instanceof LessonPartItem)
            alTests.add(((LessonPartItem)o).sDisplayName);
        }
      else if (c instanceof Container)
        parts((Container)c, alTests);
  }

  @Test
  public void certificationMailsTheResults() throws Exception
  {
    File fMail = Files.createTempDirectory("skemail").toFile();
    // The client is given whatever port the receiver reports through getPort.
    srMail = new SmtpReceiver(0, fMail);
    new Thread(srMail).start();
    ManagePassword mp = new ManagePassword();
    // Every mail setting but the port is given encoded with ManagePassword.
    login("Certification=true", "CertificationMailPort=" + srMail.getPort(),
          "CertificationMailHost=" + mp.Encode("localhost"), "CertificationMailID=" + mp.Encode("certify"),
          "CertificationMailPwd=" + mp.Encode("certify"), "CertificationMailTo=" + mp.Encode("results@localhost"),
          "CertificationMailFrom=" + mp.Encode("evaluator@localhost"), "CertificationDistributor=" + mp.Encode("Test Centre"));
    SkillEvaluatorPanel sep = startTest();
    type(sep, sep.TestData.Stimulus[0] + "\n");
    // Compared with the resource key exactly as spelled there.
    assertTrue(ClientHarness.waitFor(() -> RES.s("Test details have been sent to the certificastion site").equals(h.dialogText()), 15000));
    File[] faMail = fMail.listFiles();
    assertEquals(1, faMail.length);
    String sMail = new String(Files.readAllBytes(faMail[0].toPath()));
    assertTrue(sMail.contains("X-Auth-User: certify"));
    // P1..P11, each "Pn=<encoded>;"
    String[] saFields = new String[12];
    // Values are uppercase hex.
    Matcher m = Pattern.compile("P([0-9]+)=([0-9A-F]+);").matcher(sMail);
    while (m.find())
      saFields[Integer.parseInt(m.group(1))] = mp.Decode(m.group(2));
    assertEquals("Candidate One", saFields[1]);
    assertEquals("CANDIDATE1", saFields[2]);
    assertEquals("Test Centre", saFields[8]);
    // the ADMINISTRATOR's FullName, split at '-'
    assertEquals("Riverside School", saFields[9]);
    assertEquals("Main Campus", saFields[10]);
    assertTrue(saFields[11].matches("[0-9]+"));
    h.click("OK");
    assertTrue(ClientHarness.waitFor(() -> h.panel.iCurrentPanel == ClientPanel.PANEL_OPTIONS, 5000));
    // Files first: the directory delete only succeeds when it is empty.
    for (File f : faMail)
      f.delete();
    fMail.delete();
  }
}
