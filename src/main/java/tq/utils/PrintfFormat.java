package tq.utils;

import java.util.Locale;

/**
 * C-style number formatting with one conversion, e.g. "%10.1f" or "%03i" ("%i" is a signed
 * decimal integer). The decimal separator is always ".".
 */
public class PrintfFormat
{
  private String sFormat;
  private boolean bInteger;

  public PrintfFormat(String sFormat)
  {
    String sJava = sFormat.replaceAll("%([-+ 0#]*[0-9]*)i", "%$1d");
    this.bInteger = sJava.matches("(?s).*%[-+ 0#]*[0-9]*d.*");
    this.sFormat = sJava;
  }

  public String sprintf(double dValue)
  {
    return bInteger ? sprintf((long) dValue) : String.format(Locale.ROOT, sFormat, dValue);
  }

  public String sprintf(long lValue)
  {
    return bInteger ? String.format(Locale.ROOT, sFormat, lValue) : sprintf((double) lValue);
  }
}
