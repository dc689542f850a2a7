/*
 * Checks that a fresh SqlColumn keeps its first setInt or setFloat value, and that a float reads
 * back with two decimals: 12.5f gives "12.50".
 */
package tq.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A column's first integer or float value. */
public class SqlColumnTest
{
  @Test
  public void firstValueOfAFreshColumnIsStored()
  {
    SqlColumn scCount = new SqlColumn("UsageCount"), scWPM = new SqlColumn("WPM");
    scCount.setInt(7);
    scWPM.setFloat(12.5f);
    assertEquals(7, scCount.getInt());
    assertEquals("12.50", scWPM.getValue());
  }
}
