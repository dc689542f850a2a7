package tq.utils;

import java.awt.Container;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base of the client's main panels.
 */
@SuppressWarnings("serial")
public class ClientBasePanel extends JPanel
{
  /**
   * Lays the panel out and paints it at once through its own paint. Safe from any thread:
   * off the event thread the work is posted to it. Does nothing while the panel is not displayable.
   */
  public void repaintNow()
  {
    if (!SwingUtilities.isEventDispatchThread())
    {
      // This re-enters on the event thread later, so the caller returns before any painting.
      SwingUtilities.invokeLater(this::repaintNow);
      return;
    }
    if (!isDisplayable())
      return;
    // The parent is validated so that it lays out this panel's own bounds.
    Container cParent = getParent();
    if (null != cParent)
      cParent.validate();
    else
      validate();
    // Paints synchronously instead of queueing a repaint.
    paintImmediately(0, 0, getWidth(), getHeight());
  }
}
