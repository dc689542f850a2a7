package tq.inpdev;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;

import tq.utils.BaseObject;
import tq.utils.FontInfo;
import tq.utils.RES;
import tq.utils.TQDebug;

/**
 * A parsed keyboard layout with the per-key figures of the current lesson part and its drawing
 * state. It draws a full-size and a mini keyboard in lesson design coordinates, scaled and
 * indented like the lesson's pictures.
 */
public class KeyBoard
{
    private static final Color COLOUR_BOARD = new Color(64, 64, 64);
    private static final Color COLOUR_KEY = new Color(210, 210, 210);
    private static final Color COLOUR_EDGE = new Color(40, 40, 40);
    private static final Color COLOUR_NEXT = Color.yellow;
    private static final Color COLOUR_BAD = Color.red;
    private static final Color COLOUR_UNLEARNT = new Color(120, 120, 120);
    private static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);

    /** Flash interval in ms. */
    public int iBlinkRate = 500;
    /** Redraw requests: whole layout, changed keys, mini keyboard. */
    public volatile boolean bFullRedraw, bPartRedraw, bMiniRedraw;

    private ArrayList<ArrayList<keyItem>> alRows;
    private Rectangle rFull, rMini;
    /**
     * Width of the widest row, gaps included, in key units. Every row uses the same unit size, so
     * shorter rows end short of the right edge.
     */
    private float fUnits;
    private Image imKeyFace, imLeftHand, imRightHand;
    private float fScaleFactor;
    private FontInfo fiDevice, fiMiniDevice;
    private String sLearntKeys = "";
    private boolean bBigHands, bMiniHands, bFlashOn;
    private char chStudentKey, chBadKey, chLastNext;

    /**
     * @param alRows rows of keys, top to bottom
     * @param rFull place of the full-size keyboard (design coordinates)
     * @param rMini place of the mini keyboard
     * @param imKeyFace key face picture, or null
     */
    KeyBoard(ArrayList<ArrayList<keyItem>> alRows, Rectangle rFull, Rectangle rMini, Image imKeyFace)
    {
        this.alRows = alRows;
        this.rFull = rFull;
        this.rMini = rMini;
        this.imKeyFace = imKeyFace;
        for (ArrayList<keyItem> alRow : alRows)
        {
            float fRow = 0;
            for (keyItem ki : alRow)
                fRow += ki.fGap + ki.fWidth;
            // Example: rows of 15 and 14.5 units give fUnits = 15.
            fUnits = Math.max(fUnits, fRow);
        }
        bFullRedraw = bMiniRedraw = true;
    }

    /** Rows top to bottom, each an ArrayList of keyItem; the same list for the keyboard's life. */
    public ArrayList getKeyboardList()
    {
        return alRows;
    }

    /** Clears the lesson figures in place, the bad and student keys, and asks for a redraw. */
    public void reset()
    {
        for (ArrayList<keyItem> alRow : alRows)
            for (keyItem ki : alRow)
                for (keyInfo kiVariant : ki.variants())
                    if (kiVariant != null)
                        kiVariant.reset();
        // Clearing chLastNext stops toggleFlashState asking for redraws until the next full-size
        // draw.
        chBadKey = chStudentKey = chLastNext = '\0';
        bFullRedraw = bMiniRedraw = true;
    }

    /** Keeps the hand pictures (either may be null). */
    public void loadImages(Image imLeft, Image imRight)
    {
        imLeftHand = imLeft;
        imRightHand = imRight;
    }

    /** The key with any variant named ch, or null. */
    public keyItem findKey(char ch)
    {
        String sName = String.valueOf(ch);
        for (ArrayList<keyItem> alRow : alRows)
            for (keyItem ki : alRow)
                if (ki.findVariant(sName) != null)
                    return ki;
        return null;
    }

    /** Charges a miss to the variant named ch (the expected key); unknown keys are ignored. */
    public void addKeyMiss(char ch)
    {
        keyItem ki = findKey(ch);
        if (ki == null)
        {
            if (keyItem.bVerbose)
                TQDebug.TQLogger.info("Miss on a key not in the layout: " + (int)ch);
            return;
        }
        keyInfo kiVariant = ki.findVariant(String.valueOf(ch));
        // This is never null: findKey found this key by the same name.
        kiVariant.iMissCount++;
        kiVariant.bWasPressed = true;
        if (keyItem.bVerbose)
            TQDebug.TQLogger.info("Key miss: " + kiVariant.sKeyName + " misses " + kiVariant.iMissCount);
    }

    public boolean needRedraw()
    {
        return bFullRedraw || bPartRedraw || bMiniRedraw;
    }

    public void clearRedraw()
    {
        bFullRedraw = bPartRedraw = bMiniRedraw = false;
    }

    /** Flips the highlighted keys between hollow and filled. */
    public void toggleFlashState()
    {
        bFlashOn = !bFlashOn;
        // Asks for a redraw only when a key is highlighted. chLastNext is set by
        // drawFullSizeKeyboard.
        if (chStudentKey != '\0' || chLastNext != '\0')
            bPartRedraw = bMiniRedraw = true;
    }

    public float getScaleFactor()
    {
        return fScaleFactor;
    }

    /**
     * Keeps the lesson scale (0 before the first scaling); fonts and key sizes follow it at draw
     * time, so g (possibly null) is not needed.
     */
    public void setScaleFactor(Graphics g, float f)
    {
        fScaleFactor = f;
        bFullRedraw = bMiniRedraw = true;
    }

    /** Fonts for the full-size and mini key labels; null uses a default font. */
    public void setFont(FontInfo fiDevice, FontInfo fiMiniDevice)
    {
        this.fiDevice = fiDevice;
        this.fiMiniDevice = fiMiniDevice;
        bFullRedraw = bMiniRedraw = true;
    }

    public String getLearntKeys()
    {
        return sLearntKeys;
    }

    /** The characters learnt so far; their keys are labelled in full. */
    public void setLearntKeys(String sKeys)
    {
        if (sKeys == null)
            sKeys = "";
        if (!sKeys.equals(sLearntKeys))
        {
            sLearntKeys = sKeys;
            bFullRedraw = bMiniRedraw = true;
        }
    }

    public boolean getBigHands()
    {
        return bBigHands;
    }

    public void showBigHands(boolean bShow)
    {
        if (bShow != bBigHands)
        {
            bBigHands = bShow;
            bFullRedraw = bMiniRedraw = true;
        }
    }

    public boolean getMiniHands()
    {
        return bMiniHands;
    }

    public void showMiniHands(boolean bShow)
    {
        if (bShow != bMiniHands)
        {
            bMiniHands = bShow;
            bFullRedraw = bMiniRedraw = true;
        }
    }

    public char getCurrentKey()
    {
        return chStudentKey;
    }

    /** The key to press next, shown flashing; '\0' for none. */
    public void setStudentKey(char ch)
    {
        if (ch != chStudentKey)
        {
            chStudentKey = ch;
            bPartRedraw = bMiniRedraw = true;
        }
    }

    /** The expected key after a wrong one, drawn in the error style; '\0' clears it. */
    public void setBadCharacter(char ch)
    {
        if (ch != chBadKey)
        {
            chBadKey = ch;
            bPartRedraw = bMiniRedraw = true;
        }
    }

    /**
     * Draws the full-size keyboard with chNext highlighted. Every key is redrawn, so bFull does
     * not change the result.
     */
    public void drawFullSizeKeyboard(Component c, Graphics g, char chNext, boolean bFull)
    {
        // Kept so toggleFlashState knows a key is flashing on the full-size board.
        chLastNext = chNext;
        drawBoard(c, g, rFull, fiDevice, chNext, bBigHands);
    }

    /** Draws the mini keyboard with the student key highlighted; ch is not used. */
    public void drawMiniKeyboard(Component c, Graphics g, char ch, boolean bFull)
    {
        // Highlights chStudentKey, not ch.
        drawBoard(c, g, rMini, fiMiniDevice, chStudentKey, bMiniHands);
    }

    private void drawBoard(Component c, Graphics g, Rectangle rDesign, FontInfo fi, char chNext, boolean bHands)
    {
        // fUnits is 0 when every row is empty. Returning here avoids dividing by zero below.
        if (g == null || fUnits <= 0)
            return;
        // A scale of 0 means not yet scaled, so the board is drawn at design size.
        float f = (fScaleFactor > 0) ? fScaleFactor : 1;
        int iX = BaseObject.iXIndent + Math.round(rDesign.x * f);
        int iY = BaseObject.iYIndent + Math.round(rDesign.y * f);
        int iWidth = Math.round(rDesign.width * f);
        // Integer division. Example: height 170 with 6 rows gives 28 px per row; the 2 px left
        // over are not painted.
        int iKeyHeight = Math.round(rDesign.height * f) / alRows.size();
        // Example: width 600 and fUnits 15 give 40 px per key unit.
        float fUnit = iWidth / fUnits;
        // Below 3 px, the 1 px inset on each side would leave no key.
        if (iKeyHeight < 3)
            return;

        Font fBase = (fi == null || fi.fFont == null) ? DEFAULT_FONT : fi.fFont;
        // The scaled font is capped at 45% of the row height and is never below 1 point.
        g.setFont(fBase.deriveFont(Math.max(1f, Math.min(fBase.getSize2D() * f, iKeyHeight * 0.45f))));
        g.setColor(COLOUR_BOARD);
        g.fillRect(iX, iY, iWidth, iKeyHeight * alRows.size());

        // A character not in the layout highlights no key.
        keyItem kiNext = (chNext == '\0') ? null : findKey(chNext);
        keyItem kiBad = (chBadKey == '\0') ? null : findKey(chBadKey);
        for (int iRow = 0; iRow < alRows.size(); iRow++)
        {
            float fPos = 0;
            for (keyItem ki : alRows.get(iRow))
            {
                fPos += ki.fGap;
                // Positions are rounded from the running float sum, so rounding errors do not add
                // up along the row. The 1 px inset leaves a 2 px gap of board colour between keys.
                Rectangle rKey = new Rectangle(iX + Math.round(fPos * fUnit) + 1, iY + iRow * iKeyHeight + 1,
                                               Math.round(ki.fWidth * fUnit) - 2, iKeyHeight - 2);
                drawKey(c, g, ki, rKey, ki == kiNext, ki == kiBad);
                fPos += ki.fWidth;
            }
        }
        if (bHands)
        {
            int iHeight = iKeyHeight * alRows.size();
            if (imLeftHand != null)
                g.drawImage(imLeftHand, iX, iY, iWidth / 2, iHeight, c);
            if (imRightHand != null)
                g.drawImage(imRightHand, iX + iWidth / 2, iY, iWidth / 2, iHeight, c);
        }
    }

    private void drawKey(Component c, Graphics g, keyItem ki, Rectangle r, boolean bNext, boolean bBad)
    {
        // getWidth is -1 until the picture has loaded, so the plain key colour is used until then.
        if (imKeyFace != null && imKeyFace.getWidth(c) > 0)
            g.drawImage(imKeyFace, r.x, r.y, r.width, r.height, c);
        else
        {
            g.setColor(COLOUR_KEY);
            g.fillRect(r.x, r.y, r.width, r.height);
        }
        // The error style wins over the next-key highlight and does not flash.
        if (bBad)
        {
            g.setColor(COLOUR_BAD);
            g.fillRect(r.x, r.y, r.width, r.height);
        }
        else if (bNext)
        {
            g.setColor(COLOUR_NEXT);
            if (bFlashOn)
                g.fillRect(r.x, r.y, r.width, r.height);
            else
                for (int i = 0; i < 3; i++)
                    g.drawRect(r.x + i, r.y + i, r.width - 2 * i - 1, r.height - 2 * i - 1);
        }
        g.setColor(COLOUR_EDGE);
        g.drawRect(r.x, r.y, r.width - 1, r.height - 1);

        String sLabel = label(ki);
        if (sLabel.isEmpty())
            return;
        g.setColor(isLearnt(ki) ? Color.black : COLOUR_UNLEARNT);
        FontMetrics fm = g.getFontMetrics();
        // Centred horizontally. The baseline puts the text's ascent-above-descent midpoint at the
        // key's middle.
        g.drawString(sLabel, r.x + (r.width - fm.stringWidth(sLabel)) / 2,
                     r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2);
    }

    /** True when any variant of the key is among the learnt characters. */
    private boolean isLearnt(keyItem ki)
    {
        for (keyInfo kiVariant : ki.variants())
            if (kiVariant != null && kiVariant.sKeyName.length() == 1 && sLearntKeys.indexOf(kiVariant.sKeyName) >= 0)
                return true;
        return false;
    }

    /** Key cap text: letters upper-case, otherwise the shifted and normal names. */
    private static String label(keyItem ki)
    {
        String sNormal = ki.kiNormalKey.sKeyName;
        if (ki.isSpaceBar)
            return "";
        if (sNormal.equals("\n"))
            return RES.s("Enter");
        if (sNormal.equals("\t"))
            return RES.s("Tab");
        if (ki.kiShiftedKey == null)
            return sNormal;
        String sShifted = ki.kiShiftedKey.sKeyName;
        // Example: "a" with "A" gives "A"; "1" with "!" gives "! 1".
        if (sShifted.equals(sNormal.toUpperCase()))
            return sShifted;
        return sShifted + " " + sNormal;
    }
}
