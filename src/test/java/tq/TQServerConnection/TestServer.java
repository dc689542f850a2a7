package tq.TQServerConnection;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import tq.server.TQServer;

/**
 * Starts the TQ server stand-in in-process on a free local port with a fresh database in a temp
 * folder, seeded from install/db, and writes a tq.properties there that points at it.
 */
public class TestServer
{
	public TQServer server;
	/** Temp folder holding tq.db and tq.properties. */
	public File fDir;
	/** URL of the tq.properties in fDir (UnicastIPAddress=localhost, TQServerPort, SingleMachine=false). */
	public URL urlConfig;

	public static TestServer start() throws Exception
	{
		TestServer ts = new TestServer();
		ts.fDir = Files.createTempDirectory("tqserver").toFile();
		// Tests may run from the project folder or from install, so the schema comes from db or
		// install/db.
		File fSchema = new File("db").isDirectory() ? new File("db") : new File("install/db");
		// Port 0 lets the server take any free port; getPort() reports the one bound.
		ts.server = new TQServer(0, new File(ts.fDir, "tq.db"), fSchema);
		ts.server.start();
		// Written after start(), so it holds the port actually bound.
		File fProps = new File(ts.fDir, "tq.properties");
		try (FileWriter fw = new FileWriter(fProps))
		{
			fw.write("UnicastIPAddress=localhost\nSingleMachine=false\nTQServerTimeout=2000\nTQServerPort=" + ts.getPort() + "\n");
		}
		ts.urlConfig = fProps.toURI().toURL();
		return ts;
	}

	public int getPort()
	{
		return server.getPort();
	}

	/** A connection that has located the server (not logged on). */
	public TQServerConnection connect() throws IOException
	{
		// Only the configuration URL is given; the connection finds the server through it.
		TQServerConnection c = new TQServerConnection(null, null, null, null, urlConfig, false, null, 0);
		StringBuffer sbError = new StringBuffer();
		// Either step failing throws with the server's message, so the test's setUp fails.
		if (!c.init(sbError) || !c.LocateServer(sbError))
			throw new IOException(sbError.toString());
		return c;
	}

	/** Stops the server and deletes the temp folder. */
	public void stop()
	{
		server.stop();
		File[] faFiles = fDir.listFiles();
		// listFiles may return null; only the files directly in fDir are deleted, and delete
		// results are not checked.
		for (int i = 0; faFiles != null && i < faFiles.length; i++)
			faFiles[i].delete();
		fDir.delete();
	}
}
