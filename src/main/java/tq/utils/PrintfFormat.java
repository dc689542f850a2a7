package tq.utils;

import java.util.Locale;

/**
 * C-style number formatting with one conversion, e.g. "%10.1f" or "%03i" ("%i" is a signed
 * decimal integer). The decimal separator is always ".".
 */
public class PrintfFormat
{
  private String sFormat;

  public PrintfFormat(String sFormat)
  {
    // Only the integer conversion changes: "%03i" becomes "%03d", and "%10.1f" stays as it is.
    this.sFormat = sFormat.replaceAll("%([-+ 0#]*[0-9]*)i", "%$1d");
  }

  /** For a floating-point conversion such as "%10.1f". */
  public String sprintf(double dValue)
  {
    // Locale.ROOT gives "." whatever the default locale. A format that does not fit the argument
    // type, such as "%d" here, throws IllegalFormatConversionException.
    return String.format(Locale.ROOT, sFormat, dValue);
  }

  /** For an integer conversion such as "%03i". */
  public String sprintf(long lValue)
  {
    return String.format(Locale.ROOT, sFormat, lValue);
  }
}
