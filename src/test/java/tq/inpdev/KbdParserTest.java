/*
 * Parses keyboard layout files with KbdParser and checks the KeyBoard it builds, using the shipped
 * US layout and small layouts written to temporary files. The parse helper turns a failed
 * KbdParser.parse into null, which is what the refusal test checks. Other tests cover three
 * things: misses charged to the variant the typed character belongs to, reset clearing counts
 * while keeping the same row list and key objects, and redraw flags following changes to the key
 * state. Drawing is also checked to work before any scale or font is set.
 */
package tq.inpdev;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;

public class KbdParserTest
{
    /** A shipped file; tests run in install/ (or the project root). */
    static String shipped(String sPath)
    {
        // Tries the path from the working directory first and falls back to the install directory.
        File f = new File(sPath);
        return (f.exists() ? f : new File("install", sPath)).getPath();
    }

    static KeyBoard parse(String sPath) throws Exception
    {
        KbdParser kp = new KbdParser(sPath, new keyCache("./"));
        return kp.parse() ? kp.getKeyboard() : null;
    }

    static KeyBoard parseText(String sText) throws Exception
    {
        // The layout is written as UTF-8 and the file is deleted when the JVM exits.
        File f = File.createTempFile("layout", ".kbd");
        f.deleteOnExit();
        Files.write(f.toPath(), sText.getBytes("UTF-8"));
        return parse(f.getPath());
    }

    @Test
    public void usLayoutHasRowsShiftedCharactersAndUniqueNames() throws Exception
    {
        KeyBoard kb = parse(shipped("ttut/keyboards/layouts/qwerty/us.kbd"));
        assertNotNull(kb);
        ArrayList alRows = kb.getKeyboardList();
        assertEquals(5, alRows.size());
        HashSet<String> hsNames = new HashSet<String>();
        // Counts every non-null variant, so matching the set size means no two variants share a
        // key name.
        int iVariants = 0;
        for (Object oRow : alRows)
            for (Object oKey : (ArrayList)oRow)
                for (keyInfo ki : ((keyItem)oKey).variants())
                    if (ki != null)
                    {
                        assertTrue(ki.sKeyName.length() <= 3);
                        hsNames.add(ki.sKeyName);
                        iVariants++;
                    }
        assertEquals(iVariants, hsNames.size());
        // Every character here, including space, newline and tab, has to resolve to some key.
        for (char ch : "aZ1!`~;:'\"\\|-_=+,<.>/? \n\t".toCharArray())
            assertNotNull("key " + (int)ch, kb.findKey(ch));
        // Both cases of a letter map to the same keyItem, and the shifted variant is named "Q".
        assertSame(kb.findKey('q'), kb.findKey('Q'));
        assertEquals("Q", kb.findKey('q').kiShiftedKey.sKeyName);
        assertTrue(kb.findKey(' ').isSpaceBar);
        assertNull(kb.findKey(' ').kiShiftedKey);
        // The euro sign is on no key of this layout.
        assertNull(kb.findKey('\u20ac'));
    }

    @Test
    public void variantsTypesAndEscapes() throws Exception
    {
        KeyBoard kb = parseText("# comment\n\nrow\ngap 0.5\nkey 1.5 a=b \\= - \\u00e9\nkey 1 \\\\ \\s\n");
        keyItem ki = kb.findKey('a');
        assertEquals("b", ki.kiNormalKey.sTypeName);
        assertEquals("=", ki.kiShiftedKey.sTypeName);
        assertNull(ki.kiCtrledKey);
        assertSame(ki, kb.findKey('\u00e9'));
        keyItem kiBackslash = kb.findKey('\\');
        assertSame(kiBackslash, kb.findKey(' '));
        assertFalse(kiBackslash.isSpaceBar);
    }

    @Test
    public void badLayoutsAreRefused() throws Exception
    {
        String[] saBad = { "key 1 a\n", "row\nkey 1 abcd\n", "row\nkey 1 a\nrow\nkey 1 b a\n", "row\nkey 0 a\n",
                           "row\nkey x a\n", "row\nkey 1\n", "row\nkey 1 - a\n", "row\nwibble\n", "# none\n",
                           "row\nspace 1\nspace 1\n", "row\nkey 1 a=\n", "row\nkey 1 \\u00\n" };
        for (String s : saBad)
            assertNull(s, parseText(s));
        assertNull(parse("no/such/layout.kbd"));
    }

    @Test
    public void missesAreChargedToTheExpectedVariantAndResetInPlace() throws Exception
    {
        KeyBoard kb = parseText("row\nkey 1 a A\nspace 5\n");
        ArrayList alRows = kb.getKeyboardList();
        keyItem ki = kb.findKey('a');
        // Both 'A' misses go to the shifted variant. '%' is on no key, and the assertions show it
        // changes neither variant.
        kb.addKeyMiss('A');
        kb.addKeyMiss('A');
        kb.addKeyMiss('%');
        assertEquals(2, ki.kiShiftedKey.iMissCount);
        assertTrue(ki.kiShiftedKey.bWasPressed);
        assertEquals(0, ki.kiNormalKey.iMissCount);
        assertFalse(ki.kiNormalKey.bWasPressed);

        ki.kiNormalKey.iPressCount = 3;
        ki.kiNormalKey.lPressTime = 900;
        kb.setBadCharacter('a');
        // Reset clears miss and press counts, press times and pressed flags in place, keeping the
        // same list and key objects.
        kb.reset();
        assertSame(alRows, kb.getKeyboardList());
        assertSame(ki, kb.findKey('a'));
        assertEquals(0, ki.kiShiftedKey.iMissCount + ki.kiNormalKey.iPressCount);
        assertEquals(0, ki.kiNormalKey.lPressTime);
        assertFalse(ki.kiShiftedKey.bWasPressed);
    }

    @Test
    public void redrawFlagsFollowTheKeyState() throws Exception
    {
        KeyBoard kb = parseText("row\nkey 1 a A\n");
        kb.clearRedraw();
        // With no student key set, toggling the flash state asks for no redraw.
        kb.toggleFlashState();
        assertFalse(kb.needRedraw());
        kb.setStudentKey('a');
        // A new student key needs the part and mini redraws but not a full one.
        assertTrue(kb.bPartRedraw && kb.bMiniRedraw && !kb.bFullRedraw);
        kb.clearRedraw();
        kb.setBadCharacter('\0');
        assertFalse(kb.needRedraw());
        kb.setLearntKeys("a");
        // Changing the learnt keys needs a full redraw, and null reads back as "".
        assertTrue(kb.bFullRedraw);
        kb.setLearntKeys(null);
        assertEquals("", kb.getLearntKeys());

        // Drawing before any scale or font (scale 0, null fonts) must work.
        BufferedImage bi = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        kb.drawFullSizeKeyboard(null, bi.getGraphics(), 'A', true);
        kb.drawMiniKeyboard(null, bi.getGraphics(), ' ', true);
        assertEquals(0.0f, kb.getScaleFactor(), 0);
    }
}
