package tq.objects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

/**
 * Builds random drill text from keys or words, leaving out the words of a hidden list. The list
 * is kept in its own form; a generated word is brought into that form before it is compared, and
 * rejected when the list holds it.
 */
public class TextMixer
{
  /** One space (true) or two between generated sentences, when the student has no preference. */
  public static boolean bOneSpace = true;

  private static final int MAX_TRIES = 100;
  private static HashSet<String> hsAvoid = new HashSet<String>();

  /**
   * Keep the list of words to avoid, in its own form.
   * @param sList comma-separated list.
   */
  public static synchronized void loadNaughtyWords(String sList)
  {
    HashSet<String> hs = new HashSet<String>();
    String[] sa = sList.split(",");

    for (int i = 0; i < sa.length; i++)
      if (sa[i].trim().length() > 0)
        hs.add(sa[i].trim().toLowerCase());
    // The new set replaces the old one whole; entries are trimmed and lower-cased, and empty ones
    // are skipped.
    hsAvoid = hs;
  }

  /**
   * Whether a word is one to avoid.
   * @param sWord a plain word.
   * @return true if its list form is in the list.
   */
  static synchronized boolean isAvoided(String sWord)
  {
    StringBuilder sb = new StringBuilder();
    String s = sWord.toLowerCase();

    for (int i = 0; i < s.length(); i++)
    {
      char ch = s.charAt(i);
      // The list is stored shifted: each letter a-z moves one place on, z wrapping to a, so "az"
      // is compared as "ba". Other characters stay as they are.
      sb.append((ch >= 'a' && ch <= 'z') ? (char) ('a' + (ch - 'a' + 1) % 26) : ch);
    }
    return hsAvoid.contains(sb.toString());
  }

  /**
   * Make drill text. A source holding commas is a word list: lines are sentences of the words,
   * five to a sentence, with '@' gaps and a full stop at the end. Otherwise the source's characters
   * are keys, and the words are made of iSize random keys.
   * @param sSource the keys or the comma-separated words.
   * @param iSize letters in a word made from keys.
   * @param iCount words per line.
   * @param iLines lines.
   * @param rnd the random source.
   * @return the lines, separated by '\n'.
   */
  static String mix(String sSource, int iSize, int iCount, int iLines, Random rnd)
  {
    boolean bWords = (sSource.indexOf(',') >= 0);
    ArrayList<String> alSource = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();

    if (bWords)
    {
      String[] sa = sSource.split(",");
      for (int i = 0; i < sa.length; i++)
        if (sa[i].trim().length() > 0)
          alSource.add(sa[i].trim());
    }
    else
    {
      for (int i = 0; i < sSource.length(); i++)
        if (!Character.isWhitespace(sSource.charAt(i)))
          alSource.add(sSource.substring(i, i + 1));
    }
    // Whitespace in a key source is never a key; a source with nothing else is rejected.
    if (alSource.isEmpty())
      throw new IllegalArgumentException("Nothing to mix");

    for (int iLine = 0; iLine < iLines; iLine++)
    {
      int iWords = 0;
      if (iLine > 0)
        sb.append('\n');
      for (int iWord = 0; iWord < iCount; iWord++)
      {
        String sWord = null;
        // Up to MAX_TRIES draws per word; when every draw is avoided the word is left out, so a
        // line can hold fewer than iCount words.
        for (int iTry = 0; iTry < MAX_TRIES && null == sWord; iTry++)
        {
          String s = "";
          for (int i = 0; i < (bWords ? 1 : iSize); i++)
            s += alSource.get(rnd.nextInt(alSource.size()));
          if (!isAvoided(s))
            sWord = s;
        }
        if (null == sWord)
          continue;
        if (iWords > 0)
          sb.append((bWords && 0 == iWords % 5) ? ".@" : " ");
        sb.append(sWord);
        iWords++;
      }
      if (bWords && iWords > 0)
        sb.append('.');
    }
    return sb.toString();
  }
}
