/*
 * Stand-in for the web browser that hosts tq.client.Applet: no browser loads applets any more.
 * It plays the HTML page: the applet parameters come from the command line as name=value
 * (InstLogo, InstTime, Product, BackColour, loginid, password, fullname, course, lesson, part,
 * scorm), the code base is the working folder (install/), the applet sits in a Frame and gets
 * init() and start(). With scorm=true the page's script answers GetLoginID, GetFullName and
 * GetPassword from loginid, fullname and password; the calls the page received are printed when
 * the window closes, or whenever a line is entered on standard input.
 */
package tq.host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import netscape.javascript.JSObject;

public class AppletHost implements AppletStub, AppletContext
{
  private final Map<String, String> hmParameters = new HashMap<String, String>();
  private final URL urlCodeBase;
  private final Applet applet;

  /** aArgs: the applet parameters as name=value; urlCodeBase: the installation folder. */
  public AppletHost(Applet applet, String[] aArgs, URL urlCodeBase)
  {
    this.applet = applet;
    for (int i = 0; i < aArgs.length; i++)
    {
      int iEquals = aArgs[i].indexOf('=');
      if (iEquals > 0)
      {
        hmParameters.put(aArgs[i].substring(0, iEquals).toLowerCase(), aArgs[i].substring(iEquals + 1));
      }
    }
    this.urlCodeBase = urlCodeBase;
    applet.setStub(this);
  }

  /** The page's script bridge with the answers of the login functions set. */
  public JSObject preparePage()
  {
    JSObject jsWindow = JSObject.getWindow(applet);
    jsWindow.setResult("GetLoginID", getParameter("loginid"));
    jsWindow.setResult("GetFullName", getParameter("fullname"));
    jsWindow.setResult("GetPassword", getParameter("password"));
    return jsWindow;
  }

  /** Shows the applet in a Frame as the browser does: init(), then start(). */
  public Frame open()
  {
    Frame frame = new Frame("Applet host: " + applet.getClass().getName());
    frame.add(applet);
    frame.setSize(1024, 768);
    frame.setVisible(true);
    applet.init();
    applet.start();
    frame.validate();
    return frame;
  }

  public static void main(String[] aArgs) throws Exception
  {
    final tq.client.Applet applet = new tq.client.Applet();
    AppletHost host = new AppletHost(applet, aArgs, new File("").getAbsoluteFile().toURI().toURL());
    final JSObject jsWindow = "true".equalsIgnoreCase(host.getParameter("scorm")) ? host.preparePage() : null;

    host.open().addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        applet.stop();
        applet.destroy();
        printCalls(jsWindow);
        System.exit(0);
      }
    });

    BufferedReader brIn = new BufferedReader(new InputStreamReader(System.in));
    while (brIn.readLine() != null)
    {
      printCalls(jsWindow);
    }
  }

  static void printCalls(JSObject jsWindow)
  {
    if (jsWindow != null)
    {
      for (Iterator<String> it = jsWindow.getCalls().iterator(); it.hasNext();)
      {
        System.out.println("page call: " + it.next());
      }
    }
  }

  public boolean isActive()
  {
    // Always true, also before start() and after stop(), unlike a browser.
    return true;
  }

  public URL getDocumentBase()
  {
    // A browser gives the HTML page's address; here it is the code base.
    return urlCodeBase;
  }

  public URL getCodeBase()
  {
    return urlCodeBase;
  }

  /** HTML parameter names are not case sensitive. */
  public String getParameter(String sName)
  {
    return hmParameters.get(sName.toLowerCase());
  }

  public AppletContext getAppletContext()
  {
    return this;
  }

  public void appletResize(int iWidth, int iHeight)
  {
  }

  public AudioClip getAudioClip(URL url)
  {
    return Applet.newAudioClip(url);
  }

  public Image getImage(URL url)
  {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public Applet getApplet(String sName)
  {
    return null;
  }

  public Enumeration<Applet> getApplets()
  {
    return Collections.enumeration(Collections.singletonList(applet));
  }

  public void showDocument(URL url)
  {
    showDocument(url, "_self");
  }

  /** The host has no browser window to open: it prints the address. */
  public void showDocument(URL url, String sTarget)
  {
    System.out.println("showDocument: " + url + " (" + sTarget + ")");
  }

  public void showStatus(String sStatus)
  {
    System.out.println("status: " + sStatus);
  }

  /**
   * Streams are neither kept nor returned, unlike a browser's AppletContext.
   */
  public void setStream(String sKey, InputStream isStream)
  {
  }

  public InputStream getStream(String sKey)
  {
    return null;
  }

  public Iterator<String> getStreamKeys()
  {
    return Collections.<String>emptyList().iterator();
  }
}
