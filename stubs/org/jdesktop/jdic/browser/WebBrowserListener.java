/*
 * Stand-in for org.jdesktop.jdic.browser.WebBrowserListener, the listener of the JDIC native web
 * browser. Only the events the client's HTMLPanel implements.
 */
package org.jdesktop.jdic.browser;

import java.util.EventListener;

public interface WebBrowserListener extends EventListener
{
  void initializationCompleted(WebBrowserEvent e);

  void titleChange(WebBrowserEvent e);

  void statusTextChange(WebBrowserEvent e);

  void downloadStarted(WebBrowserEvent e);

  void downloadCompleted(WebBrowserEvent e);

  void downloadError(WebBrowserEvent e);

  void downloadProgress(WebBrowserEvent e);

  void documentCompleted(WebBrowserEvent e);

  void windowClose(WebBrowserEvent e);
}
