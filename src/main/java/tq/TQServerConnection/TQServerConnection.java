package tq.TQServerConnection;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import tq.TQServerConnection.TQServerFinder.TimedSocket;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;

/**
 * One connection to the TQ server. Every request/response exchange is serialized, so the
 * connection may be shared by the UI thread and the thread that writes deferred SQL.
 * No member throws; failures come back as negative codes with the text in sbError.
 * <p>
 * Wire protocol (both directions DataOutputStream/DataInputStream; a string is an int byte length,
 * -1 for null, then UTF-8 bytes): request = int opcode + its arguments; response = int code +
 * string error + the opcode's payload. A result block is int column count, the upper-case column
 * names, int row count, then row count x column count values (NULL sent as "").
 */
public class TQServerConnection
{
	/** Protocol version sent with HELLO. */
	public static final int PROTOCOL_VERSION = 1;

	/** HELLO version -> server name. */
	public static final int OP_HELLO = 1;
	/** SQL sql, int n, n params -> result block. */
	public static final int OP_SQL = 2;
	/** MULTI int n, n x (sql, int m, m params) -> n x (int code, string error, result block). */
	public static final int OP_MULTI = 3;
	/** LOGON id, password -> login ID as stored. */
	public static final int OP_LOGON = 4;
	/** AUTOLOGON id, password, full name -> login ID as stored. */
	public static final int OP_AUTOLOGON = 5;
	/** PRODUCTS loginID -> result block of the product/course catalogue. */
	public static final int OP_PRODUCTS = 6;
	/** REQUSE product, course -> code only. */
	public static final int OP_REQUSE = 7;
	/** LOGOFF -> code only. */
	public static final int OP_LOGOFF = 8;
	/** BYE -> no response; the server closes the connection. */
	public static final int OP_BYE = 9;

	/** The database rejected the statement. */
	public static final int SQL_PROBLEM = -1;
	/** Any other failure on the server. */
	public static final int SQL_EXCEPTION = -2;
	/** Server unavailable, connection lost or closed. */
	public static final int SERVER_UNAVAILABLE = -3;
	/** Bad arguments on the client side. */
	public static final int CLIENT_ERROR = -4;

	/**
	 * Port used when tq.properties has no TQServerPort.
	 */
	public static final int DEFAULT_PORT = 4774;
	/**
	 * Milliseconds; limits both the connect attempt and the wait for the HELLO reply.
	 */
	private static final int DEFAULT_TIMEOUT = 5000;
	/** How long a local server started by this client may take to answer. */
	private static final int START_WAIT = 20000;

	/** The local server process started by a client in single-machine mode, or null. */
	private static Process pLocalServer;

	private Frame ParentForUI;
	private JLabel statusBar;
	private JButton cancelButton;
	private URL urlConfigFile;
	private boolean bUseGivenAddress;
	private String sHost;
	private int iPort;
	private int iTimeout = DEFAULT_TIMEOUT;
	private boolean bSingleMachine;
	private String sServerCommand;
	private boolean bRemoveCancelButton = true;
	/**
	 * Set by the cancel button on the event thread and read by the locating thread, hence
	 * volatile.
	 */
	private volatile boolean bCancelled;

	/**
	 * Guards sSocket, disIn and dosOut. Every exchange holds it from the first write to the last
	 * read, so two threads' replies never interleave on the stream.
	 */
	private final Object oLock = new Object();
	private Socket sSocket;
	private DataInputStream disIn;
	private DataOutputStream dosOut;

	public TQServerConnection(Frame ParentForUI, JLabel statusBar, JButton cancelButton, JApplet ParentAsApplet,
			URL urlConfigFile, boolean bUseGivenAddress, String sHost, int iPort)
	{
		this.ParentForUI = ParentForUI;
		this.statusBar = statusBar;
		this.cancelButton = cancelButton;
		this.urlConfigFile = urlConfigFile;
		this.bUseGivenAddress = bUseGivenAddress;
		this.sHost = sHost;
		this.iPort = iPort;
	}

	/** Whether the cancel button is hidden once locating has ended. */
	public void setRemoveCancelButton(boolean bRemove)
	{
		bRemoveCancelButton = bRemove;
	}

	/**
	 * Reads the server settings from the tq.properties URL: UnicastIPAddress (host), TQServerPort,
	 * TQServerTimeout (ms), SingleMachine and TQServerCommand. With a given address only the
	 * timeout is taken from the file, and a file that cannot be read leaves the default.
	 */
	public boolean init(StringBuffer sbError)
	{
		Properties pProps = new Properties();
		try (InputStream isIn = urlConfigFile.openStream())
		{
			pProps.load(isIn);
		}
		catch (Exception e)
		{
			// With a given address the file only supplies the timeout, so a missing file is just
			// logged.
			if (!bUseGivenAddress)
			{
				sbError.append("Unable to read ").append(urlConfigFile).append(": ").append(e);
				return false;
			}
			TQDebug.TQLogger.warning("Default timeout used, unable to read " + urlConfigFile + ": " + e);
		}
		try
		{
			// A bad value in either number aborts init. Values are trimmed because Properties
			// keeps trailing spaces.
			iTimeout = Integer.parseInt(pProps.getProperty("TQServerTimeout", String.valueOf(DEFAULT_TIMEOUT)).trim());
			if (!bUseGivenAddress)
			{
				sHost = pProps.getProperty("UnicastIPAddress");
				iPort = Integer.parseInt(pProps.getProperty("TQServerPort", String.valueOf(DEFAULT_PORT)).trim());
				// Anything starting with "true", in any case and after trimming, turns
				// single-machine mode on.
				bSingleMachine = pProps.getProperty("SingleMachine", "false").trim().toLowerCase().startsWith("true");
				sServerCommand = pProps.getProperty("TQServerCommand");
			}
		}
		catch (NumberFormatException e)
		{
			sbError.append("Bad TQServerPort or TQServerTimeout in ").append(urlConfigFile).append(": ").append(e.getMessage());
			return false;
		}
		// With a given address this checks the constructor's host instead.
		if (sHost == null || sHost.trim().length() == 0)
		{
			sbError.append("No server address (UnicastIPAddress) in ").append(urlConfigFile);
			return false;
		}
		sHost = sHost.trim();
		return true;
	}

	/**
	 * Connects to the server and shakes hands. In single-machine mode, when nothing answers, the
	 * server is started with TQServerCommand and waited for. The cancel button aborts the wait.
	 */
	public boolean LocateServer(StringBuffer sbError)
	{
		// Reset here so a cancel from an earlier call does not abort this one.
		bCancelled = false;
		ActionListener alCancel = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bCancelled = true;
			}
		};
		if (cancelButton != null)
			cancelButton.addActionListener(alCancel);
		try
		{
			setStatus(RES.s("Locating server") + " " + sHost + ":" + iPort);
			StringBuffer sbConnect = new StringBuffer();
			Socket sNew = tryConnect(sbConnect);
			// A local server is started only for addresses read from the file with SingleMachine
			// on and a command set.
			if (sNew == null && !bUseGivenAddress && bSingleMachine && sServerCommand != null && !bCancelled)
			{
				if (startLocalServer(sbError))
				{
					long lEnd = System.currentTimeMillis() + START_WAIT;
					// Stops on connect, cancel, START_WAIT elapsed, or the started process
					// exiting. A try begun just before the deadline can still take up to iTimeout
					// more.
					while (sNew == null && !bCancelled && System.currentTimeMillis() < lEnd && pLocalServer.isAlive())
					{
						Thread.sleep(250);
						sbConnect.setLength(0);
						sNew = tryConnect(sbConnect);
					}
				}
			}
			// Checked after connecting as well, so a socket opened just as cancel was pressed is
			// closed, not kept.
			if (bCancelled)
			{
				if (sNew != null)
					sNew.close();
				sbError.append(RES.s("Locating the server was cancelled"));
				return false;
			}
			if (sNew == null)
			{
				sbError.append(RES.s("TQServer Unavailable")).append(": ").append(sHost).append(":").append(iPort)
						.append(" ").append(sbConnect);
				return false;
			}
			// sSocket is set before the handshake so dropConnection can close it if the handshake
			// fails.
			synchronized (oLock)
			{
				sSocket = sNew;
				// something that never answers must not hold the client
				sNew.setSoTimeout(iTimeout);
				disIn = new DataInputStream(new BufferedInputStream(sNew.getInputStream()));
				dosOut = new DataOutputStream(new BufferedOutputStream(sNew.getOutputStream()));
				dosOut.writeInt(OP_HELLO);
				dosOut.writeInt(PROTOCOL_VERSION);
				dosOut.flush();
				// The HELLO reply is code, error, server name, always read in that order.
				int iCode = disIn.readInt();
				String sError = readString(disIn);
				String sName = readString(disIn);
				if (iCode != 0)
				{
					sbError.append(sError);
					dropConnection();
					return false;
				}
				// From here on, reads wait without limit (0), so a slow statement is not cut off.
				sNew.setSoTimeout(0);
				TQDebug.TQLogger.info("Connected to " + sName + " at " + sHost + ":" + iPort);
			}
			return true;
		}
		catch (Exception e)
		{
			// Also reached by an interrupted sleep; any half-made streams are cleared.
			dropConnection();
			sbError.append(RES.s("TQServer Unavailable")).append(": ").append(e);
			return false;
		}
		finally
		{
			// The listener is always removed and the button disabled; it is hidden only when
			// bRemoveCancelButton is set.
			if (cancelButton != null)
			{
				cancelButton.removeActionListener(alCancel);
				cancelButton.setEnabled(false);
				if (bRemoveCancelButton)
					cancelButton.setVisible(false);
			}
		}
	}

	/** The host connected to, as configured or given. */
	public String getHost()
	{
		return sHost;
	}

	/** Closes the connection; safe to call more than once. */
	public void close()
	{
		// BYE is best effort. A second call finds dosOut null and sends nothing.
		synchronized (oLock)
		{
			if (dosOut != null)
			{
				try
				{
					dosOut.writeInt(OP_BYE);
					dosOut.flush();
				}
				catch (IOException e)
				{
					TQDebug.TQLogger.fine("BYE not sent: " + e);
				}
			}
			dropConnection();
		}
	}

	/** Logs the user off on the server and closes the connection. */
	public void Logoff()
	{
		StringBuffer sbError = new StringBuffer();
		// The LOGOFF result is ignored; the connection is closed either way.
		exchange(OP_LOGOFF, new String[0], null, null, sbError);
		close();
	}

	/**
	 * Runs one statement. Rows go to alResults as String[], upper-case column names to alColumns
	 * (both cleared first). Returns the row count of a query, the update count otherwise, or a
	 * negative code.
	 */
	public int SQLStatement(String sSQL, ArrayList alResults, ArrayList alColumns, StringBuffer sbError)
	{
		return SQLStatement(sSQL, new String[0], alResults, alColumns, sbError);
	}

	/** As SQLStatement, with the values for the statement's ? placeholders. */
	public int SQLStatement(String sSQL, String[] saParams, ArrayList alResults, ArrayList alColumns, StringBuffer sbError)
	{
		// The SQL goes first, then the parameters. With 2 parameters saArgs has length 3, and
		// exchange sends the SQL, int 2, then the two strings.
		String[] saArgs = new String[saParams.length + 1];
		saArgs[0] = sSQL;
		System.arraycopy(saParams, 0, saArgs, 1, saParams.length);
		return exchange(OP_SQL, saArgs, alResults, alColumns, sbError);
	}

	/**
	 * Runs a batch; each statement on its own, a failure does not stop the later ones. A statement is
	 * its SQL text, or a String[] of the text and the values of its ? placeholders. Returns one
	 * Integer per statement (as SQLStatement would); alErrors gets one StringBuffer per statement,
	 * alColumnResults/alColumnNames one list of rows/names per statement (all three cleared first).
	 */
	public ArrayList MultiSQLStatement(ArrayList alSQL, ArrayList alColumnResults, ArrayList alColumnNames, ArrayList alErrors)
	{
		// On failure these two lists stay empty, while codes and errors still get one entry per
		// statement.
		ArrayList alCodes = new ArrayList();
		alColumnResults.clear();
		alColumnNames.clear();
		alErrors.clear();
		synchronized (oLock)
		{
			try
			{
				if (dosOut == null)
					throw new IOException(RES.s("TQServer Unavailable"));
				dosOut.writeInt(OP_MULTI);
				dosOut.writeInt(alSQL.size());
				for (int i = 0; i < alSQL.size(); i++)
				{
					// An element must be a String, or a String[] whose first entry is the SQL.
					String[] saStatement = alSQL.get(i) instanceof String[] ? (String[]) alSQL.get(i) : new String[] {(String) alSQL.get(i)};
					writeString(dosOut, saStatement[0]);
					dosOut.writeInt(saStatement.length - 1);
					for (int j = 1; j < saStatement.length; j++)
						writeString(dosOut, saStatement[j]);
				}
				dosOut.flush();
				// The batch-level code and error are read only to keep the stream aligned;
				// per-statement codes are what is returned.
				disIn.readInt();
				readString(disIn);
				for (int i = 0; i < alSQL.size(); i++)
				{
					// Replies come back in the order the statements were sent.
					int iCode = disIn.readInt();
					StringBuffer sbError = new StringBuffer(readString(disIn));
					ArrayList alRows = new ArrayList();
					ArrayList alNames = new ArrayList();
					readResult(alRows, alNames);
					alCodes.add(Integer.valueOf(iCode));
					alErrors.add(sbError);
					alColumnResults.add(alRows);
					alColumnNames.add(alNames);
				}
				return alCodes;
			}
			catch (IOException e)
			{
				// Every statement is reported as SERVER_UNAVAILABLE, including any already
				// answered.
				dropConnection();
				alCodes.clear();
				alErrors.clear();
				for (int i = 0; i < alSQL.size(); i++)
				{
					alCodes.add(Integer.valueOf(SERVER_UNAVAILABLE));
					alErrors.add(new StringBuffer(e.toString()));
				}
				return alCodes;
			}
		}
	}

	/**
	 * Appends, for each name pattern (SQL LIKE), the matching TQServerProperties rows in table
	 * order to alNames/alValues. Returns the number of rows or a negative code.
	 */
	public int GetTQServerProperties(ArrayList alPatterns, ArrayList alNames, ArrayList alValues, StringBuffer sbError)
	{
		int iTotal = 0;
		ArrayList alRows = new ArrayList();
		ArrayList alColumns = new ArrayList();
		for (int i = 0; i < alPatterns.size(); i++)
		{
			// Rows are appended per pattern, so a name matching two patterns appears twice.
			int iCount = SQLStatement("SELECT PropertyName, PropertyValue FROM TQServerProperties WHERE PropertyName LIKE ? ORDER BY rowid",
					new String[] {(String) alPatterns.get(i)}, alRows, alColumns, sbError);
			// Rows from earlier patterns stay in alNames/alValues.
			if (iCount < 0)
				return iCount;
			for (int j = 0; j < alRows.size(); j++)
			{
				String[] saRow = (String[]) alRows.get(j);
				alNames.add(saRow[0]);
				alValues.add(saRow[1]);
			}
			iTotal += iCount;
		}
		return iTotal;
	}

	/**
	 * Logs on without a dialog. An unknown ID is created only when the server allows automatic
	 * log-on. Returns 0 when logged on.
	 */
	public int AutoLogon(String sID, String sPassword, String sFullName, StringBuffer sbError)
	{
		return exchange(OP_AUTOLOGON, new String[] {sID, sPassword, sFullName}, null, null, sbError);
	}

	/**
	 * Asks for the login ID and password in a modal dialog until the server accepts them.
	 * Returns the login ID as stored, or null when the user cancels.
	 */
	public String Logon(final HelpBroker hb, HelpSet hs, StringBuffer sbError, final String sProduct, boolean bFlag)
	{
		// The array lets the Runnable hand the result back to this thread.
		final String[] saResult = new String[1];
		Runnable rShow = new Runnable()
		{
			public void run()
			{
				LogonDlg dlg = new LogonDlg(hb, sProduct);
				dlg.setVisible(true);
				saResult[0] = dlg.sResult;
			}
		};
		try
		{
			// invokeAndWait throws if called on the event thread, so the dialog runs directly
			// there.
			if (SwingUtilities.isEventDispatchThread())
				rShow.run();
			else
				SwingUtilities.invokeAndWait(rShow);
		}
		catch (Exception e)
		{
			TQDebug.printStackTrace(e);
			sbError.append(e.toString());
			return null;
		}
		return saResult[0];
	}

	/**
	 * Checks a login ID and password with the server; on success the user is logged on through
	 * this connection and the stored ID is returned, otherwise null with the reason in sbError.
	 */
	String checkLogon(String sID, String sPassword, StringBuffer sbError)
	{
		ArrayList alRows = new ArrayList();
		// On success, the stored ID is the first column of the first returned row.
		if (exchange(OP_LOGON, new String[] {sID, sPassword}, alRows, null, sbError) != 0)
			return null;
		return ((String[]) alRows.get(0))[0];
	}

	/**
	 * Product/course catalogue rows as for SQLStatement; the server also makes sure the user has a
	 * Summary row in every course.
	 */
	public int GetProductsAndCourses(String sID, ArrayList alResults, ArrayList alColumns, StringBuffer sbError)
	{
		return exchange(OP_PRODUCTS, new String[] {sID}, alResults, alColumns, sbError);
	}

	/**
	 * Asks the licence server whether the logged-on user may use the course: 0 = yes, 1-5 = refused
	 * (evaluation possible), negative = error.
	 */
	public int RequestUseOfProduct(String sProduct, String sCourse, StringBuffer sbError)
	{
		return exchange(OP_REQUSE, new String[] {sProduct, sCourse}, null, null, sbError);
	}

	/** Stops the local server if this client started it. */
	public static synchronized void stopLocalServer()
	{
		// static synchronized uses the same class lock as startLocalServer's block.
		if (pLocalServer != null)
		{
			pLocalServer.destroy();
			pLocalServer = null;
		}
	}

	/** Starts TQServerCommand once per client; it is stopped again when the client ends. */
	private boolean startLocalServer(StringBuffer sbError)
	{
		synchronized (TQServerConnection.class)
		{
			// A server this client already started and that is still running is reused.
			if (pLocalServer != null && pLocalServer.isAlive())
				return true;
			setStatus(RES.s("Starting server"));
			TQDebug.TQLogger.info("Starting local server: " + sServerCommand);
			try
			{
				// Split on whitespace, so no argument can contain a space. The server shares this
				// client's console.
				pLocalServer = new ProcessBuilder(sServerCommand.trim().split("\\s+")).inheritIO().start();
			}
			catch (IOException e)
			{
				sbError.append("Unable to start ").append(sServerCommand).append(": ").append(e.getMessage()).append("\n");
				return false;
			}
			// One hook is added per start. Extra hooks do nothing, because stopLocalServer clears
			// pLocalServer.
			Runtime.getRuntime().addShutdownHook(new Thread()
			{
				public void run()
				{
					stopLocalServer();
				}
			});
			return true;
		}
	}

	private Socket tryConnect(StringBuffer sbError)
	{
		try
		{
			return TimedSocket.getSocket(sHost, iPort, iTimeout);
		}
		catch (IOException e)
		{
			sbError.append(e.getMessage());
			return null;
		}
	}

	/**
	 * One request/response: sends the opcode and string arguments, reads code, error and (except
	 * for REQUSE/LOGOFF) a result block into the lists, which are cleared first.
	 */
	private int exchange(int iOp, String[] saArgs, ArrayList alResults, ArrayList alColumns, StringBuffer sbError)
	{
		// Cleared even when unavailable, so callers never see rows or text from an earlier call.
		sbError.setLength(0);
		if (alResults != null)
			alResults.clear();
		if (alColumns != null)
			alColumns.clear();
		synchronized (oLock)
		{
			if (dosOut == null)
			{
				sbError.append(RES.s("TQServer Unavailable"));
				return SERVER_UNAVAILABLE;
			}
			try
			{
				dosOut.writeInt(iOp);
				// Only SQL carries a parameter count; other opcodes send their fixed arguments in
				// order.
				if (iOp == OP_SQL)
				{
					writeString(dosOut, saArgs[0]);
					dosOut.writeInt(saArgs.length - 1);
					for (int i = 1; i < saArgs.length; i++)
						writeString(dosOut, saArgs[i]);
				}
				else
				{
					for (int i = 0; i < saArgs.length; i++)
						writeString(dosOut, saArgs[i]);
				}
				dosOut.flush();
				int iCode = disIn.readInt();
				sbError.append(readString(disIn));
				// REQUSE and LOGOFF replies have no result block. Reading one would consume the
				// next reply.
				if (iOp != OP_REQUSE && iOp != OP_LOGOFF)
					readResult(alResults, alColumns);
				return iCode;
			}
			catch (IOException e)
			{
				// After an I/O error the stream position is unknown. Later calls return
				// SERVER_UNAVAILABLE until LocateServer succeeds again.
				dropConnection();
				sbError.append(RES.s("TQServer Unavailable")).append(": ").append(e);
				return SERVER_UNAVAILABLE;
			}
		}
	}

	/** Reads a result block; rows are added as String[] and names as String when the lists are given. */
	private void readResult(ArrayList alResults, ArrayList alColumns) throws IOException
	{
		// The block is always read in full, even with null lists, to keep the stream aligned.
		int iColumns = disIn.readInt();
		for (int i = 0; i < iColumns; i++)
		{
			String sName = readString(disIn);
			if (alColumns != null)
				alColumns.add(sName);
		}
		int iRows = disIn.readInt();
		for (int r = 0; r < iRows; r++)
		{
			String[] saRow = new String[iColumns];
			for (int i = 0; i < iColumns; i++)
				saRow[i] = readString(disIn);
			if (alResults != null)
				alResults.add(saRow);
		}
	}

	/**
	 * Callers may already hold oLock; Java monitors are re-entrant.
	 */
	private void dropConnection()
	{
		synchronized (oLock)
		{
			try
			{
				if (sSocket != null)
					sSocket.close();
			}
			catch (IOException e)
			{
				TQDebug.TQLogger.fine("Close: " + e);
			}
			sSocket = null;
			disIn = null;
			dosOut = null;
		}
	}

	private void setStatus(final String sText)
	{
		if (statusBar != null)
		{
			// Swing components are only touched on the event thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					statusBar.setText(sText);
				}
			});
		}
	}

	/** Writes a string as its UTF-8 byte length (-1 for null) and the bytes. */
	public static void writeString(DataOutputStream dos, String s) throws IOException
	{
		// null and "" differ on the wire: -1 versus 0.
		if (s == null)
		{
			dos.writeInt(-1);
			return;
		}
		byte[] baBytes = s.getBytes(StandardCharsets.UTF_8);
		dos.writeInt(baBytes.length);
		dos.write(baBytes);
	}

	/** Reads a string written by writeString. */
	public static String readString(DataInputStream dis) throws IOException
	{
		// Any negative length reads back as null.
		int iLength = dis.readInt();
		if (iLength < 0)
			return null;
		byte[] baBytes = new byte[iLength];
		dis.readFully(baBytes);
		return new String(baBytes, StandardCharsets.UTF_8);
	}

	/** The log-on dialog: login ID, password, OK, Cancel and Help; OK retries until the server accepts. */
	private class LogonDlg extends JDialog
	{
		String sResult;
		private JTextField jtfID = new JTextField(20);
		private JPasswordField jpfPassword = new JPasswordField(20);

		LogonDlg(final HelpBroker hb, String sProduct)
		{
			// Modal, so setVisible in Logon blocks until dispose.
			super(ParentForUI, RES.s("Login") + (sProduct == null ? "" : " - " + sProduct), true);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			JPanel jpFields = new JPanel(new GridLayout(2, 2, 5, 5));
			jpFields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			jpFields.add(new JLabel(RES.s("Login ID")));
			jpFields.add(jtfID);
			jpFields.add(new JLabel(RES.s("Password")));
			jpFields.add(jpfPassword);
			JButton jbOK = new JButton(RES.s("OK"));
			JButton jbCancel = new JButton(RES.s("Cancel"));
			JButton jbHelp = new JButton(RES.s("Help"));
			jbHelp.setEnabled(hb != null);
			JPanel jpButtons = new JPanel();
			jpButtons.add(jbOK);
			jpButtons.add(jbCancel);
			jpButtons.add(jbHelp);
			getContentPane().add(jpFields, BorderLayout.CENTER);
			getContentPane().add(jpButtons, BorderLayout.SOUTH);
			getRootPane().setDefaultButton(jbOK);
			jbOK.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					okPressed();
				}
			});
			jbCancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dispose();
				}
			});
			jbHelp.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					hb.setDisplayed(true);
				}
			});
			pack();
			setLocationRelativeTo(ParentForUI);
		}

		private void okPressed()
		{
			String sID = jtfID.getText().trim();
			// An empty ID does nothing and the dialog stays open.
			if (sID.length() == 0)
				return;
			StringBuffer sbError = new StringBuffer();
			// Runs on the event thread, so the dialog waits for the server's answer.
			String sStored = checkLogon(sID, new String(jpfPassword.getPassword()), sbError);
			if (sStored == null)
			{
				TQOptionPane.showError(RES.s("Unable to login") + "\n" + RES.s("Error: ") + sbError, RES.s("TQClient"));
				// Only the password is cleared after a refusal; the ID is kept for retyping.
				jpfPassword.setText("");
				jpfPassword.requestFocusInWindow();
				return;
			}
			sResult = sStored;
			dispose();
		}
	}
}
