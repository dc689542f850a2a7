/*
 * Stand-in for org.jdesktop.jdic.browser.WebBrowserEvent, the event of the JDIC native web browser.
 * Carries only its source browser.
 */
package org.jdesktop.jdic.browser;

import java.util.EventObject;

public class WebBrowserEvent extends EventObject
{
  public WebBrowserEvent(IWebBrowser fp_Source)
  {
    super(fp_Source);
  }
}
