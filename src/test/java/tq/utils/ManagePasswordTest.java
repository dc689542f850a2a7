/*
 * Checks that ManagePassword.Encode turns any string into upper-case hex that differs from the
 * input, and that Decode gives it back exactly. Decode returns null for null, empty, non-hex or
 * altered input and for hex it did not produce.
 */
package tq.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ManagePasswordTest
{
  private final ManagePassword mp = new ManagePassword();

  @Test
  public void roundTripIsExactAndEncodedDiffers()
  {
    // The inputs cover empty text, control characters, a byte-order mark, non-Latin text and a
    // long run. Even "" must encode to at least one hex digit to match the pattern.
    String[] asPlain = {"", "a", "secret", "mail.example.test", "P=1;\r\nx", "\uFEFFThe text, with 'quotes' & @",
        "\u65E5\u672C\u8A9E \u00E9\u00E8", "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa"};
    for (String s : asPlain)
    {
      String sCoded = mp.Encode(s);
      assertNotEquals(s, sCoded);
      assertTrue("hex only: " + sCoded, sCoded.matches("[0-9A-F]+"));
      assertEquals(s, mp.Decode(sCoded));
    }
  }

  @Test
  public void nullAndForeignInputDecodeToNull()
  {
    assertNull(mp.Encode(null));
    assertNull(mp.Decode(null));
    assertNull(mp.Decode(""));
    assertNull(mp.Decode("plain text"));
    assertNull(mp.Decode("ABC"));
    String sCoded = mp.Encode("password");
    char cLast = sCoded.charAt(sCoded.length() - 1);
    // Changing the last hex digit between 0 and 1 must make Decode return null.
    String sTampered = sCoded.substring(0, sCoded.length() - 1) + (cLast == '0' ? '1' : '0');
    assertNull(mp.Decode(sTampered));
  }

  @Test
  public void decodeAcceptsLowerCaseHex()
  {
    // Lower-case hex decodes the same as upper case.
    assertEquals("Key 42", mp.Decode(mp.Encode("Key 42").toLowerCase()));
  }
}
