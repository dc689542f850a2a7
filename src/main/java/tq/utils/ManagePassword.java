package tq.utils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Reversible encoding of stored secrets (passwords, mail settings, test texts). The text's UTF-8
 * bytes are mixed with a running key and chained to the previous output byte; the result is
 * written as upper-case hex after a two-digit check sum. Decode(Encode(s)) gives s back exactly.
 */
public class ManagePassword
{
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();
  private static final int START = 0xA5;

  /**
   * key(0) = 0x3B and key(1) = 0x42. The mask wraps it: key(37) = 318 & 0xFF = 0x3E.
   */
  private static int key(int iIndex)
  {
    return (0x3B + 7 * iIndex) & 0xFF;
  }

  private static int checkSum(byte[] abPlain)
  {
    // Starting from the length means runs of zero bytes of different lengths get different sums.
    int iSum = abPlain.length;
    for (byte b : abPlain)
      iSum += b & 0xFF;
    return iSum & 0xFF;
  }

  /** The encoded form of s: hex digits only; null for null. */
  public String Encode(String s)
  {
    if (null == s)
      return null;
    byte[] abPlain = s.getBytes(StandardCharsets.UTF_8);
    StringBuilder sbResult = new StringBuilder(2 * abPlain.length + 2);
    appendHex(sbResult, checkSum(abPlain));
    int iPrevious = START;
    for (int i = 0; i < abPlain.length; i++)
    {
      // Each output byte also depends on the one before it, so changing one input byte changes
      // every later output byte.
      iPrevious = (abPlain[i] & 0xFF) ^ key(i) ^ iPrevious;
      appendHex(sbResult, iPrevious);
    }
    return sbResult.toString();
  }

  /** The text s was made from; null for null or for anything Encode did not produce. */
  public String Decode(String s)
  {
    if ( (null == s) || (s.length() < 2) || (s.length() % 2 != 0) )
      return null;
    // Encode writes 2 + 2n digits for n bytes, so an odd length cannot come from it. Two digits
    // hold only the check sum.
    byte[] abPlain = new byte[s.length() / 2 - 1];
    int iPrevious = START;
    for (int i = 0; i < abPlain.length; i++)
    {
      // Offset 2 skips the check sum digits.
      int iCoded = hexByte(s, 2 * i + 2);
      if (iCoded < 0)
        return null;
      abPlain[i] = (byte) (iCoded ^ key(i) ^ iPrevious);
      // The chain uses the coded byte, as Encode did, not the recovered plain byte.
      iPrevious = iCoded;
    }
    // The check sum is compared only after every byte is recovered, since it covers the plain
    // bytes.
    if (hexByte(s, 0) != checkSum(abPlain))
      return null;
    try
    {
      // The strict decoder rejects invalid UTF-8 instead of putting in U+FFFD, so bytes that
      // Encode could not make return null.
      return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(abPlain)).toString();
    }
    catch (CharacterCodingException e)
    {
      return null;
    }
  }

  private static void appendHex(StringBuilder sb, int iByte)
  {
    sb.append(HEX[(iByte >> 4) & 0xF]).append(HEX[iByte & 0xF]);
  }

  /** The byte at s[iPos..iPos+1], or -1 if those are not hex digits. */
  private static int hexByte(String s, int iPos)
  {
    // Character.digit also accepts lower-case hex digits.
    int iHigh = Character.digit(s.charAt(iPos), 16), iLow = Character.digit(s.charAt(iPos + 1), 16);
    return ( (iHigh < 0) || (iLow < 0) ) ? -1 : (iHigh << 4) | iLow;
  }
}
