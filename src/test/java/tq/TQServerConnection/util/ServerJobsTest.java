/*
 * Tests of the server jobs UserChangePassword and StudentExportImport against a fresh TestServer
 * for each test. The connection is located but not logged on.
 */
package tq.TQServerConnection.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tq.TQServerConnection.TQServerConnection;
import tq.TQServerConnection.TestServer;

public class ServerJobsTest
{
	private TestServer ts;
	private TQServerConnection c;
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

	/** (The wrong old password and a malformed licence key: ServerJobsClientTest, through the dialogs.) */
	@Test
	public void changePasswordNeedsMatchingConfirmation()
	{
		// A new password with a confirmation that does not match is refused with a negative code,
		// and the old password still logs on.
		assertTrue(UserChangePassword.changePassword(c, "STUDENT1", "student1", "n3w", "other", sbError) < 0);
		assertEquals(0, c.AutoLogon("STUDENT1", "student1", null, sbError));
	}

	@Test
	public void exportedRowsComeBackForAnotherStudent() throws Exception
	{
		c.SQLStatement("UPDATE TTUTBASSummary SET PartsCompleted='3' WHERE LoginID='STUDENT1'", new ArrayList(), new ArrayList(), sbError);
		// In SQL, '''' is one apostrophe, so the key row tests that a quote survives export and
		// import.
		c.SQLStatement("INSERT INTO TTUTBASKeySummary VALUES ('STUDENT1','''',1,2,3.5,4,1,5,6,7,8)", new ArrayList(), new ArrayList(), sbError);
		StudentExportImport sei = new StudentExportImport(null, c);
		File f = new File(ts.fDir, "export.txt");
		// The export file lies in the server's temp folder, which stop deletes. Its rows come back
		// in under STUDENT2.
		assertTrue(sei.exportToFile(new String[] {"STUDENT1"}, f, sbError) > 0);
		assertTrue(sei.importFromFile("STUDENT2", f, sbError) > 0);
		ArrayList alRows = new ArrayList();
		c.SQLStatement("SELECT KeyValue FROM TTUTBASKeySummary WHERE LoginID='STUDENT2'", alRows, new ArrayList(), sbError);
		assertEquals("'", ((String[]) alRows.get(0))[0]);
		// alRows is reused, and index 0 holds the new result only because SQLStatement refills it.
		assertEquals(1, c.SQLStatement("SELECT PartsCompleted FROM TTUTBASSummary WHERE LoginID='STUDENT2'", alRows, new ArrayList(), sbError));
		assertEquals("3", ((String[]) alRows.get(0))[0]);
	}
}
