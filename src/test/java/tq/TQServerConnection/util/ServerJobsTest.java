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

	@Test
	public void changePasswordNeedsOldPassword()
	{
		assertTrue(UserChangePassword.changePassword(c, "STUDENT1", "wrong", "n3w", "n3w", sbError) < 0);
		assertTrue(UserChangePassword.changePassword(c, "STUDENT1", "student1", "n3w", "other", sbError) < 0);
		assertEquals(1, UserChangePassword.changePassword(c, "STUDENT1", "student1", "n3w", "n3w", sbError));
		assertTrue(c.AutoLogon("STUDENT1", "student1", null, sbError) != 0);
		assertEquals(0, c.AutoLogon("STUDENT1", "n3w", null, sbError));
	}

	@Test
	public void malformedLicenceRefusedAndUseStillRefused()
	{
		assertEquals(TQServerConnection.CLIENT_ERROR, LicenceDlg.addLicence(c, "not-a-key", sbError));
		assertEquals(0, c.SQLStatement("SELECT * FROM TQLicences", new ArrayList(), new ArrayList(), sbError));
		c.AutoLogon("STUDENT1", "student1", null, sbError);
		assertEquals(2, c.RequestUseOfProduct("TTUT", "BAS", sbError));
	}

	@Test
	public void exportedRowsComeBackForAnotherStudent() throws Exception
	{
		c.SQLStatement("UPDATE TTUTBASSummary SET PartsCompleted='3' WHERE LoginID='STUDENT1'", new ArrayList(), new ArrayList(), sbError);
		c.SQLStatement("INSERT INTO TTUTBASKeySummary VALUES ('STUDENT1','''',1,2,3.5,4,1,5,6,7,8)", new ArrayList(), new ArrayList(), sbError);
		StudentExportImport sei = new StudentExportImport(null, c);
		File f = new File(ts.fDir, "export.txt");
		assertTrue(sei.exportToFile(new String[] {"STUDENT1"}, f, sbError) > 0);
		assertTrue(sei.importFromFile("STUDENT2", f, sbError) > 0);
		ArrayList alRows = new ArrayList();
		c.SQLStatement("SELECT KeyValue FROM TTUTBASKeySummary WHERE LoginID='STUDENT2'", alRows, new ArrayList(), sbError);
		assertEquals("'", ((String[]) alRows.get(0))[0]);
		assertEquals(1, c.SQLStatement("SELECT PartsCompleted FROM TTUTBASSummary WHERE LoginID='STUDENT2'", alRows, new ArrayList(), sbError));
		assertEquals("3", ((String[]) alRows.get(0))[0]);
	}
}
