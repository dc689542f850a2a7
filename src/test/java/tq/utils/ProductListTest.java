/*
 * Checks ProductList.processProduct, which turns catalogue rows into ProductUnits holding
 * CourseUnits, reading each value by its name in COLUMNS. It also checks sortProductCourses and
 * the lookups by short name. Rows for the same product join one ProductUnit, and the first product
 * processed stays first.
 */
package tq.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** Catalogue rows into products and courses. */
public class ProductListTest
{
  private static final ArrayList<String> COLUMNS = new ArrayList<String>(Arrays.asList("PRODUCTSHORTNAME",
      "PRODUCTDISPLAYNAME", "PRODUCTLOCATION", "COURSESHORTNAME", "COURSEDISPLAYNAME", "COURSELOCATION",
      "UNITLOCATION", "COURSETYPE", "COURSEORDER", "KEYRESULTS", "LASTCOURSE", "DEFAULTCOURSE"));

  /**
   * Builds one row in COLUMNS order. Locations are the lower-cased short names, UNITLOCATION is
   * empty, COURSEORDER is sOrder, KEYRESULTS and DEFAULTCOURSE are set, and LASTCOURSE is empty.
   */
  private static String[] row(String sProduct, String sCourse, String sName, String sOrder)
  {
    return new String[] {sProduct, sProduct + " name", sProduct.toLowerCase(), sCourse, sName,
        sCourse.toLowerCase(), "", "0", sOrder, "1", "", "true"};
  }

  @Test
  public void rowsMakeProductsWithSortedCourses()
  {
    ProductList plList = new ProductList();
    plList.processProduct(row("TTUT", "ADV", "Advanced", "2"), COLUMNS);
    plList.processProduct(row("TSKE", "TST", "Test", "1"), COLUMNS);
    plList.processProduct(row("TTUT", "BAS", "Basic", "1"), COLUMNS);
    plList.processProduct(row("TTUT", "REV", "Accuracy", "2"), COLUMNS);
    // BAS with order 1 comes first. Within order 2, REV (Accuracy) comes before ADV (Advanced)
    // even though ADV arrived first.
    plList.sortProductCourses();
    assertEquals(2, plList.alProducts.size());
    // findProduct ignores case, and TTUT, processed first, stays at index 0.
    ProductUnit puTutor = plList.findProduct("ttut");
    assertSame(plList.alProducts.get(0), puTutor);
    assertEquals("ttut", puTutor.sLocation);
    String sOrder = "";
    for (Object oCourse : puTutor.alCourses)
    {
      sOrder += ((CourseUnit) oCourse).sShortName + " ";
    }
    assertEquals("BAS REV ADV ", sOrder);
    CourseUnit cuBasic = puTutor.findCourse("bas");
    // The empty UNITLOCATION becomes null. '1', 'true' and an empty LASTCOURSE give true, true and
    // false.
    assertNull(cuBasic.sUnitLocation);
    assertTrue(cuBasic.bKeyResults && cuBasic.bDefaultFlag && !cuBasic.bLastCourse);
    // With iOrder 1, the argument is 2, and the display names of the order-2 courses come back in
    // sorted order.
    assertEquals(Arrays.asList("Accuracy", "Advanced"), puTutor.findNextCourses(cuBasic.iOrder + 1));
  }

  @Test
  public void lookupsMissAsTheCallersExpect()
  {
    ProductList plList = new ProductList();
    plList.processProduct(row("TTUT", "BAS", "Basic", "1"), COLUMNS);
    // Null or unknown names give null from findProduct and -1 from findProductID. 'TTut' finds
    // index 0 because case is ignored, and an order past every course gives an empty list.
    assertNull(plList.findProduct(null));
    assertNull(plList.findProduct("NONE"));
    assertEquals(-1, plList.findProductID(null));
    assertEquals(0, plList.findProductID("TTut"));
    assertNull(plList.findProduct("TTUT").findCourse(null));
    assertTrue(plList.findProduct("TTUT").findNextCourses(5).isEmpty());
  }
}
