package tq.objects;

import java.awt.Graphics;

/**
 * A caption: a line of text at a design position, shown from its start to the end of the part.
 * "%" and a letter is replaced through the results table itScript when drawn; "%%" is a "%".
 */
public class imageTextLine extends BaseLessonObject
{
  /** The conversion table for %-codes; null leaves the codes blank. */
  public static imageTextScript itScript = null;

  private String sText;
  private int x, y;

  imageTextLine(String sText, int x, int y)
  {
    this.sText = sText;
    this.x = x;
    this.y = y;
  }

  /**
   * Replace the %-codes of a text.
   * @param s the text.
   * @return the text with each %letter replaced and %% turned into %.
   */
  static String expand(String s)
  {
    // Read once, so the whole text uses one table even if itScript is replaced meanwhile.
    imageTextScript its = itScript;
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < s.length(); i++)
    {
      char ch = s.charAt(i);
      char chNext = (i + 1 < s.length()) ? s.charAt(i + 1) : '\0';
      // "%%" yields one '%'; a '%' before a non-letter, or at the end of the text, is copied as it
      // is. "Speed %S%%" with S set to "42" gives "Speed 42%".
      if ('%' == ch && '%' == chNext)
      {
        sb.append('%');
        i++;
      }
      else if ('%' == ch && Character.isLetter(chNext))
      {
        if (null != its)
          sb.append(its.getConversion(chNext));
        i++;
      }
      else
        sb.append(ch);
    }
    return sb.toString();
  }

  void drawText(Graphics g, lessonList llOwner)
  {
    if (bStarted)
      llOwner.drawCaption(g, expand(sText), x, y);
  }
}
