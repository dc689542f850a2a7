package tq.inpdev;

import java.awt.Image;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import tq.objects.lessonList;
import tq.utils.TQDebug;

/**
 * Reads a keyboard layout file into a KeyBoard. The format is UTF-8 text, one statement a line;
 * blank lines and lines starting with # are skipped:
 * <pre>
 * row                      start the next row (top to bottom)
 * key W N [S [C [A]]]      a key of width W key units; normal, shifted, ctrled, alted variants
 * space W                  the space bar (one normal variant named " ")
 * gap W                    blank width before the next key
 * full X Y W H             place of the full-size keyboard, lesson design coordinates
 * mini X Y W H             place of the mini keyboard
 * image NAME               key face picture in keyboards\images
 * </pre>
 * A variant is name or name=type, "-" when absent; names have at most 3 characters and are unique.
 * Escapes: \s space, \n, \t, \\uXXXX, and \ before any other character keeps it literal.
 */
public class KbdParser
{
    private URL urlLayout;
    private keyCache kcCache;
    private KeyBoard kbBoard;

    /**
     * @param sKeyboardPath URL string (or file name) of the layout
     * @param kc store for the pictures the layout names
     */
    public KbdParser(String sKeyboardPath, keyCache kc) throws MalformedURLException
    {
        // Takes a URL string or a plain file name.
        urlLayout = lessonList.toURL(sKeyboardPath);
        kcCache = kc;
    }

    /**
     * Reads the layout and builds the keyboard.
     * @return false, after logging the reason, when the file is unreadable or badly formed
     */
    public boolean parse()
    {
        // Cleared first, so after a failed parse getKeyboard returns null, not an earlier board.
        kbBoard = null;
        ArrayList<ArrayList<keyItem>> alRows = new ArrayList<ArrayList<keyItem>>();
        ArrayList<keyItem> alRow = null;
        HashSet<String> hsNames = new HashSet<String>();
        // Default places, used when the layout has no full or mini statement.
        Rectangle rFull = new Rectangle(20, 230, 600, 170);
        Rectangle rMini = new Rectangle(220, 405, 200, 70);
        // When there are several image statements the last one is used. Each earlier picture is
        // still registered in the cache.
        Image imFace = null;
        float fGap = 0;
        // Counts every line read, skipped ones too, so the logged line number matches the file.
        int iLine = 0;

        try (BufferedReader br = new BufferedReader(new InputStreamReader(urlLayout.openStream(), StandardCharsets.UTF_8)))
        {
            String sLine;
            while ((sLine = br.readLine()) != null)
            {
                iLine++;
                sLine = sLine.trim();
                if (sLine.isEmpty() || sLine.startsWith("#"))
                    continue;
                // The line is trimmed and not empty, so there is always a first token.
                ArrayList<String> alTokens = split(sLine);
                String sStatement = alTokens.get(0);
                int iCount = alTokens.size();

                // A known statement with the wrong number of tokens falls through to "unknown
                // statement".
                if (sStatement.equals("row") && iCount == 1)
                {
                    alRow = new ArrayList<keyItem>();
                    alRows.add(alRow);
                    // A gap given before a row statement does not carry into the new row.
                    fGap = 0;
                }
                else if (sStatement.equals("key") && iCount >= 3 && iCount <= 6)
                {
                    // Holds up to 4 variants, since a key statement has at most 6 tokens. Variants
                    // not given stay null.
                    keyInfo[] aki = new keyInfo[4];
                    for (int i = 2; i < iCount; i++)
                        aki[i - 2] = variant(alTokens.get(i), hsNames);
                    // Rejects "-" as the normal variant. The names already read were added to
                    // hsNames, but the whole parse fails anyway.
                    if (aki[0] == null)
                        throw new IllegalArgumentException("normal variant missing");
                    addKey(alRow, new keyItem(fGap, width(alTokens.get(1)), aki[0], aki[1], aki[2], aki[3]));
                    fGap = 0;
                }
                else if (sStatement.equals("space") && iCount == 2)
                {
                    // The space bar takes the name " ", so a key variant named \s clashes with it,
                    // whichever comes first.
                    if (!hsNames.add(" "))
                        throw new IllegalArgumentException("duplicate space bar");
                    keyItem kiSpace = new keyItem(fGap, width(alTokens.get(1)), new keyInfo(" ", " "), null, null, null);
                    kiSpace.isSpaceBar = true;
                    addKey(alRow, kiSpace);
                    fGap = 0;
                }
                else if (sStatement.equals("gap") && iCount == 2)
                    fGap += width(alTokens.get(1));
                else if ((sStatement.equals("full") || sStatement.equals("mini")) && iCount == 5)
                {
                    // r is the rFull or rMini object itself, so a later full or mini statement
                    // replaces an earlier one.
                    Rectangle r = sStatement.equals("full") ? rFull : rMini;
                    // A non-integer throws NumberFormatException, which is logged with its line
                    // number like any other error. Negative x and y are accepted.
                    r.setBounds(Integer.parseInt(alTokens.get(1)), Integer.parseInt(alTokens.get(2)),
                                Integer.parseInt(alTokens.get(3)), Integer.parseInt(alTokens.get(4)));
                    if (r.width <= 0 || r.height <= 0)
                        throw new IllegalArgumentException("empty area");
                }
                else if (sStatement.equals("image") && iCount == 2)
                    imFace = kcCache.addImage(decode(alTokens.get(1)));
                else
                    throw new IllegalArgumentException("unknown statement");
            }
        }
        catch (IOException e)
        {
            TQDebug.TQLogger.severe("Keyboard layout not readable: " + urlLayout + " (" + e.getMessage() + ")");
            return false;
        }
        catch (RuntimeException e)
        {
            // Covers the IllegalArgumentExceptions thrown here and the NumberFormatExceptions from
            // parseInt and parseFloat.
            TQDebug.TQLogger.severe("Keyboard layout " + urlLayout + " line " + iLine + ": " + e.getMessage());
            return false;
        }
        // A row statement with no keys still counts as a row.
        if (alRows.isEmpty())
        {
            TQDebug.TQLogger.severe("Keyboard layout " + urlLayout + " has no rows");
            return false;
        }
        kbBoard = new KeyBoard(alRows, rFull, rMini, imFace);
        return true;
    }

    /** The keyboard built by the last successful parse. */
    public KeyBoard getKeyboard()
    {
        return kbBoard;
    }

    private static void addKey(ArrayList<keyItem> alRow, keyItem ki)
    {
        if (alRow == null)
            throw new IllegalArgumentException("key before the first row");
        alRow.add(ki);
    }

    private static float width(String s)
    {
        float f = Float.parseFloat(s);
        // Rejects zero, negatives and NaN, which fails every comparison. Also rejects infinity,
        // e.g. "1e40" overflows float to Infinity.
        if (!(f > 0) || Float.isInfinite(f))
            throw new IllegalArgumentException("bad width " + s);
        return f;
    }

    /** A variant field: name or name=type, "-" for none. */
    private static keyInfo variant(String sRaw, HashSet<String> hsNames)
    {
        if (sRaw.equals("-"))
            return null;
        int iEquals = -1;
        // Finds the first unescaped '='. A backslash skips the next character, so "\==x" gives
        // name "=" and type "x".
        for (int i = 0; i < sRaw.length() && iEquals < 0; i++)
        {
            if (sRaw.charAt(i) == '\\')
                i++;
            else if (sRaw.charAt(i) == '=')
                iEquals = i;
        }
        // Escapes are decoded only after the split, so an escaped '=' never separates the name
        // from the type.
        String sName = decode(iEquals < 0 ? sRaw : sRaw.substring(0, iEquals));
        String sType = (iEquals < 0) ? null : decode(sRaw.substring(iEquals + 1));
        if (sName.isEmpty() || sName.length() > 3 || (sType != null && sType.isEmpty()))
            throw new IllegalArgumentException("bad key name " + sRaw);
        // Names are unique across every variant of every key, so findKey maps a character to at
        // most one key.
        if (!hsNames.add(sName))
            throw new IllegalArgumentException("duplicate key name " + sRaw);
        return new keyInfo(sName, sType);
    }

    /** Splits at blanks; an escaped character stays in its token, escape included. */
    private static ArrayList<String> split(String sLine)
    {
        ArrayList<String> alTokens = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sLine.length(); i++)
        {
            char ch = sLine.charAt(i);
            // A lone trailing backslash falls through and is kept as an ordinary character.
            if (ch == '\\' && i + 1 < sLine.length())
            {
                sb.append(ch).append(sLine.charAt(++i));
            }
            else if (Character.isWhitespace(ch))
            {
                if (sb.length() > 0)
                    alTokens.add(sb.toString());
                sb.setLength(0);
            }
            else
                sb.append(ch);
        }
        if (sb.length() > 0)
            alTokens.add(sb.toString());
        return alTokens;
    }

    /** Resolves the escapes of a token. */
    static String decode(String sRaw)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sRaw.length(); i++)
        {
            char ch = sRaw.charAt(i);
            // A trailing backslash is kept literally.
            if (ch != '\\' || i + 1 == sRaw.length())
            {
                sb.append(ch);
                continue;
            }
            ch = sRaw.charAt(++i);
            if (ch == 's')
                sb.append(' ');
            else if (ch == 'n')
                sb.append('\n');
            else if (ch == 't')
                sb.append('\t');
            else if (ch == 'u')
            {
                if (i + 5 > sRaw.length())
                    throw new IllegalArgumentException("bad \\u escape");
                sb.append((char)Integer.parseInt(sRaw.substring(i + 1, i + 5), 16));
                // Together with the loop's i++, this steps past the last hex digit.
                i += 4;
            }
            else
                sb.append(ch);
        }
        return sb.toString();
    }
}
