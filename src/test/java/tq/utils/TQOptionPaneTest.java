/*
 * Tests that TQOptionPane's dialogs work when called from a thread other than the event thread.
 * pressLater starts a helper thread that finds the open dialog's button by its text and clicks it.
 * The dialog call then returns the option that button stands for.
 */
package tq.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Assume;
import org.junit.Test;

public class TQOptionPaneTest
{
  /** Presses the button with the given text in the first message box that shows up. */
  private static Thread pressLater(final String sButton)
  {
    // Polls up to 200 times, 50 ms apart, which is about ten seconds, for a showing dialog.
    Thread t = new Thread(() ->
    {
      for (int i = 0; i < 200; i++)
      {
        // A one-element array, because the lambda can only capture effectively final variables.
        final AbstractButton[] ab = new AbstractButton[1];
        try
        {
          // Windows are searched and the button clicked on the event thread, where Swing
          // components must be used.
          SwingUtilities.invokeAndWait(() ->
          {
            for (Window w : Window.getWindows())
              if ( (w instanceof JDialog) && w.isShowing() && (null == ab[0]) )
                ab[0] = find((JDialog) w, sButton);
            if (null != ab[0])
              ab[0].doClick();
          });
          // Stops polling once one button has been pressed.
          if (null != ab[0])
            return;
          Thread.sleep(50);
        }
        catch (Exception e)
        {
          // An interrupt or a failure inside invokeAndWait ends the polling.
          return;
        }
      }
    });
    t.start();
    return t;
  }

  /**
   * Searches depth-first through nested containers and returns the first button whose text
   * matches, or null.
   */
  private static AbstractButton find(Container c, String sText)
  {
    for (Component child : c.getComponents())
    {
      if ( (child instanceof AbstractButton) && sText.equals(((AbstractButton) child).getText()) )
        return (AbstractButton) child;
      if (child instanceof Container)
      {
        AbstractButton ab = find((Container) child, sText);
        if (null != ab)
          return ab;
      }
    }
    return null;
  }

  @Test
  public void confirmOffTheEventThreadReturnsTheButtonPressed() throws Exception
  {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    // The dialog call blocks this thread, so it must not be the event thread that pressLater's
    // clicks run on.
    assertFalse(SwingUtilities.isEventDispatchThread());
    // Button texts come from UIManager so that they match whatever language the look and feel
    // uses.
    pressLater(UIManager.getString("OptionPane.noButtonText"));
    assertEquals(JOptionPane.NO_OPTION, TQOptionPane.confirmDialog("Question?", "Title"));
    pressLater(UIManager.getString("OptionPane.yesButtonText"));
    assertEquals(JOptionPane.YES_OPTION, TQOptionPane.confirmDialog("Question?", "Title"));
    // showError returns nothing, so the test instead checks that the pressing thread finished.
    Thread t = pressLater(UIManager.getString("OptionPane.okButtonText"));
    TQOptionPane.showError("Line 1\nLine 2", "Title");
    t.join(1000);
    assertFalse(t.isAlive());
  }
}
