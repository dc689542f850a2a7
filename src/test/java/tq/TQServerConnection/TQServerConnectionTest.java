/*
 * JUnit tests of TQServerConnection against a fresh TestServer for each test, so every test starts
 * from the seeded database. setUp starts the server and locates it, and tearDown closes the
 * connection and stops the server, which deletes its temp folder. The sql helper passes the same
 * alRows, alNames and sbError to every call. Later assertions read these lists right after each
 * call, so they depend on SQLStatement refilling them rather than appending.
 */
package tq.TQServerConnection;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TQServerConnectionTest
{
	private TestServer ts;
	private TQServerConnection c;
	private ArrayList alRows = new ArrayList();
	private ArrayList alNames = new ArrayList();
	private StringBuffer sbError = new StringBuffer();

	@Before
	public void setUp() throws Exception
	{
		ts = TestServer.start();
		c = ts.connect();
	}

	@After
	public void tearDown()
	{
		c.close();
		ts.stop();
	}

	private int sql(String s)
	{
		return c.SQLStatement(s, alRows, alNames, sbError);
	}

	@Test
	public void selectGivesRowsUpperCaseNamesAndNullAsEmpty()
	{
		// The return value is the row count. Column names come back upper-cased, a row is a
		// String[] with one entry per name, and a NULL column reads as "".
		assertEquals(1, sql("SELECT * FROM TTUTBASSummary WHERE LoginID='STUDENT1'"));
		String[] saRow = (String[]) alRows.get(0);
		assertEquals(alNames.size(), saRow.length);
		assertEquals("LOGINID", alNames.get(0));
		assertEquals("STUDENT1", saRow[0]);
		assertEquals("", saRow[1]);
		assertEquals(1, sql("select loginid from TQAccounts where LoginID='STUDENT2'"));
		assertEquals(Arrays.asList("LOGINID"), alNames);
		// A query with no rows still fills alNames: 11 column names for this table.
		assertEquals(0, sql("SELECT * FROM TTUTBASKeySummary WHERE LoginID='STUDENT1'"));
		assertEquals(0, alRows.size());
		assertEquals(11, alNames.size());
	}

	@Test
	public void updatesCountRowsAndNumbersComeBackPlain()
	{
		// UPDATE returns the number of rows changed, and DELETE returns 0 when nothing matches.
		assertEquals(1, sql("UPDATE TTUTBASSummary SET PartsCompleted='5', BestWPM='12.30' WHERE LoginID='STUDENT1'"));
		assertEquals(0, sql("DELETE FROM TTUTBASKeySummary WHERE LoginID='NOBODY'"));
		// The column names here are given as quoted strings, and the INSERT still counts one row.
		assertEquals(1, sql("Insert into TTUTBASSynchSummary ('LOGINID', 'PARTSCOMPLETED') VALUES ('STUDENT1', '7')"));
		sql("SELECT PartsCompleted, BestWPM FROM TTUTBASSummary WHERE LoginID='STUDENT1'");
		// "12.30" is stored and read back as "12.3", with no trailing zero.
		assertArrayEquals(new String[] {"5", "12.3"}, (String[]) alRows.get(0));
	}

	@Test
	public void errorsAreNegativeWithText()
	{
		// A failing statement returns a negative code, leaves its message in sbError and no rows.
		assertTrue(sql("SELECT * FROM NoSuchTable") < 0);
		assertTrue(sbError.length() > 0);
		assertEquals(0, alRows.size());
		// A second close must not throw; after it, single and multi statements both report
		// SERVER_UNAVAILABLE.
		c.close();
		c.close();
		assertEquals(TQServerConnection.SERVER_UNAVAILABLE, sql("SELECT * FROM TQAccounts"));
		ArrayList alCodes = c.MultiSQLStatement(new ArrayList(Arrays.asList("SELECT 1")), new ArrayList(), new ArrayList(), new ArrayList());
		assertEquals(Integer.valueOf(TQServerConnection.SERVER_UNAVAILABLE), alCodes.get(0));
	}

	@Test
	public void multiReportsEachStatement()
	{
		// Four statements in turn: an insert, a delete from a table that does not exist, an update
		// that matches no row, and a select.
		ArrayList alSQL = new ArrayList(Arrays.asList(
				"INSERT INTO TQLicences (Licence) VALUES ('x')",
				"DELETE FROM Missing",
				"UPDATE TQAccounts SET FullName='y' WHERE LoginID='NOBODY'",
				"SELECT LoginID FROM TQAccounts"));
		ArrayList alErrors = new ArrayList();
		ArrayList alResults = new ArrayList();
		// Each statement gets its own code, its own error buffer in alErrors and its own row list
		// in alResults, all at the same index.
		ArrayList alCodes = c.MultiSQLStatement(alSQL, alResults, new ArrayList(), alErrors);
		assertEquals(4, alCodes.size());
		assertEquals(Integer.valueOf(1), alCodes.get(0));
		assertTrue(((Integer) alCodes.get(1)).intValue() < 0);
		assertTrue(((StringBuffer) alErrors.get(1)).length() > 0);
		// Zero rows is not an error: the code is 0 and the error buffer stays empty.
		assertEquals(Integer.valueOf(0), alCodes.get(2));
		assertEquals(0, ((StringBuffer) alErrors.get(2)).length());
		// The seeded TQAccounts holds four rows.
		assertEquals(Integer.valueOf(4), alCodes.get(3));
		assertEquals(4, ((ArrayList) alResults.get(3)).size());
	}

	@Test
	public void logonChecksPassword()
	{
		// A wrong password gives null plus an error text; the ID is matched without regard to case
		// and returned upper-cased.
		assertNull(c.checkLogon("student1", "wrong", sbError));
		assertTrue(sbError.length() > 0);
		assertEquals("STUDENT1", c.checkLogon("student1", "student1", sbError));
		// With auto login off, both a wrong password and an unknown ID are refused with a non-zero
		// code.
		assertTrue(c.AutoLogon("STUDENT2", "bad", null, sbError) != 0);
		assertTrue(c.AutoLogon("NEWUSER", "pw", "New User", sbError) != 0);
		// Once EnableAutoLogin is 'true', AutoLogon returns 0 for the unknown ID and creates the
		// user with a TTUTBASSummary row under the upper-cased ID.
		sql("UPDATE TQServerProperties SET PropertyValue='true' WHERE PropertyName='EnableAutoLogin'");
		assertEquals(0, c.AutoLogon("newuser", "pw", "New User", sbError));
		assertEquals(1, sql("SELECT * FROM TTUTBASSummary WHERE LoginID='NEWUSER'"));
	}

	@Test
	public void requestUseOfProductAlwaysRefuses()
	{
		// The codes asserted are -7 before any log-on, -5 for an unknown course, and 2 with no
		// licence.
		assertEquals(-7, c.RequestUseOfProduct("TTUT", "BAS", sbError));
		c.checkLogon("STUDENT1", "student1", sbError);
		assertEquals(-5, c.RequestUseOfProduct("TTUT", "XYZ", sbError));
		assertEquals(2, c.RequestUseOfProduct("TTUT", "BAS", sbError));
		// A malformed licence row changes nothing: the result stays 2.
		sql("INSERT INTO TQLicences (Licence) VALUES ('malformed')");
		assertEquals(2, c.RequestUseOfProduct("TTUT", "BAS", sbError));
		// a key of the right form (not a valid key: nothing here validates one) for product code 1
		sql("INSERT INTO TQLicences (Licence) VALUES ('TEST-1-0-NOTVALID-1')");
		assertEquals(4, c.RequestUseOfProduct("TTUT", "BAS", sbError));
		assertTrue(sbError.length() > 0);
	}

	@Test
	public void propertiesAndCatalogue()
	{
		ArrayList alValues = new ArrayList();
		// The pattern "%%" returns every property, with names and values at matching indexes and
		// the count as the return value.
		int iCount = c.GetTQServerProperties(new ArrayList(Arrays.asList("%%")), alNames, alValues, sbError);
		assertEquals(alNames.size(), iCount);
		assertEquals(alValues.size(), iCount);
		// The seed stores "Class B" directly after "Class A".
		int iFirst = alValues.indexOf("Class A");
		assertEquals("Class B", alValues.get(iFirst + 1));
		assertEquals(3, c.GetProductsAndCourses("STUDENT1", alRows, alNames, sbError));
		// by product, then course order: TSKE/TST, TTUT/BAS, TTUT/WEB
		assertEquals("TSKE", ((String[]) alRows.get(0))[alNames.indexOf("PRODUCTSHORTNAME")]);
		String[] saRow = (String[]) alRows.get(1);
		assertEquals("TTUT", saRow[alNames.indexOf("PRODUCTSHORTNAME")]);
		assertEquals("basic", saRow[alNames.indexOf("COURSELOCATION")]);
	}
}
