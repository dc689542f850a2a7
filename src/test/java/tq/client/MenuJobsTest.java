/*
 * Runs the client's menus end to end through a ClientHarness. Each test opens a dialog with menu
 * or menuLater, waits for it with waitShowing, picks list rows with select, presses buttons
 * through the harness, and then checks the panel's fields, the frame title, the status bar or
 * database rows. The static helpers walk Swing's component tree: find searches depth first,
 * showing scans every window of a class, and question reads the message of whichever JOptionPane
 * is showing. Lesson starts ask a chain of message boxes (jump to the intro, licence refusal,
 * evaluation offer), and startLessonTwo must answer them in the order the client asks. Each test
 * starts its own harness, and tearDown stops it.
 */
package tq.client;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.function.Predicate;

import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import tq.utils.AboutBox;
import tq.utils.ColourButton;
import tq.utils.CourseUnit;
import tq.utils.LessonItem;
import tq.utils.LessonPartItem;
import tq.utils.ProductList;
import tq.utils.ProductUnit;
import tq.utils.RES;
import tq.utils.TQHelp;

/** The start screen, Choose Course, Choose Lesson, Help and message box jobs, run through the client's menus. */
public class MenuJobsTest
{
  /**
   * The harness of the running test; tearDown stops it if start succeeded.
   */
  private ClientHarness h;

  @After
  public void tearDown() throws Exception
  {
    if (h != null)
      h.stop();
  }

  @Test
  public void loginReachesTheOptionPanelWithButtonsAndMenus() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    assertTrue(ClientHarness.waitFor(() -> ("Student One " + RES.s("logged in")).equals(h.panel.statusBar.getText()), 5000));
    int[] iButtons = new int[1];
    // The predicate counts each showing, enabled ColourButton and always returns false (a positive
    // count is never below 0), so find visits the whole tree instead of stopping at the first
    // button.
    find(h.panel.olPanel, c -> c instanceof ColourButton && c.isShowing() && c.isEnabled() && ++iButtons[0] < 0);
    assertTrue(iButtons[0] >= 6);
    // The second menu, the one with the Choose and Start items; each such item must be enabled,
    // and its text serves as the failure message.
    JMenu jmLesson = h.frame.getJMenuBar().getMenu(1);
    for (int i = 0; i < jmLesson.getItemCount(); i++)
      if (jmLesson.getItem(i).getText().startsWith("Choose") || jmLesson.getItem(i).getText().startsWith("Start"))
        assertTrue(jmLesson.getItem(i).getText(), jmLesson.getItem(i).isEnabled());
  }

  @Test
  public void chooseCourseUpdatesTitleAndLessonsThenOpensChooseLesson() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    // menuLater queues the menu action, so this thread can go on to wait for and drive the dialog
    // it opens.
    h.menuLater("Lesson", "Choose Course");
    Window wCourses = waitShowing(ProductCourse.class);
    select(wCourses, o -> o instanceof CourseUnit && "WEB".equals(((CourseUnit) o).sShortName));
    h.click("OK");
    // OK in Choose Course goes straight on to Choose Lesson.
    assertNotNull(waitShowing(LessonPart.class));
    assertTrue(h.frame.getTitle().endsWith(": Web Course"));
    assertEquals("html", h.panel.ciCourse.sCourseType);
    // The chosen course is also stored as the account's LastCourseUsed.
    assertEquals("WEB", h.rows("SELECT LastCourseUsed FROM TQAccounts WHERE LoginID=?", "STUDENT1").get(0)[0]);
    // Closes the Choose Lesson dialog that OK opened.
    h.click("Cancel");
  }

  @Test
  public void chooseLessonCancelLeavesThingsAsTheyWere() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    Object oPart = h.panel.lpiCurrentPart;
    h.menuLater("Lesson", "Choose Lesson");
    select(waitShowing(LessonPart.class), o -> o instanceof LessonItem && "2".equals(((LessonItem) o).sShortName));
    h.click("Cancel");
    assertTrue(ClientHarness.waitFor(() -> showing(LessonPart.class) == null, 5000));
    // Gives any late start a moment, so the checks below would see it.
    Thread.sleep(500);
    // assertSame checks identity: the panel still holds the very same part object, not a newly
    // loaded equal one.
    assertSame(oPart, h.panel.lpiCurrentPart);
    assertNull(h.panel.tqPanel);
    assertEquals(ClientPanel.PANEL_OPTIONS, h.panel.iCurrentPanel);
  }

  @Test
  public void chooseLessonOkStartsTheChosenPartThroughTheLicenceCheck() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    startLessonTwo(LessonPart.class);
    // The lesson's start through the jump is the part with ID 3.
    assertEquals(3, h.panel.lpiCurrentPart.iPartID);
  }

  @Test
  public void lessonOnlySelectorStartsTheLessonsFirstPart() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    // With the parts list off, Choose Lesson opens LessonOnlySelector instead of LessonPart.
    h.panel.ciCourse.bShowPartsList = false; // as lessons.xml showParts="false" gives
    startLessonTwo(LessonOnlySelector.class);
    assertEquals(3, h.panel.lpiCurrentPart.iPartID);
    assertTrue(ClientHarness.waitFor(() -> "Lesson 2".equals(h.panel.statusBar.getText()), 5000));
  }

  /**
   * OK with no lesson or part to take (a lesson without selectable parts, no row selected) and OK
   * after declining the jump leave the selector open; its close box then starts nothing.
   */
  @Test
  public void selectorsStartNothingWithoutAChoiceOrAfterADeclinedJump() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    // Index 1 is lesson 2; none of its parts can be chosen after the loop.
    LessonItem liTwo = (LessonItem) h.panel.ciCourse.alLessons.get(1);
    for (Object o : liTwo.alLessonParts)
      ((LessonPartItem) o).bSelectable = false;   // as lesson.xml without selectable="true" gives
    h.menuLater("Lesson", "Choose Lesson");
    Window w = waitShowing(LessonPart.class);
    select(w, o -> o == liTwo);
    // Lesson 2 is selected but has no selectable part, so OK has nothing to start.
    closeBoxStartsNothing(w, true);

    h.panel.ciCourse.bShowPartsList = false;
    h.menuLater("Lesson", "Choose Lesson");
    Window wOnly = waitShowing(LessonOnlySelector.class);
    // The lesson-only selector is left with no row selected before OK.
    SwingUtilities.invokeAndWait(((JList<?>) find(wOnly, c -> c instanceof JList))::clearSelection);
    closeBoxStartsNothing(wOnly, true);

    h.menuLater("Lesson", "Choose Lesson");
    Window wJump = waitShowing(LessonOnlySelector.class);
    select(wJump, o -> o == liTwo);
    h.click("OK");
    assertTrue(ClientHarness.waitFor(() -> RES.s("start with intro").equals(question()), 10000));
    h.click("No");
    // OK was already pressed before the declined jump, so only the stay-open and close-box checks
    // run.
    closeBoxStartsNothing(wJump, false);
  }

  /** Presses OK (if bOk), checks that the selector stays open, closes it by its close box: nothing starts. */
  private void closeBoxStartsNothing(Window w, boolean bOk) throws Exception
  {
    // Kept so the checks after closing can see whether the panel moved to another lesson or part.
    Object oLesson = h.panel.liCurrentLesson, oPart = h.panel.lpiCurrentPart;
    if (bOk)
      h.click("OK");
    // Gives OK time to act; the selector must still be open afterwards.
    Thread.sleep(500);
    assertTrue(w.isShowing());
    // A WINDOW_CLOSING event, sent on the event thread, is what the close box sends.
    SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    assertTrue(ClientHarness.waitFor(() -> !w.isShowing(), 5000));
    // Waits so that a lesson start or a message box caused by closing would show before the
    // checks.
    Thread.sleep(1000);
    assertNull(question());
    assertSame(oLesson, h.panel.liCurrentLesson);
    assertSame(oPart, h.panel.lpiCurrentPart);
    assertNull(h.panel.tqPanel);
  }

  /** A product whose courses are all hidden (type 2), preselected or chosen, gives an empty course list; OK waits, Cancel closes. */
  @Test
  public void chooseCourseWithOnlyHiddenCourses() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    ProductUnit puShown = h.panel.currentProduct, puHidden = new ProductUnit();
    CourseUnit cuHidden = new CourseUnit();
    // The chained assignment gives all four names the same value, "Hidden".
    puHidden.sShortName = puHidden.sDisplayName = cuHidden.sShortName = cuHidden.sDisplayName = "Hidden";
    cuHidden.iType = 2;
    puHidden.alCourses.add(cuHidden);
    ProductList plBoth = new ProductList();
    plBoth.alProducts.add(puShown);
    plBoth.alProducts.add(puHidden);
    // with no product on the command line the product list is shown: choose the hidden one
    int[] iCourses = new int[1];
    // The dialog is built directly on the event thread with a two-product list, the shown product
    // preselected.
    SwingUtilities.invokeAndWait(() ->
    {
      ProductCourse pc = new ProductCourse(h.panel, h.frame, false, null, plBoth, puShown, h.panel.currentCourse);
      ArrayList<JList> alLists = ClientHarness.all(pc, JList.class);
      // The first list holds the products; row 1 is the hidden product, and choosing it fills the
      // second list with its courses.
      alLists.get(0).setSelectedIndex(1);
      iCourses[0] = alLists.get(1).getModel().getSize();
      // Disposed at once, since only the course count was needed.
      pc.dispose();
    });
    assertEquals(0, iCourses[0]);

    // Now the current product's courses are all hidden too, so the Choose Course opened from the
    // menu also lists none.
    for (Object o : puShown.alCourses)
      ((CourseUnit) o).iType = 2;
    h.menuLater("Lesson", "Choose Course");
    Window w = waitShowing(ProductCourse.class);
    assertEquals(0, ((JList<?>) find(w, c -> c instanceof JList)).getModel().getSize());
    h.click("OK");
    Thread.sleep(500);
    // OK with no course chosen leaves the dialog open; only Cancel closes it.
    assertTrue(w.isShowing());
    h.click("Cancel");
    assertTrue(ClientHarness.waitFor(() -> !w.isShowing(), 5000));
  }

  @Test
  public void helpWebsiteAndAbout() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    h.menu("Help", "Program Help");
    assertTrue(ClientHarness.waitFor(() -> TQHelp.mainHB.isDisplayed()
        && h.panel.sHelpPage.equals(TQHelp.mainHB.getCurrentID().getIDString()), 10000));
    SwingUtilities.invokeAndWait(() -> TQHelp.mainHB.setDisplayed(false));
    // Website: the address the menu hands to BrowserLauncher (its commands: TQHelpTest; nothing is launched)
    Field fAddress = ClientPanel.class.getDeclaredField("sWebSiteAddress");
    fAddress.setAccessible(true);
    assertEquals("http", new URI((String) fAddress.get(null)).getScheme());
    // About: the last Help item, without the product's name written here
    JMenu jmHelp = h.frame.getJMenuBar().getMenu(2);
    h.menuLater("Help", jmHelp.getItem(jmHelp.getItemCount() - 1).getText());
    Window wAbout = waitShowing(AboutBox.class);
    assertNotNull(find(wAbout, c -> c instanceof javax.swing.JLabel && RES.s("TQClientCopyright").equals(((javax.swing.JLabel) c).getText())));
    assertNotNull(find(wAbout, c -> c instanceof JTextArea && RES.s("TQClientDescription").equals(((JTextArea) c).getText())));
    // The About box's button shows the resource text for OK.
    h.click(RES.s("OK"));
    assertTrue(ClientHarness.waitFor(() -> showing(AboutBox.class) == null, 5000));
  }

  @Test
  public void messageBoxReturnsTheButtonPressed() throws Exception
  {
    h = ClientHarness.start("STUDENT1", "student1", "Student One");
    h.menu("Lesson", "Start Course");
    // The client refuses the licence first; the evaluation offer follows.
    h.click("OK");   // the licence refusal
    assertTrue(ClientHarness.waitFor(() -> RES.s("Would you like to run the full evaluation?").equals(question()), 10000));
    h.click("No");
    // Declining the evaluation leaves no lesson panel; the option panel is showing again and the
    // first Lesson menu item is enabled.
    assertTrue(ClientHarness.waitFor(() -> h.panel.tqPanel == null && h.panel.olPanel.isShowing()
        && h.frame.getJMenuBar().getMenu(1).getItem(0).isEnabled(), 10000));
  }

  /** Chooses lesson 2 in the selector, accepts the jump, the refusal and the evaluation offer; waits for the lesson screen. */
  private void startLessonTwo(Class<? extends Window> cSelector) throws Exception
  {
    h.menuLater("Lesson", "Choose Lesson");
    select(waitShowing(cSelector), o -> o instanceof LessonItem && "2".equals(((LessonItem) o).sShortName));
    h.click("OK");
    assertTrue(ClientHarness.waitFor(() -> RES.s("start with intro").equals(question()), 10000));
    h.click("Yes");
    // Yes to the jump closes the selector before the licence refusal appears.
    assertTrue(ClientHarness.waitFor(() -> showing(cSelector) == null, 5000));
    h.click("OK");   // the licence refusal
    assertTrue(ClientHarness.waitFor(() -> RES.s("Do you want to run this part only as an evaluation?").equals(question()), 10000));
    h.click("Yes");
    // The lesson screen is ready once tqPanel exists and iCurrentPanel is 2.
    assertTrue(ClientHarness.waitFor(() -> h.panel.tqPanel != null && h.panel.iCurrentPanel == 2, 10000));
  }

  /**
   * Returns the first showing window of the class, or null if there is none.
   */
  private static Window showing(Class<? extends Window> c)
  {
    for (Window w : Window.getWindows())
      if (c.isInstance(w) && w.isShowing())
        return w;
    return null;
  }

  private static Window waitShowing(Class<? extends Window> c)
  {
    // The class's simple name is the failure message if no such window shows within 10 s.
    assertTrue(c.getSimpleName(), ClientHarness.waitFor(() -> showing(c) != null, 10000));
    return showing(c);
  }

  /** The message of a showing message box, or null (h.dialogText() may see the selector behind it). */
  private static String question()
  {
    for (Window w : Window.getWindows())
    {
      // Only showing windows are searched, so a hidden message box left over from an earlier
      // answer is skipped.
      Component c = w.isShowing() ? find((Container) w, cc -> cc instanceof JOptionPane) : null;
      if (c != null)
        return String.valueOf(((JOptionPane) c).getMessage());
    }
    return null;
  }

  /**
   * Depth first and parent before children; returns the first component that matches, or null.
   */
  private static Component find(Container cParent, Predicate<Component> p)
  {
    for (Component c : cParent.getComponents())
    {
      if (p.test(c))
        return c;
      Component cFound = (c instanceof Container) ? find((Container) c, p) : null;
      if (cFound != null)
        return cFound;
    }
    return null;
  }

  /** Selects, on the event thread, the first list row of the window that matches. */
  private static void select(Window w, Predicate<Object> p) throws Exception
  {
    // A one-element array, so the lambda can record a find.
    boolean[] bFound = new boolean[1];
    // find serves only as a tree walk here: the predicate searches the model of each JList and
    // returns true once a row is selected, which stops the walk.
    SwingUtilities.invokeAndWait(() -> find(w, c ->
    {
      ListModel<?> lm = (c instanceof JList) ? ((JList<?>) c).getModel() : null;
      // Stops at the first matching row, so at most one row in one list is selected.
      for (int i = 0; lm != null && !bFound[0] && i < lm.getSize(); i++)
        if (p.test(lm.getElementAt(i)))
        {
          ((JList<?>) c).setSelectedIndex(i);
          bFound[0] = true;
        }
      return bFound[0];
    }));
    // Fails the test when no list in the window holds a matching row.
    assertTrue(bFound[0]);
  }
}
