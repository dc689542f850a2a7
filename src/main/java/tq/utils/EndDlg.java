package tq.utils;

import java.awt.Dialog;

import javax.swing.SwingUtilities;

/**
 * Closes a dialog on its own thread, so the caller's handler can finish first: hides it if still
 * visible, then disposes it. The dialog's fields are left as they are.
 */
public class EndDlg extends Thread
{
  private Dialog dlgTarget;

  public EndDlg(Dialog dlg)
  {
    dlgTarget = dlg;
  }

  public void run()
  {
    try
    {
      // Start it with start(). Called as run() on the event thread, invokeAndWait throws an Error.
      SwingUtilities.invokeAndWait(() ->
      {
        if (dlgTarget.isVisible())
          dlgTarget.setVisible(false);
        dlgTarget.dispose();
      });
    }
    catch (Exception e)
    {
      // Failures are only logged; the dialog may stay open.
      TQDebug.printStackTrace(e);
    }
  }
}
