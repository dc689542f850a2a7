/*
 * Stand-in for org.jdesktop.jdic.browser.BrowserEngineManager, which chooses the native browser
 * engine (IE, WebKit or Mozilla) behind JDIC's web browser. Every engine is the same plain Swing
 * browser here: a JEditorPane in a JScrollPane that loads the URL, follows links and submits plain
 * forms (a GET to a local file page loads that page). Only the members the client's HTMLPanel uses;
 * getActiveEngine returns the manager itself, which makes the browsers.
 */
package org.jdesktop.jdic.browser;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTMLEditorKit;

public class BrowserEngineManager
{
  public static final String IE = "Internet Explorer";
  public static final String MOZILLA = "Mozilla";
  public static final String WEBKIT = "WebKit";

  private static final Logger logger = Logger.getLogger(BrowserEngineManager.class.getName());
  private static BrowserEngineManager bemInstance;
  private String sActiveEngine = MOZILLA;

  public static synchronized BrowserEngineManager instance()
  {
    if(bemInstance == null)
    {
      bemInstance = new BrowserEngineManager();
    }
    return bemInstance;
  }

  public void setActiveEngine(String fp_sEngine)
  {
    // Only logged: every engine gives the same Swing browser, where JDIC switches the native
    // engine.
    sActiveEngine = fp_sEngine;
  }

  public BrowserEngineManager getActiveEngine()
  {
    return this;
  }

  /** Makes a new browser of the active engine. */
  public IWebBrowser getWebBrowser()
  {
    logger.fine("Browser engine " + sActiveEngine);
    return new SwingBrowser();
  }

  /** The Swing browser every engine stands for. */
  private static class SwingBrowser implements IWebBrowser
  {
    private final JEditorPane epPage = new JEditorPane();
    private final JScrollPane spPage = new JScrollPane(epPage);
    private final List<WebBrowserListener> alListeners = new ArrayList<WebBrowserListener>();

    SwingBrowser()
    {
      HTMLEditorKit kit = new HTMLEditorKit();
      kit.setAutoFormSubmission(false);
      epPage.setEditorKitForContentType("text/html", kit);
      epPage.setContentType("text/html");
      epPage.setEditable(false);
      epPage.addHyperlinkListener(e -> {
        if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null)
        {
          URL url = e.getURL();
          if(e instanceof FormSubmitEvent && "file".equals(url.getProtocol()))
          {
            // A local file page has no server to take the form data: load the page alone
            try
            {
              url = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
            }
            catch(IOException ex)
            {
              logger.warning(ex.toString());
            }
          }
          setURL(url);
        }
      });
      // Only documentCompleted and downloadError ever fire here; JDIC also reports title, status
      // and download events.
      epPage.addPropertyChangeListener("page", e -> {
        for(WebBrowserListener l : new ArrayList<WebBrowserListener>(alListeners))
        {
          l.documentCompleted(new WebBrowserEvent(this));
        }
      });
    }

    public void setURL(URL fp_URL)
    {
      try
      {
        epPage.setPage(fp_URL);
      }
      catch(IOException e)
      {
        logger.warning("Cannot load " + fp_URL + ": " + e);
        for(WebBrowserListener l : new ArrayList<WebBrowserListener>(alListeners))
        {
          l.downloadError(new WebBrowserEvent(this));
        }
      }
    }

    public String getContent()
    {
      return epPage.getPage() == null ? null : epPage.getText();
    }

    public void stop()
    {
      // Drops a page still loading by showing an empty document
      epPage.setDocument(epPage.getEditorKit().createDefaultDocument());
    }

    public Component asComponent()
    {
      return spPage;
    }

    public void addWebBrowserListener(WebBrowserListener fp_Listener)
    {
      alListeners.add(fp_Listener);
    }
  }
}
