package tq.TQServerConnection.TQServerFinder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a TCP connection that gives up after a time limit.
 */
public class TimedSocket
{
	/**
	 * Connects to sHost:iPort, waiting at most iTimeout ms. Throws InterruptedIOException (a
	 * SocketTimeoutException) when the time runs out and IOException on other failures.
	 */
	public static Socket getSocket(String sHost, int iPort, int iTimeout) throws InterruptedIOException, IOException
	{
		Socket sSocket = new Socket();
		try
		{
			sSocket.connect(new InetSocketAddress(sHost, iPort), iTimeout);
		}
		catch (IOException e)
		{
			// The unconnected socket is closed so failed attempts do not hold a descriptor. The
			// original exception is rethrown.
			sSocket.close();
			throw e;
		}
		return sSocket;
	}
}
