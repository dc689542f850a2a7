/*
 * Stand-in for netscape.javascript.JSObject, the web page's script bridge that a browser hands to
 * an applet. No browser hosts applets any more, so the host program (tq.host.AppletHost) plays the
 * page: it gives the answers of the page's script functions with setResult, and reads back the
 * calls that the client made with getCalls. Built and run with --limit-modules java.se so that
 * this class, and not the JDK's jdk.jsobject module, is loaded.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSObject
{
  private static final Map<Applet, JSObject> hmWindows = new HashMap<Applet, JSObject>();

  private final Map<String, Object> hmResults = new HashMap<String, Object>();
  private final List<String> alCalls = new ArrayList<String>();

  /** The page window of the applet; the same object for every call with that applet. */
  public static synchronized JSObject getWindow(Applet applet)
  {
    JSObject jsWindow = hmWindows.get(applet);
    if (jsWindow == null)
    {
      jsWindow = new JSObject();
      hmWindows.put(applet, jsWindow);
    }
    return jsWindow;
  }

  /** Calls the page function sName: records the call and returns what the host set for it. */
  public synchronized Object call(String sName, Object[] aArgs)
  {
    alCalls.add(sName + (aArgs == null ? "()" : Arrays.toString(aArgs)));
    // Unset names give null; the browser's bridge instead runs the page's script function.
    return hmResults.get(sName);
  }

  /** Sets what the page function sName answers. */
  public synchronized void setResult(String sName, Object oValue)
  {
    hmResults.put(sName, oValue);
  }

  /** The calls received so far, each as name[arguments]. */
  public synchronized List<String> getCalls()
  {
    return new ArrayList<String>(alCalls);
  }
}
