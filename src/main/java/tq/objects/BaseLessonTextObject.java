package tq.objects;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * A text the student types. Each non-blank line of the text is one typed line, trimmed at both
 * ends; '@' marks a sentence gap of one or two spaces, and Enter may be required at each line end.
 */
public abstract class BaseLessonTextObject extends BaseLessonObject
{
  /** Sentence gaps ('@') are one space when true, two when false. */
  public static boolean bOneSpace = true;
  /** Enter is required at the end of each line. */
  public static boolean bEnterKey = true;

  /** The text exactly as written in the lesson file. */
  String sRawText = "";
  /** The lines to type, expanded when the item starts. */
  private String[] saLines = new String[0];
  private int iLine = 0;
  private int iPos = 0;

  /**
   * Spaces that one '@' stands for.
   * @return 1 or 2.
   */
  abstract int getGapSpaces();

  /**
   * Whether each line ends with Enter.
   * @return true if '\n' must be typed at each line end.
   */
  abstract boolean needsEnter();

  /**
   * The lines to type under the current preferences.
   * @return the non-blank lines, trimmed, with '@' expanded.
   */
  String[] expand()
  {
    String sGap = (1 == getGapSpaces()) ? " " : "  ";
    ArrayList<String> alLines = new ArrayList<String>();
    String[] saRaw = sRawText.split("\r?\n");

    for (int i = 0; i < saRaw.length; i++)
    {
      // Trimming comes before the '@' replacement, and "\\s*" swallows the spaces after '@', so
      // "end.@ Next" becomes "end. Next" or "end.  Next" however the file spaced it.
      String sLine = saRaw[i].trim().replaceAll("@\\s*", sGap);
      // A line of only '@' gaps turns into spaces and is dropped here like a blank line.
      if (sLine.trim().length() > 0)
        alLines.add(sLine);
    }
    return alLines.toArray(new String[alLines.size()]);
  }

  /**
   * Characters to type, not counting Enter.
   * @return the length of all expanded lines.
   */
  int getCharacterCount()
  {
    // The count follows the current gap preference: with two-space gaps each '@' adds one more
    // character.
    String[] saText = expand();
    int iCount = 0;

    for (int i = 0; i < saText.length; i++)
      iCount += saText[i].length();
    return iCount;
  }

  void start(lessonList llOwner)
  {
    bStarted = true;
    saLines = expand();
    iLine = 0;
    iPos = 0;
    // A text with no non-blank lines is done at start, so nextKeyStroke returns '\0' and the list
    // moves on.
    bDone = (0 == saLines.length);
  }

  void reset()
  {
    super.reset();
    saLines = new String[0];
    iLine = 0;
    iPos = 0;
  }

  /** Typing is never skipped. */
  boolean canSkip()
  {
    return false;
  }

  /**
   * The character expected next.
   * @return the next character, '\n' for Enter at a line end, or '\0' when nothing is expected.
   */
  char nextKeyStroke()
  {
    if (!bStarted || bDone)
      return '\0';
    if (iPos < saLines[iLine].length())
      return saLines[iLine].charAt(iPos);
    return '\n';
  }

  /**
   * The expected character was typed: move on.
   * @return true if it was a character of the text rather than Enter.
   */
  boolean accept()
  {
    // Enter is expected only once iPos has reached the line's end; accepting it moves to the next
    // line and is not counted as a character.
    boolean bCharacter = (iPos < saLines[iLine].length());

    if (bCharacter)
      iPos++;
    // Without Enter, the last character of a line ends the line itself.
    if (!bCharacter || (iPos == saLines[iLine].length() && !needsEnter()))
    {
      iLine++;
      iPos = 0;
      if (iLine >= saLines.length)
        bDone = true;
    }
    return bCharacter;
  }

  /**
   * Draw the lines into the text window: typed part dimmed, a cursor under the next character,
   * red when the last key was wrong. The window shows the page of lines holding the current one.
   * @param g where to draw.
   * @param r the text window on screen.
   * @param fm metrics of the lesson font, already set on g.
   * @param cText colour of text still to type.
   * @param cTyped colour of typed text.
   * @param bError the last key was rejected.
   */
  void drawLines(Graphics g, Rectangle r, FontMetrics fm, Color cText, Color cTyped, boolean bError)
  {
    int iHeight = Math.max(1, fm.getHeight());
    int iPage = Math.max(1, r.height / iHeight);
    int iFirst = (Math.min(iLine, Math.max(0, saLines.length - 1)) / iPage) * iPage;
    int iMargin = fm.charWidth('n');

    for (int i = iFirst; i < saLines.length && i < iFirst + iPage; i++)
    {
      int x = r.x + iMargin;
      int y = r.y + (i - iFirst) * iHeight + fm.getAscent();
      String sLine = saLines[i];
      // Lines before the current one, and every line once the text is done, are drawn fully in the
      // typed colour.
      int iTyped = (bDone || i < iLine) ? sLine.length() : ((i == iLine) ? iPos : 0);
      String sTyped = sLine.substring(0, iTyped);

      g.setColor(cTyped);
      g.drawString(sTyped, x, y);
      g.setColor(cText);
      g.drawString(sLine.substring(iTyped), x + fm.stringWidth(sTyped), y);
      if (!bDone && i == iLine)
      {
        int iCursorX = x + fm.stringWidth(sTyped);
        int iWidth = (iPos < sLine.length()) ? fm.charWidth(sLine.charAt(iPos)) : fm.charWidth('n');
        g.setColor(bError ? Color.red : cText);
        g.fillRect(iCursorX, y + fm.getDescent() / 2, Math.max(2, iWidth), Math.max(2, iHeight / 10));
      }
    }
  }
}
