/*
 * Stand-in for org.jdesktop.jdic.browser.IWebBrowser, the JDIC native web browser. Only the members
 * the client's HTMLPanel uses; BrowserEngineManager hands out a plain Swing implementation.
 */
package org.jdesktop.jdic.browser;

import java.awt.Component;
import java.net.URL;

public interface IWebBrowser
{
  /** Loads the page at the URL. */
  void setURL(URL fp_URL);

  /** Returns the HTML text of the page shown, or null when none is shown. */
  String getContent();

  /** Stops loading the current page. */
  void stop();

  /** Returns the component that shows the pages. */
  Component asComponent();

  void addWebBrowserListener(WebBrowserListener fp_Listener);
}
