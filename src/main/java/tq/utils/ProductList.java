package tq.utils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The products and courses a user may use, built from the server's catalogue rows
 * (GetProductsAndCourses). Columns, looked up by name ignoring case: PRODUCTSHORTNAME,
 * PRODUCTDISPLAYNAME, PRODUCTLOCATION, COURSESHORTNAME, COURSEDISPLAYNAME, COURSELOCATION,
 * UNITLOCATION, COURSETYPE, COURSEORDER (integers), KEYRESULTS, LASTCOURSE, DEFAULTCOURSE
 * (booleans: "1" or "true"). A missing column or empty value gives null, 0 or false.
 */
public class ProductList
{
  /** Short name of the product in use, for code running inside a lesson. */
  public static String CurrProductShortName;

  /** Short name of the course in use, for code running inside a lesson. */
  public static String CurrCourseShortName;

  /** The products (ProductUnit), in the order shown. */
  public ArrayList alProducts = new ArrayList();

  /** Adds the course of one (product, course) row, creating its product when new. */
  public void processProduct(String[] slRow, ArrayList alColumnNames)
  {
    // Rows without a product name are skipped.
    String sProduct = column(slRow, alColumnNames, "PRODUCTSHORTNAME");
    if (sProduct == null)
    {
      TQDebug.TQLogger.warning("Product row without a product short name");
      return;
    }
    // Products match ignoring case. The display name and location come from the first row of each
    // product.
    ProductUnit puProduct = findProduct(sProduct);
    if (puProduct == null)
    {
      puProduct = new ProductUnit();
      puProduct.sShortName = sProduct;
      puProduct.sDisplayName = column(slRow, alColumnNames, "PRODUCTDISPLAYNAME");
      puProduct.sLocation = column(slRow, alColumnNames, "PRODUCTLOCATION");
      alProducts.add(puProduct);
    }
    // Courses are not checked for duplicates; a repeated row adds a second course.
    CourseUnit cuCourse = new CourseUnit();
    cuCourse.sShortName = column(slRow, alColumnNames, "COURSESHORTNAME");
    cuCourse.sDisplayName = column(slRow, alColumnNames, "COURSEDISPLAYNAME");
    cuCourse.sLocation = column(slRow, alColumnNames, "COURSELOCATION");
    cuCourse.sUnitLocation = column(slRow, alColumnNames, "UNITLOCATION");
    cuCourse.iType = toInt(column(slRow, alColumnNames, "COURSETYPE"));
    cuCourse.iOrder = toInt(column(slRow, alColumnNames, "COURSEORDER"));
    cuCourse.bKeyResults = toBoolean(column(slRow, alColumnNames, "KEYRESULTS"));
    cuCourse.bLastCourse = toBoolean(column(slRow, alColumnNames, "LASTCOURSE"));
    cuCourse.bDefaultFlag = toBoolean(column(slRow, alColumnNames, "DEFAULTCOURSE"));
    puProduct.alCourses.add(cuCourse);
  }

  /** Sorts each product's courses by iOrder, then display name. */
  public void sortProductCourses()
  {
    for (int i = 0; i < alProducts.size(); i++)
    {
      ArrayList<CourseUnit> alCourses = ((ProductUnit) alProducts.get(i)).alCourses;
      // Collections.sort is stable. A null display name compares as the text "null".
      Collections.sort(alCourses, (a, b) -> (a.iOrder != b.iOrder) ? Integer.compare(a.iOrder, b.iOrder)
          : String.valueOf(a.sDisplayName).compareToIgnoreCase(String.valueOf(b.sDisplayName)));
    }
  }

  /** The product with this short name (ignoring case), or null. */
  public ProductUnit findProduct(String sShort)
  {
    int iIndex = findProductID(sShort);
    return (iIndex < 0) ? null : (ProductUnit) alProducts.get(iIndex);
  }

  /** Index in alProducts of the product with this short name (ignoring case), or -1. */
  public int findProductID(String sShort)
  {
    for (int i = 0; sShort != null && i < alProducts.size(); i++)
    {
      if (sShort.equalsIgnoreCase(((ProductUnit) alProducts.get(i)).sShortName))
      {
        return i;
      }
    }
    return -1;
  }

  /** The trimmed value of the named column, or null when missing or empty. */
  private static String column(String[] slRow, ArrayList alColumnNames, String sName)
  {
    // Only columns present in both the row and the name list are searched; a shorter row counts as
    // missing those columns.
    for (int i = 0; alColumnNames != null && i < alColumnNames.size() && i < slRow.length; i++)
    {
      if (sName.equalsIgnoreCase(String.valueOf(alColumnNames.get(i))))
      {
        String sValue = (slRow[i] == null) ? "" : slRow[i].trim();
        return (sValue.length() == 0) ? null : sValue;
      }
    }
    return null;
  }

  private static int toInt(String sValue)
  {
    try
    {
      // parseInt throws NumberFormatException for null as well, so a missing value also gives 0.
      return Integer.parseInt(sValue);
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  private static boolean toBoolean(String sValue)
  {
    // Only "1" and "true" (any case) count; "yes" or "Y" give false.
    return "1".equals(sValue) || "true".equalsIgnoreCase(sValue);
  }
}
