/*
 * Stand-in for the TQ server (TQServer): the separate program that owns the database of accounts,
 * preferences, results and licences, runs the client's SQL, logs users on, lists the product/course
 * catalogue and acts as the licence server. This stand-in speaks the plain protocol described in
 * tq.TQServerConnection.TQServerConnection, runs the client's SQL text as sent on SQLite
 * (sqlite-jdbc), and as licence server ALWAYS refuses: RequestUseOfProduct never answers 0
 * (2 = no licence for the product, 4 = the user is not an authorised user of it).
 *
 * Usage: java tq.server.TQServer <port> <database file> <schema folder>
 * The schema folder holds schema.sql and seed.sql (run once, when the database file does not
 * exist) and course.sql (run at every start for each catalogue course, {PC} = product + course).
 */
package tq.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Logger;

import tq.TQServerConnection.TQServerConnection;
import tq.utils.Licence;

public class TQServer
{
	private static final Logger TQLogger = Logger.getLogger("tq.server");

	private int iPort;
	private File fDatabase;
	private File fSchemaDir;
	private Connection cDatabase;
	private ServerSocket ssListen;
	private final ArrayList alSockets = new ArrayList();

	public TQServer(int iPort, File fDatabase, File fSchemaDir)
	{
		this.iPort = iPort;
		this.fDatabase = fDatabase;
		this.fSchemaDir = fSchemaDir;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 3)
		{
			System.err.println("Usage: java tq.server.TQServer <port> <database file> <schema folder>");
			System.exit(1);
		}
		TQServer server = new TQServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		server.start();
		TQLogger.info("TQServer stand-in listening on " + server.getPort());
		// serves until the process is stopped
		Thread.currentThread().join();
	}

	/** Opens (creating and seeding if needed) the database and starts accepting connections. */
	public void start() throws Exception
	{
		boolean bCreate = !fDatabase.exists();
		cDatabase = DriverManager.getConnection("jdbc:sqlite:" + fDatabase.getPath());
		if (bCreate)
		{
			runScript(new File(fSchemaDir, "schema.sql"), null);
			runScript(new File(fSchemaDir, "seed.sql"), null);
		}
		prepareCourses();
		ssListen = new ServerSocket(iPort, 50, InetAddress.getLoopbackAddress());
		Thread tAccept = new Thread("TQServer accept")
		{
			public void run()
			{
				acceptLoop();
			}
		};
		tAccept.setDaemon(true);
		tAccept.start();
	}

	/** The port listened on (useful when started on port 0). */
	public int getPort()
	{
		return ssListen.getLocalPort();
	}

	/** Stops listening, drops every connection and closes the database. */
	public void stop()
	{
		try
		{
			ssListen.close();
			synchronized (alSockets)
			{
				for (int i = 0; i < alSockets.size(); i++)
					((Socket) alSockets.get(i)).close();
			}
			synchronized (cDatabase)
			{
				cDatabase.close();
			}
		}
		catch (Exception e)
		{
			TQLogger.warning("Stop: " + e);
		}
	}

	private void acceptLoop()
	{
		while (!ssListen.isClosed())
		{
			try
			{
				final Socket sClient = ssListen.accept();
				synchronized (alSockets)
				{
					alSockets.add(sClient);
				}
				Thread tSession = new Thread("TQServer session")
				{
					public void run()
					{
						serve(sClient);
					}
				};
				tSession.setDaemon(true);
				tSession.start();
			}
			catch (IOException e)
			{
				if (!ssListen.isClosed())
					TQLogger.warning("Accept: " + e);
			}
		}
	}

	/** One connection: requests are answered in order until BYE or end of stream. */
	private void serve(Socket sClient)
	{
		String sLoginID = null;
		try (Socket s = sClient)
		{
			DataInputStream dis = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true)
			{
				int iOp = dis.readInt();
				StringBuilder sbError = new StringBuilder();
				ArrayList alNames = new ArrayList();
				ArrayList alRows = new ArrayList();
				int iCode;
				switch (iOp)
				{
				case TQServerConnection.OP_HELLO:
					iCode = dis.readInt() == TQServerConnection.PROTOCOL_VERSION ? 0 : TQServerConnection.CLIENT_ERROR;
					if (iCode != 0)
						sbError.append("Protocol version not supported");
					writeHead(dos, iCode, sbError);
					TQServerConnection.writeString(dos, "TQServer stand-in");
					break;
				case TQServerConnection.OP_SQL:
				{
					String sSQL = read(dis);
					String[] saParams = new String[dis.readInt()];
					for (int i = 0; i < saParams.length; i++)
						saParams[i] = read(dis);
					iCode = runSQL(sSQL, saParams, alNames, alRows, sbError);
					writeHead(dos, iCode, sbError);
					writeResult(dos, alNames, alRows);
					break;
				}
				case TQServerConnection.OP_MULTI:
				{
					String[] saSQL = new String[dis.readInt()];
					String[][] saaParams = new String[saSQL.length][];
					for (int i = 0; i < saSQL.length; i++)
					{
						saSQL[i] = read(dis);
						saaParams[i] = new String[dis.readInt()];
						for (int j = 0; j < saaParams[i].length; j++)
							saaParams[i][j] = read(dis);
					}
					writeHead(dos, saSQL.length, sbError);
					for (int i = 0; i < saSQL.length; i++)
					{
						sbError.setLength(0);
						alNames.clear();
						alRows.clear();
						iCode = runSQL(saSQL[i], saaParams[i], alNames, alRows, sbError);
						writeHead(dos, iCode, sbError);
						writeResult(dos, alNames, alRows);
					}
					break;
				}
				case TQServerConnection.OP_LOGON:
				case TQServerConnection.OP_AUTOLOGON:
				{
					String sID = read(dis);
					String sPassword = read(dis);
					String sFullName = iOp == TQServerConnection.OP_AUTOLOGON ? read(dis) : null;
					iCode = logon(sID, sPassword, sFullName, iOp == TQServerConnection.OP_AUTOLOGON, alRows, sbError);
					if (iCode == 0)
					{
						sLoginID = ((String[]) alRows.get(0))[0];
						alNames.add("LOGINID");
						alNames.add("FULLNAME");
					}
					writeHead(dos, iCode, sbError);
					writeResult(dos, alNames, alRows);
					break;
				}
				case TQServerConnection.OP_PRODUCTS:
				{
					String sID = read(dis);
					iCode = ensureSummaryRows(sID, sbError);
					if (iCode >= 0)
						iCode = runSQL("SELECT ProductShortName, ProductDisplayName, ProductLocation, CourseShortName, CourseDisplayName, "
								+ "CourseLocation, UnitLocation, CourseType, CourseOrder, DefaultCourse, LastCourse, KeyResults "
								+ "FROM TQProductCourses WHERE Hidden=0 ORDER BY ProductShortName, CourseOrder",
								new String[0], alNames, alRows, sbError);
					writeHead(dos, iCode, sbError);
					writeResult(dos, alNames, alRows);
					break;
				}
				case TQServerConnection.OP_REQUSE:
					iCode = requestUse(sLoginID, read(dis), read(dis), sbError);
					writeHead(dos, iCode, sbError);
					break;
				case TQServerConnection.OP_LOGOFF:
					sLoginID = null;
					writeHead(dos, 0, sbError);
					break;
				case TQServerConnection.OP_BYE:
					return;
				default:
					throw new IOException("Unknown request " + iOp);
				}
				dos.flush();
			}
		}
		catch (EOFException e)
		{
			TQLogger.fine("Client gone");
		}
		catch (IOException e)
		{
			TQLogger.info("Session ended: " + e);
		}
		finally
		{
			synchronized (alSockets)
			{
				alSockets.remove(sClient);
			}
		}
	}

	/**
	 * Runs one statement with its parameters. Returns the row count of a query (names upper-cased,
	 * NULL as ""), the update count otherwise, -1 when the database rejects it, -2 on other errors.
	 */
	private int runSQL(String sSQL, String[] saParams, ArrayList alNames, ArrayList alRows, StringBuilder sbError)
	{
		if (sSQL == null)
		{
			sbError.append("No SQL statement");
			return TQServerConnection.CLIENT_ERROR;
		}
		synchronized (cDatabase)
		{
			try (PreparedStatement ps = cDatabase.prepareStatement(sSQL))
			{
				for (int i = 0; i < saParams.length; i++)
					ps.setString(i + 1, saParams[i]);
				if (!ps.execute())
					return ps.getUpdateCount();
				try (ResultSet rs = ps.getResultSet())
				{
					ResultSetMetaData md = rs.getMetaData();
					int iColumns = md.getColumnCount();
					for (int i = 1; i <= iColumns; i++)
						alNames.add(md.getColumnLabel(i).toUpperCase(Locale.ROOT));
					while (rs.next())
					{
						String[] saRow = new String[iColumns];
						for (int i = 1; i <= iColumns; i++)
						{
							String sValue = rs.getString(i);
							saRow[i - 1] = sValue == null ? "" : sValue;
						}
						alRows.add(saRow);
					}
					return alRows.size();
				}
			}
			catch (SQLException e)
			{
				sbError.append(e.getMessage());
				return TQServerConnection.SQL_PROBLEM;
			}
			catch (RuntimeException e)
			{
				sbError.append(e.toString());
				return TQServerConnection.SQL_EXCEPTION;
			}
		}
	}

	/**
	 * Checks the account; AUTOLOGON creates a missing one when EnableAutoLogin is true. Returns 0
	 * with one row (login ID as stored, full name), 1 for an unknown ID, 2 for a wrong password.
	 */
	private int logon(String sID, String sPassword, String sFullName, boolean bAuto, ArrayList alRows, StringBuilder sbError)
	{
		if (sID == null || sID.trim().length() == 0)
		{
			sbError.append("No login ID");
			return 1;
		}
		sID = sID.trim();
		ArrayList alFound = new ArrayList();
		int iCode = runSQL("SELECT LoginID, Password, FullName FROM TQAccounts WHERE upper(LoginID)=upper(?)",
				new String[] {sID}, new ArrayList(), alFound, sbError);
		if (iCode < 0)
			return iCode;
		if (iCode == 0)
		{
			if (!bAuto || !autoLogonEnabled())
			{
				sbError.append("Unknown login ID ").append(sID);
				return 1;
			}
			if (sID.indexOf('\'') >= 0)
			{
				sbError.append("A login ID may not contain a quote");
				return 1;
			}
			String sStored = sID.toUpperCase(Locale.ROOT);
			iCode = runSQL("INSERT INTO TQAccounts (LoginID, Password, FullName) VALUES (?, ?, ?)",
					new String[] {sStored, sPassword == null ? "" : sPassword, sFullName == null ? sStored : sFullName},
					new ArrayList(), new ArrayList(), sbError);
			if (iCode < 0)
				return iCode;
			iCode = ensureSummaryRows(sStored, sbError);
			if (iCode < 0)
				return iCode;
			alRows.add(new String[] {sStored, sFullName == null ? sStored : sFullName});
			return 0;
		}
		String[] saAccount = (String[]) alFound.get(0);
		if (!saAccount[1].equals(sPassword == null ? "" : sPassword))
		{
			sbError.append("Wrong password for ").append(saAccount[0]);
			return 2;
		}
		alRows.add(new String[] {saAccount[0], saAccount[2]});
		return 0;
	}

	private boolean autoLogonEnabled()
	{
		ArrayList alRows = new ArrayList();
		runSQL("SELECT PropertyValue FROM TQServerProperties WHERE PropertyName='EnableAutoLogin'",
				new String[0], new ArrayList(), alRows, new StringBuilder());
		return alRows.size() > 0 && ((String[]) alRows.get(0))[0].trim().equalsIgnoreCase("true");
	}

	/**
	 * The licence server's answer; never 0. -7 no user logged on, -5 unknown course, -6 hidden
	 * course, 2 no licence for the product, 4 the user is not an authorised user of it.
	 */
	private int requestUse(String sLoginID, String sProduct, String sCourse, StringBuilder sbError)
	{
		if (sLoginID == null)
		{
			sbError.append("No user logged on");
			return -7;
		}
		ArrayList alRows = new ArrayList();
		int iCode = runSQL("SELECT Hidden FROM TQProductCourses WHERE upper(ProductShortName)=upper(?) AND upper(CourseShortName)=upper(?)",
				new String[] {sProduct, sCourse}, new ArrayList(), alRows, sbError);
		if (iCode < 0)
			return iCode;
		if (iCode == 0)
		{
			sbError.append("Invalid product ").append(sProduct).append(sCourse);
			return -5;
		}
		if (!((String[]) alRows.get(0))[0].equals("0"))
		{
			sbError.append("Invisible product ").append(sProduct).append(sCourse);
			return -6;
		}
		alRows.clear();
		iCode = runSQL("SELECT Licence FROM TQLicences", new String[0], new ArrayList(), alRows, sbError);
		if (iCode < 0)
			return iCode;
		for (int i = 0; i < alRows.size(); i++)
		{
			if (sProduct.equalsIgnoreCase(licenceProduct(((String[]) alRows.get(i))[0])))
			{
				sbError.append("User ").append(sLoginID).append(" is not an authorised user of ").append(sProduct);
				return 4;
			}
		}
		sbError.append("No licence for ").append(sProduct);
		return 2;
	}

	/** The product short name a licence key is for, or null when it cannot be decoded. */
	private static String licenceProduct(String sKey)
	{
		try
		{
			Licence licence = new Licence();
			ArrayList alParts = licence.Decode(sKey);
			return licence.ProductCodeToShortString(((Integer) alParts.get(4)).intValue());
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	/** Makes sure the user has a row in every course's Summary table. */
	private int ensureSummaryRows(String sID, StringBuilder sbError)
	{
		if (sID == null)
			return 0;
		ArrayList alRows = new ArrayList();
		int iCode = runSQL("SELECT ProductShortName || CourseShortName FROM TQProductCourses", new String[0],
				new ArrayList(), alRows, sbError);
		for (int i = 0; iCode >= 0 && i < alRows.size(); i++)
		{
			String sTable = ((String[]) alRows.get(i))[0] + "Summary";
			iCode = runSQL("INSERT INTO " + sTable + " (LoginID) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM " + sTable
					+ " WHERE LoginID=?)", new String[] {sID, sID}, new ArrayList(), new ArrayList(), sbError);
		}
		return iCode;
	}

	/** Creates the per-course tables of every catalogue course and the Summary rows of every account. */
	private void prepareCourses() throws Exception
	{
		ArrayList alCourses = new ArrayList();
		StringBuilder sbError = new StringBuilder();
		if (runSQL("SELECT ProductShortName || CourseShortName FROM TQProductCourses", new String[0], new ArrayList(),
				alCourses, sbError) < 0)
			throw new SQLException(sbError.toString());
		for (int i = 0; i < alCourses.size(); i++)
			runScript(new File(fSchemaDir, "course.sql"), ((String[]) alCourses.get(i))[0]);
		ArrayList alAccounts = new ArrayList();
		runSQL("SELECT LoginID FROM TQAccounts", new String[0], new ArrayList(), alAccounts, sbError);
		for (int i = 0; i < alAccounts.size(); i++)
		{
			if (ensureSummaryRows(((String[]) alAccounts.get(i))[0], sbError) < 0)
				throw new SQLException(sbError.toString());
		}
	}

	/** Runs the statements of a script (split at ';' outside quotes, "--" comment lines skipped). */
	private void runScript(File fScript, String sPrefix) throws Exception
	{
		StringBuilder sbText = new StringBuilder();
		for (String sLine : Files.readAllLines(fScript.toPath(), StandardCharsets.UTF_8))
		{
			if (!sLine.trim().startsWith("--"))
				sbText.append(sLine).append('\n');
		}
		String sText = sPrefix == null ? sbText.toString() : sbText.toString().replace("{PC}", sPrefix);
		boolean bQuoted = false;
		int iStart = 0;
		for (int i = 0; i < sText.length(); i++)
		{
			char c = sText.charAt(i);
			if (c == '\'')
				bQuoted = !bQuoted;
			else if (c == ';' && !bQuoted)
			{
				String sStatement = sText.substring(iStart, i).trim();
				iStart = i + 1;
				if (sStatement.length() == 0)
					continue;
				StringBuilder sbError = new StringBuilder();
				if (runSQL(sStatement, new String[0], new ArrayList(), new ArrayList(), sbError) < 0)
					throw new SQLException(fScript + ": " + sbError + " in " + sStatement);
			}
		}
	}

	private static String read(DataInputStream dis) throws IOException
	{
		return TQServerConnection.readString(dis);
	}

	private static void writeHead(DataOutputStream dos, int iCode, StringBuilder sbError) throws IOException
	{
		dos.writeInt(iCode);
		TQServerConnection.writeString(dos, sbError.toString());
	}

	private static void writeResult(DataOutputStream dos, ArrayList alNames, ArrayList alRows) throws IOException
	{
		dos.writeInt(alNames.size());
		for (int i = 0; i < alNames.size(); i++)
			TQServerConnection.writeString(dos, (String) alNames.get(i));
		dos.writeInt(alRows.size());
		for (int r = 0; r < alRows.size(); r++)
		{
			String[] saRow = (String[]) alRows.get(r);
			for (int i = 0; i < saRow.length; i++)
				TQServerConnection.writeString(dos, saRow[i]);
		}
	}
}
