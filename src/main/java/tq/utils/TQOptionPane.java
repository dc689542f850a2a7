package tq.utils;

import java.awt.Component;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The client's message boxes. Each call blocks until the box is closed and may be made from any
 * thread; off the event thread the box is shown there with invokeAndWait.
 */
@SuppressWarnings({ "deprecation", "removal" })
public class TQOptionPane
{
  /** True in applet mode: the boxes belong to ParentAsApplet, otherwise to ParentAsFrame. */
  public static boolean bIsApplet = false;
  // Read only while bIsApplet is true.
  public static JApplet ParentAsApplet = null;
  /** The main window; null before it exists, the boxes are then centred on the screen. */
  public static JFrame ParentAsFrame = null;
  /** True while optionDialog is iconified with the main window; it is then restored with it. */
  public static boolean bIsIconised = false;
  /** A frame holding an iconified message box; this class shows its boxes over the parent, so it stays null. */
  public static Frame optionDialog = null;

  public static void showError(String sMessage, String sTitle)
  {
    show(sMessage, sTitle, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION);
  }

  public static void showInformation(String sMessage, String sTitle)
  {
    show(sMessage, sTitle, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
  }

  /**
   * A Yes/No question.
   * @return JOptionPane.YES_OPTION (0), NO_OPTION (1) or CLOSED_OPTION (-1).
   */
  public static int confirmDialog(String sMessage, String sTitle)
  {
    return show(sMessage, sTitle, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
  }

  private static int show(final String sMessage, final String sTitle, final int iMessageType, final int iOptionType)
  {
    // invokeAndWait throws an Error on the event thread, so the box is shown directly there.
    if (SwingUtilities.isEventDispatchThread())
      return showNow(sMessage, sTitle, iMessageType, iOptionType);
    // The result stays CLOSED_OPTION (-1) if the wait is interrupted or showing the box throws.
    final int[] aiResult = {JOptionPane.CLOSED_OPTION};
    try
    {
      SwingUtilities.invokeAndWait(() -> aiResult[0] = showNow(sMessage, sTitle, iMessageType, iOptionType));
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt flag for the caller; the box result is then CLOSED_OPTION.
      Thread.currentThread().interrupt();
    }
    catch (InvocationTargetException e)
    {
      TQDebug.printStackTrace(e);
    }
    return aiResult[0];
  }

  private static int showNow(String sMessage, String sTitle, int iMessageType, int iOptionType)
  {
    // Every box is also written to the log at INFO.
    TQDebug.TQLogger.info("Message: " + sTitle + ": " + sMessage);
    Component cParent = bIsApplet ? ParentAsApplet : ParentAsFrame;
    JOptionPane opPane = new JOptionPane(sMessage, iMessageType, iOptionType);
    // With a null parent, before the main window exists, the dialog is centred on the screen.
    JDialog dlgBox = opPane.createDialog(cParent, sTitle);
    // Blocks until the box is closed, since the dialog is modal.
    dlgBox.setVisible(true);
    dlgBox.dispose();
    // Without a window manager the owner does not get the keyboard focus back by itself
    Component cLast = (null == dlgBox.getOwner()) ? null : dlgBox.getOwner().getMostRecentFocusOwner();
    if (null != cLast)
      cLast.requestFocus();
    Object oValue = opPane.getValue();
    // Closing the box without a button leaves no Integer value; that is reported as CLOSED_OPTION
    // (-1).
    return (oValue instanceof Integer) ? ((Integer) oValue).intValue() : JOptionPane.CLOSED_OPTION;
  }
}
