package tq.utils;

import java.util.ArrayList;

/**
 * Reads licence keys and names the products they are for. It decides nothing: whether a key
 * allows use is the licence server's answer (RequestUseOfProduct).
 * <p>
 * Key format: five groups separated by "-": serial (letters/digits), number of users
 * (decimal), expiry date (yyyyMMdd, or 0 for none), check code (letters/digits, verified only
 * by the licence server) and product code (decimal). {@link #Decode} returns them in that
 * order; element 4 is the Integer product code, 0 (unknown product) for a key that does not
 * have this format.
 */
public class Licence
{
  /** Product code of a key that cannot be read. */
  public static final int UNKNOWN_PRODUCT = 0;

  /**
   * Parallel arrays: index i of each describes the same product, so keep them the same length and
   * order.
   */
  private static final int[] PRODUCT_CODES = {1};
  private static final String[] SHORT_NAMES = {"TTUT"};
  private static final String[] LONG_NAMES = {"Typing Tutor"};

  /** The display name of a product short name; the short name itself when unknown. */
  public String ShortStringToLongString(String sShortProduct)
  {
    for (int i = 0; i < SHORT_NAMES.length; i++)
    {
      if (SHORT_NAMES[i].equalsIgnoreCase(sShortProduct))
      {
        // The long name is passed through RES, so it can be translated.
        return RES.s(LONG_NAMES[i]);
      }
    }
    return sShortProduct;
  }

  /** The key's parts: serial, users, expiry, check code (Strings/Integer) and the product code. */
  public ArrayList Decode(String sLicence)
  {
    ArrayList<Object> alParts = new ArrayList<Object>();
    // Limit -1 keeps trailing empty groups, so "AB12-5-0-X9-" has five groups and fails the
    // product check instead of passing with four.
    String[] slGroups = (sLicence == null) ? new String[0] : sLicence.trim().split("-", -1);
    // With at most six digits, Integer.valueOf cannot overflow; the largest value is 999999.
    if (slGroups.length == 5 && slGroups[0].matches("[A-Za-z0-9]+") && slGroups[1].matches("[0-9]{1,6}")
        && slGroups[2].matches("0|[0-9]{8}") && slGroups[3].matches("[A-Za-z0-9]+")
        && slGroups[4].matches("[0-9]{1,6}"))
    {
      // Example: "AB12-5-0-X9-1" gives "AB12", 5, "0", "X9", 1.
      alParts.add(slGroups[0]);
      alParts.add(Integer.valueOf(slGroups[1]));
      alParts.add(slGroups[2]);
      alParts.add(slGroups[3]);
      alParts.add(Integer.valueOf(slGroups[4]));
    }
    else
    {
      // The fallback has the same five-element shape, so callers can always read elements 0 to 4.
      alParts.add("");
      alParts.add(Integer.valueOf(0));
      alParts.add("0");
      alParts.add("");
      alParts.add(Integer.valueOf(UNKNOWN_PRODUCT));
    }
    return alParts;
  }

  /** The product short name of a product code. */
  public String ProductCodeToShortString(int iCode)
  {
    int iIndex = findCode(iCode);
    // Known short names are returned untranslated; only the unknown text goes through RES.
    return (iIndex < 0) ? RES.s("Unknown product") : SHORT_NAMES[iIndex];
  }

  /** The product display name of a product code. */
  public String ProductCodeToLongString(int iCode)
  {
    int iIndex = findCode(iCode);
    return RES.s((iIndex < 0) ? "Unknown product" : LONG_NAMES[iIndex]);
  }

  private static int findCode(int iCode)
  {
    for (int i = 0; i < PRODUCT_CODES.length; i++)
    {
      if (PRODUCT_CODES[i] == iCode)
      {
        return i;
      }
    }
    return -1;
  }
}
