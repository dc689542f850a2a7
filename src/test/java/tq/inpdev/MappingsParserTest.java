/*
 * Checks that MappingsParser reads a key-mapping file into keyInfo entries, each pairing sTypeName
 * with sKeyName. It also checks that parse returns false for malformed lines or a missing file.
 */
package tq.inpdev;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class MappingsParserTest
{
    /**
     * Writes the text as UTF-8 to a temp file that is removed at JVM exit, then returns a parser
     * for that path. The caller must still call parse.
     */
    static MappingsParser parseText(String sText) throws Exception
    {
        File f = File.createTempFile("keys", ".map");
        f.deleteOnExit();
        Files.write(f.toPath(), sText.getBytes("UTF-8"));
        return new MappingsParser(f.getPath());
    }

    @Test
    public void shippedMappingSwapsYAndZ() throws Exception
    {
        MappingsParser mp = new MappingsParser(KbdParserTest.shipped("ttut/keyboards/layouts/mappings/qwertz.map"));
        assertTrue(mp.parse());
        ArrayList al = mp.getMappings();
        assertEquals(4, al.size());
        for (Object o : al)
        {
            keyInfo ki = (keyInfo)o;
            if (ki.sTypeName.equals("z"))
                assertEquals("y", ki.sKeyName);
        }
    }

    @Test
    public void escapedPairsAndBadFiles() throws Exception
    {
        // A backslash escapes a space or '=' so that it can be a key. '\ =_' maps space to
        // underscore and '\==\:' maps '=' to ':'. The '#' line adds nothing, which leaves 2
        // mappings.
        MappingsParser mp = parseText("# space typed gives underscore\n\\ =_\n\\==\\:\n");
        assertTrue(mp.parse());
        assertEquals(2, mp.getMappings().size());
        for (Object o : mp.getMappings())
        {
            keyInfo ki = (keyInfo)o;
            assertEquals(ki.sTypeName.equals(" ") ? "_" : ":", ki.sKeyName);
        }
        // A two-character left side or an empty right side makes the whole parse return false.
        assertFalse(parseText("ab=c\n").parse());
        assertFalse(parseText("a=\n").parse());
        assertFalse(new MappingsParser("no/such/file.map").parse());
        // Before a successful parse, getMappings returns null.
        assertNull(new MappingsParser("no/such/file.map").getMappings());
    }
}
