package tq.objects;

import java.util.HashMap;

/**
 * The values that %-codes in captions stand for (W, S, G, U, P, C, A, D, L, T: units, speed,
 * target, user, speed praise, accuracy praise, accuracy, date, lesson, score).
 */
public class imageTextScript
{
  private HashMap<Character, String> hmConversions = new HashMap<Character, String>();

  /**
   * Set what a code stands for; setting it again overwrites it.
   * @param chCode the code letter.
   * @param sValue the text, null meaning "".
   */
  public synchronized void setConversion(char chCode, String sValue)
  {
    // Storing "" for null keeps getConversion's results non-null.
    hmConversions.put(Character.valueOf(chCode), (null == sValue) ? "" : sValue);
  }

  /**
   * What a code stands for.
   * @param chCode the code letter.
   * @return the text, "" for a code never set.
   */
  synchronized String getConversion(char chCode)
  {
    // A code never set gives "" rather than null, so expand can append the result unchecked.
    return hmConversions.getOrDefault(Character.valueOf(chCode), "");
  }
}
