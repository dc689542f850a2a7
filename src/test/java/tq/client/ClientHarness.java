package tq.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;

import tq.TQServerConnection.TestServer;
import tq.utils.ConfigFile;
import tq.utils.RES;
import tq.utils.TQOptionPane;

/**
 * Runs the client as App does, against a TestServer, for tests of whole jobs (working dir install/).
 * <pre>
 * ClientHarness h = ClientHarness.start("STUDENT1", "student1", "Student One", "autorun.speed=2");
 *     // server + JFrame with a ClientPanel, auto-logged in, option panel shown; extra tq.properties lines
 * h.panel, h.frame, h.server           the ClientPanel, its frame, the TestServer (h.server.fDir holds tq.db)
 * ClientHarness.sProduct = "TSKE"     the -p product of the next start() (default TTUT)
 * h.menu("Lesson", "Start Course")     clicks a menu item by its texts and waits for its action
 * h.menuLater("File", "Proficiency Statement")   the same from its own thread, for items that open a modal dialog
 * h.startCourse()                      Start Course, OK to "No licenses", Yes to the evaluation; waits for the lesson
 * h.click("Yes")                       waits for a showing button with that text (dialogs first) and clicks it
 * h.dialogText()                       the message of the visible dialog, or null
 * ClientHarness.component(cParent, JTable.class)  first such component inside cParent, or null
 * h.type("fj\n")                       key events to the lesson panel ('\n' = Enter)
 * h.rows("SELECT ... WHERE LoginID=?", "STUDENT1")   rows of the server's database (String[] each)
 * ClientHarness.waitFor(() -> cond, ms)  polls until true; false on timeout
 * h.stop()                             ends the lesson, closes the windows, stops the server
 * dialog(LicenceDlg.class)             the newest showing dialog that is or holds one (waits); all(cParent, JTable.class)
 * fill(JPasswordField.class, "id", "pw"), press(JPasswordField.class, "OK")   its text fields in order; a button
 * answer("OK")                         presses it in the newest message box and returns the message
 * choose(file)                         picks the file in the open file chooser
 * </pre>
 */
public class ClientHarness
{
  public TestServer server;
  public JFrame frame;
  public ClientPanel panel;
  /** The -p product the next start() uses. */
  public static String sProduct = "TTUT";

  /**
   * Starts a fresh TestServer for each call. With no display the test is skipped rather than
   * failed, since Assume ends it before anything is started.
   */
  public static ClientHarness start(String sLogin, String sPassword, String sFullName, String... saProps) throws Exception
  {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    ClientHarness h = new ClientHarness();
    h.server = TestServer.start();
    // Opened in append mode so the server's own lines stay. autorun.speed=0 comes first, so a
    // caller's "autorun.speed=2" overrides it: on a repeated key, Properties.load keeps the later
    // value.
    try (FileWriter fw = new FileWriter(new File(h.server.fDir, "tq.properties"), true))
    {
      fw.write("autorun.speed=0\n");
      for (String s : saProps)
        fw.write(s + "\n");
    }
    ClientPanel.prepareCodebase(null);
    // the settings of install/tq.properties, with the test server's values over them
    ClientPanel.sConfigFileName = h.server.urlConfig.toString();
    ClientPanel.TQClientProps = new Properties();
    // Read relative to the working directory, so the tests must run from install/; if the file is
    // missing this throws FileNotFoundException.
    try (FileInputStream fis = new FileInputStream("tq.properties"))
    {
      ClientPanel.TQClientProps.load(fis);
    }
    ClientPanel.TQClientProps.load(h.server.urlConfig.openStream());
    // the statics App sets once per run (the ClientPanel constructor sets IsSkillEvaluator for a TSKE product)
    ClientPanel.IsSkillEvaluator = ClientPanel.bIsScorm = ClientPanel.bScormSavedResults = TQOptionPane.bIsApplet = false;
    // Read from sProduct as it is now, so sProduct must be set before start() is called.
    ClientPanel.IsSKECertification = sProduct.equals("TSKE") && "true".equals(ClientPanel.TQClientProps.getProperty("Certification"));
    ConfigFile cfFile = new ConfigFile(ClientPanel.sConfigFileName);
    cfFile.openFile();
    LessonPanel.loadDebugPreferences(cfFile, false);
    ClientPanel.sAutoLoginID = sLogin;
    ClientPanel.sAutoLoginPassword = sPassword;
    ClientPanel.sAutoLoginFullName = sFullName;
    // invokeAndWait, so that h.frame and h.panel are set before the wait below reads them.
    SwingUtilities.invokeAndWait(() ->
    {
      h.frame = new JFrame();
      h.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      h.frame.setSize(1024, 768);
      h.panel = new ClientPanel(h.frame, sProduct, null, false);
      h.frame.getContentPane().add(h.panel);
      h.frame.setVisible(true);
    });
    // the login thread enables the menus (later, on the event thread) just before it shows "... logged in"
    if (!waitFor(() -> h.panel.iCurrentPanel == ClientPanel.PANEL_OPTIONS
        && (h.panel.sUserName + " " + RES.s("logged in")).equals(h.panel.statusBar.getText()), 30000))
      throw new IllegalStateException("client did not reach the option panel");
    return h;
  }

  /** Polls every 50 ms until the condition holds (an exception counts as false); false on timeout. */
  public static boolean waitFor(BooleanSupplier bsCondition, long lMillis)
  {
    // The deadline is fixed once. With lMillis of 0 or less the condition is never tested and the
    // result is false. The condition runs on the calling thread, not the event thread.
    for (long lEnd = System.currentTimeMillis() + lMillis; System.currentTimeMillis() < lEnd; )
    {
      try
      {
        if (bsCondition.getAsBoolean())
          return true;
        Thread.sleep(50);
      }
      catch (RuntimeException | InterruptedException e)
      {
      }
    }
    return false;
  }

  /** Clicks the menu item on the event thread and waits for its action (use menuLater for items that open a modal dialog). */
  public void menu(String sMenu, String sItem) throws Exception
  {
    SwingUtilities.invokeAndWait(() ->
    {
      // Only menus whose text matches are searched. getItem gives null for a separator, hence the
      // null check.
      for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
      {
        JMenu jm = frame.getJMenuBar().getMenu(i);
        for (int j = 0; jm != null && sMenu.equals(jm.getText()) && j < jm.getItemCount(); j++)
          if (jm.getItem(j) != null && sItem.equals(jm.getItem(j).getText()))
          {
            // doClick runs the listeners at once on the event thread, so an item that opens a
            // modal dialog would keep invokeAndWait from returning.
            jm.getItem(j).doClick();
            return;
          }
      }
      // Thrown on the event thread; invokeAndWait hands it back wrapped in an
      // InvocationTargetException.
      throw new IllegalArgumentException("no menu item " + sMenu + " > " + sItem);
    });
  }

  /**
   * The OK and Yes answers must come in this order. The wait needs the same panel number stop()
   * treats as running, and a keystroke to type.
   */
  public void startCourse() throws Exception
  {
    menu("Lesson", "Start Course");
    click("OK");
    click("Yes");
    if (!waitFor(() -> panel.iCurrentPanel == 2 && panel.tqPanel.getLesson().nextKeyStroke() != '\0', 10000))
      throw new IllegalStateException("the lesson did not start");
  }

  /** Waits up to 10 s for a showing button with this text (trimmed), in a dialog first, and clicks it. */
  public void click(String sButton) throws Exception
  {
    // A one-element array, because the lambda cannot assign a local variable.
    AbstractButton[] abFound = new AbstractButton[1];
    // The cast holds because find with bButton true returns only AbstractButtons.
    if (!waitFor(() -> (abFound[0] = (AbstractButton)find(sButton, true)) != null, 10000))
      throw new IllegalStateException("no dialog button " + sButton);
    // invokeLater returns before the click runs, so a button that opens a modal dialog does not
    // block the test.
    SwingUtilities.invokeLater(abFound[0]::doClick);
  }

  /** The message of the visible option dialog (or first label of a visible dialog), or null. */
  public String dialogText()
  {
    // all() lists a parent before its children, so a JOptionPane is found before the labels inside
    // it.
    Component c = find(null, false);
    if (c instanceof JOptionPane)
      return String.valueOf(((JOptionPane)c).getMessage());
    return c == null ? null : ((JLabel)c).getText();
  }

  /**
   * Pass 0 searches showing JDialogs and pass 1 searches other windows, the second pass for
   * buttons only. A null button text becomes "null" and cannot match.
   */
  private static Component find(String sButton, boolean bButton)
  {
    for (int iPass = 0; iPass < (bButton ? 2 : 1); iPass++)
      for (Window w : Window.getWindows())
        if ((w instanceof JDialog) == (iPass == 0) && w.isShowing())
          for (Component c : all(w, Component.class))
            if (bButton ? c instanceof AbstractButton && sButton.equals(String.valueOf(((AbstractButton)c).getText()).trim()) && c.isShowing()
                        : c instanceof JOptionPane || c instanceof JLabel)
              return c;
    return null;
  }

  /**
   * The first match in depth-first order, parent before child.
   */
  public static <T> T component(Container cParent, Class<T> cClass)
  {
    ArrayList<T> alFound = all(cParent, cClass);
    return alFound.isEmpty() ? null : alFound.get(0);
  }

  /** Types into the lesson panel as the keyboard does: Enter on release, other keys as typed. */
  public void type(String sText) throws Exception
  {
    // One event per character with a 30 ms pause, so each key is handled before the next one is
    // sent.
    for (char ch : sText.toCharArray())
    {
      SwingUtilities.invokeAndWait(() ->
      {
        Component c = panel.tqPanel;
        long lNow = System.currentTimeMillis();
        // KeyEvent requires VK_UNDEFINED as the key code of a KEY_TYPED event; Enter is sent as a
        // release with VK_ENTER.
        if (ch == '\n')
          c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, lNow, 0, KeyEvent.VK_ENTER, '\n'));
        else
          c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, lNow, 0, KeyEvent.VK_UNDEFINED, ch));
      });
      Thread.sleep(30);
    }
  }

  /** Rows of a query on the server's database, each a String[] of the columns. */
  public ArrayList<String[]> rows(String sSql, Object... oaParams)
  {
    ArrayList<String[]> alRows = new ArrayList<>();
    // Needs the SQLite JDBC driver. A new connection is made per call, so every poll reads the
    // file again.
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(server.fDir, "tq.db"));
         PreparedStatement ps = c.prepareStatement(sSql))
    {
      // JDBC parameters and columns are numbered from 1.
      for (int i = 0; i < oaParams.length; i++)
        ps.setObject(i + 1, oaParams[i]);
      ResultSet rs = ps.executeQuery();
      int iCols = rs.getMetaData().getColumnCount();
      while (rs.next())
      {
        String[] saRow = new String[iCols];
        for (int i = 0; i < iCols; i++)
          saRow[i] = rs.getString(i + 1);
        alRows.add(saRow);
      }
    }
    catch (java.sql.SQLException e)
    {
      // Unchecked, so rows() can be called inside a waitFor condition, where the exception counts
      // as false.
      throw new IllegalStateException(e);
    }
    return alRows;
  }

  /**
   * Stops the lesson, disposes every window (the frame too), closes the client connection, then
   * stops the server.
   */
  public void stop() throws Exception
  {
    // a running lesson or test is stopped as the user does, so that nothing is left writing afterwards
    if (panel != null && (panel.iCurrentPanel == 2 || panel.iCurrentPanel == 5))
    {
      // invokeLater, because stopping can open a message box. The 5 s wait's result is ignored.
      SwingUtilities.invokeLater(() -> panel.jMenuLessonStop_actionPerformed(null));
      waitFor(() -> panel.iCurrentPanel == ClientPanel.PANEL_OPTIONS, 5000);
    }
    Thread.sleep(300);
    // closing a message box can let a background job open its next one: close windows until none is left for half a second
    long lQuiet = System.currentTimeMillis();
    // The loop ends 500 ms after the last dispose, or at 10 s in all. Example: a box that
    // reappears at 300 ms resets the 500 ms count.
    for (long lEnd = lQuiet + 10000; System.currentTimeMillis() - lQuiet < 500 && System.currentTimeMillis() < lEnd; Thread.sleep(100))
      for (Window w : Window.getWindows())
        if (w.isDisplayable())
        {
          SwingUtilities.invokeAndWait(w::dispose);
          lQuiet = System.currentTimeMillis();
        }
    // The client connection is closed before the server stops.
    if (panel != null && panel.TQServer != null)
      panel.TQServer.close();
    server.stop();
  }

  /** Clicks a menu item on its own thread, for items that open a modal dialog (menu() would wait for it). */
  public void menuLater(String sMenu, String sItem)
  {
    // An exception is only printed, so the test sees it as a dialog that never shows.
    new Thread(() ->
    {
      try
      {
        menu(sMenu, sItem);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }).start();
  }

  // the dialog helpers work on the newest showing dialog, so that a message box can be answered over another dialog

  /** Waits up to 10 s for the newest showing dialog that is, or holds, a kClass component. */
  public static JDialog dialog(Class<?> kClass)
  {
    JDialog[] dFound = new JDialog[1];
    waitFor(() ->
    {
      Window[] wa = Window.getWindows();
      // Scans from the end of getWindows, which is treated as the newest window, and stops at the
      // first match. isInstance on the window itself covers dialog classes.
      for (int i = wa.length - 1; i >= 0 && dFound[0] == null; i--)
        if (wa[i] instanceof JDialog && wa[i].isShowing() && (kClass.isInstance(wa[i]) || !all(wa[i], kClass).isEmpty()))
          dFound[0] = (JDialog)wa[i];
      return dFound[0] != null;
    }, 10000);
    if (dFound[0] == null)
      throw new IllegalStateException("no dialog with " + kClass.getSimpleName());
    return dFound[0];
  }

  /** All kClass components inside cParent, in component order. */
  public static <T> ArrayList<T> all(Container cParent, Class<T> kClass)
  {
    ArrayList<T> alFound = new ArrayList<>();
    // Depth-first, parent before children; cParent itself is not included.
    for (Component c : cParent.getComponents())
    {
      if (kClass.isInstance(c))
        alFound.add(kClass.cast(c));
      if (c instanceof Container)
        alFound.addAll(all((Container)c, kClass));
    }
    return alFound;
  }

  /** Sets the text fields (password fields too) of the dialog(kClass), in order. */
  public static void fill(Class<?> kClass, String... saTexts) throws Exception
  {
    // With fewer texts than fields, the rest keep their text. With more texts, get throws inside
    // invokeAndWait.
    ArrayList<JTextField> alFields = all(dialog(kClass), JTextField.class);
    SwingUtilities.invokeAndWait(() ->
    {
      for (int i = 0; i < saTexts.length; i++)
        alFields.get(i).setText(saTexts[i]);
    });
  }

  /** Clicks the button with this text on the dialog(kClass). */
  public static void press(Class<?> kClass, String sButton)
  {
    // The text must match exactly, with no trim as click() does. The dialog is looked up once and
    // the button is not waited for.
    for (AbstractButton ab : all(dialog(kClass), AbstractButton.class))
      if (sButton.equals(ab.getText()))
      {
        SwingUtilities.invokeLater(ab::doClick);
        return;
      }
    throw new IllegalStateException("no button " + sButton);
  }

  /** Presses sButton on the newest message box, waits for it to close and returns its message. */
  public static String answer(String sButton)
  {
    JDialog d = dialog(JOptionPane.class);
    // The message is read before pressing, because the box closes.
    String sMessage = String.valueOf(component(d, JOptionPane.class).getMessage());
    press(JOptionPane.class, sButton);
    // On timeout the message is still returned.
    waitFor(() -> !d.isShowing(), 10000);
    return sMessage;
  }

  /** Selects f in the open file chooser and approves it. */
  public static void choose(File f)
  {
    JFileChooser fc = component(dialog(JFileChooser.class), JFileChooser.class);
    // approveSelection closes the chooser, so it is left to the event thread.
    SwingUtilities.invokeLater(() ->
    {
      fc.setSelectedFile(f);
      fc.approveSelection();
    });
  }
}
