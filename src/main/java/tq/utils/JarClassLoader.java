package tq.utils;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

/**
 * Loads code shipped in a product folder: its .class tree and every jar in it, with the
 * client's own class loader as parent.
 */
public class JarClassLoader
{
  /**
   * The public static method sMethodName of class sClassName, loaded from the folder sCodeBase
   * (a URL string, "\" or "/" separators); null on any failure.
   */
  public static Method getMethod(String sCodeBase, String sClassName, String sMethodName)
  {
    try
    {
      // Backslashes become "/" so a Windows-style path still parses as a URL.
      String sFolder = sCodeBase.replace('\\', '/');
      // URLClassLoader treats a URL ending in "/" as a folder and any other URL as a jar, so the
      // slash is required.
      if (!sFolder.endsWith("/"))
      {
        sFolder += "/";
      }
      ArrayList<URL> alUrls = new ArrayList<URL>();
      URL urlFolder = new URL(sFolder);
      if ("file".equalsIgnoreCase(urlFolder.getProtocol()))
      {
        File fFolder = new File(urlFolder.getPath()).getAbsoluteFile();
        alUrls.add(fFolder.toURI().toURL());
        // listFiles returns null when the path is not a readable folder; the loader then holds
        // only the folder URL.
        File[] fJars = fFolder.listFiles((d, sName) -> sName.toLowerCase().endsWith(".jar"));
        if (fJars != null)
        {
          for (File fJar : fJars)
          {
            alUrls.add(fJar.toURI().toURL());
          }
        }
      }
      else
      {
        // Jars cannot be listed through other protocols, so only the folder itself is searched
        // there.
        alUrls.add(urlFolder);
      }
      // With this class's loader as parent, classes it already has resolve to the same Class
      // objects in the loaded code.
      URLClassLoader uclLoader = new URLClassLoader(alUrls.toArray(new URL[0]),
          JarClassLoader.class.getClassLoader());
      // Passing true runs the class's static initialisers now, so their failures land in the catch
      // below.
      Class<?> cClass = Class.forName(sClassName, true, uclLoader);
      // getMethods holds public methods only, inherited ones included; with overloads, the first
      // one in this array is returned.
      for (Method mMethod : cClass.getMethods())
      {
        if (mMethod.getName().equals(sMethodName) && Modifier.isStatic(mMethod.getModifiers()))
        {
          return mMethod;
        }
      }
      TQDebug.TQLogger.severe("No static method " + sMethodName + " in " + sClassName);
    }
    catch (Throwable t)
    {
      TQDebug.TQLogger.severe("Cannot load " + sClassName + " from " + sCodeBase + ": " + t);
    }
    return null;
  }
}
