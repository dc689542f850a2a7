package tq.utils;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * User-visible strings. resources.xml is in the java.util.Properties XML format: entries
 * &lt;entry key="literal text"&gt;translation&lt;/entry&gt;. A key without an entry is shown
 * as it is.
 */
public class RES
{
  /** URL string of resources.xml. */
  public static String sResourceFileName;

  /**
   * The whole table is replaced at once, so readers see either the old table or the new one, never
   * a half-loaded one.
   */
  private static volatile Properties prStrings = new Properties();

  /** Loads sResourceFileName; throws when it is missing or invalid. */
  public static void parse() throws Exception
  {
    Properties prRead = new Properties();
    try (InputStream isFile = new URL(sResourceFileName).openStream())
    {
      prRead.loadFromXML(isFile);
    }
    // Replaced only after a full load, so a failed parse keeps the strings already in use.
    prStrings = prRead;
  }

  /** The text for sKey, or sKey itself when there is no entry. */
  public static String s(String sKey)
  {
    if (sKey == null)
    {
      return null;
    }
    String sValue = prStrings.getProperty(sKey);
    // With no entry, the literal key text is shown untranslated.
    return (sValue == null) ? sKey : sValue;
  }

  /** The menu mnemonic text for sKey (its first character is used); never empty. */
  public static String cs(String sKey)
  {
    String sValue = s(sKey).trim();
    // A blank translation falls back to the key, so the mnemonic always has a first character.
    return (sValue.length() == 0) ? sKey : sValue;
  }
}
