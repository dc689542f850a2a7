/*
 * Stand-in for the certification mail server: the SMTP host that the skill evaluator's
 * Certification (tq.client.Certification) mails each test's results to. It listens on this machine
 * only, accepts any AUTH LOGIN credentials, takes every message and writes it, with its
 * envelope, to a file mail-<time>-<n>.eml in the output folder. It relays nothing.
 *
 * Usage: java tq.server.SmtpReceiver <port> <output folder>
 * The client finds it through tq.properties: CertificationMailHost (encoded "localhost") and
 * CertificationMailPort (<port>).
 */
package tq.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.logging.Logger;

public class SmtpReceiver implements Runnable
{
	private static final Logger TQLogger = Logger.getLogger("tq.server");

	private final ServerSocket ssListen;
	private final File fOutDir;
	private int iCount = 0;

	/**
	 * @param iPort port to listen on (0 = any free port)
	 * @param fOutDir folder the messages are written to; made when missing
	 */
	public SmtpReceiver(int iPort, File fOutDir) throws IOException
	{
		this.fOutDir = fOutDir;
		fOutDir.mkdirs();
		ssListen = new ServerSocket(iPort, 10, InetAddress.getLoopbackAddress());
	}

	public int getPort()
	{
		return ssListen.getLocalPort();
	}

	/** Serves one connection after the other until close(). */
	public void run()
	{
		while (!ssListen.isClosed())
		{
			try (Socket s = ssListen.accept())
			{
				serve(s);
			}
			catch (IOException e)
			{
				if (!ssListen.isClosed())
					TQLogger.warning("SMTP session failed: " + e);
			}
		}
	}

	public void close() throws IOException
	{
		ssListen.close();
	}

	/** One SMTP session: greeting, commands until QUIT or the client hangs up. */
	private void serve(Socket s) throws IOException
	{
		BufferedReader brIn = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		OutputStream osOut = s.getOutputStream();
		String sUser = "", sFrom = "", sTo = "";
		String sLine;

		reply(osOut, "220 localhost SMTP receiver ready");
		while ((sLine = brIn.readLine()) != null)
		{
			String sCmd = sLine.toUpperCase();
			if (sCmd.startsWith("EHLO"))
				reply(osOut, "250-localhost\r\n250-AUTH LOGIN\r\n250 8BITMIME");
			else if (sCmd.startsWith("HELO") || sCmd.startsWith("NOOP"))
				reply(osOut, "250 OK");
			else if (sCmd.startsWith("AUTH LOGIN"))
			{
				reply(osOut, "334 VXNlcm5hbWU6");
				sUser = decode(brIn.readLine());
				reply(osOut, "334 UGFzc3dvcmQ6");
				brIn.readLine();
				reply(osOut, "235 Authentication successful");
			}
			else if (sCmd.startsWith("MAIL FROM:"))
			{
				sFrom = sLine.substring(10).trim();
				sTo = "";
				reply(osOut, "250 OK");
			}
			else if (sCmd.startsWith("RCPT TO:"))
			{
				sTo += (sTo.length() > 0 ? ", " : "") + sLine.substring(8).trim();
				reply(osOut, "250 OK");
			}
			else if (sCmd.equals("DATA"))
			{
				reply(osOut, "354 End data with <CR><LF>.<CR><LF>");
				StringBuilder sbMessage = new StringBuilder();
				sbMessage.append("X-Auth-User: ").append(sUser).append("\r\n")
						 .append("X-Envelope-From: ").append(sFrom).append("\r\n")
						 .append("X-Envelope-To: ").append(sTo).append("\r\n");
				while ((sLine = brIn.readLine()) != null && !sLine.equals("."))
					sbMessage.append(sLine.startsWith(".") ? sLine.substring(1) : sLine).append("\r\n");
				File fMessage = new File(fOutDir, "mail-" + System.currentTimeMillis() + "-" + (++iCount) + ".eml");
				Files.write(fMessage.toPath(), sbMessage.toString().getBytes(StandardCharsets.ISO_8859_1));
				TQLogger.info("Message from " + sFrom + " to " + sTo + " written to " + fMessage);
				reply(osOut, "250 OK");
			}
			else if (sCmd.startsWith("RSET"))
				reply(osOut, "250 OK");
			else if (sCmd.startsWith("QUIT"))
			{
				reply(osOut, "221 Bye");
				return;
			}
			else
				reply(osOut, "502 Command not implemented");
		}
	}

	private static void reply(OutputStream osOut, String sText) throws IOException
	{
		osOut.write((sText + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		osOut.flush();
	}

	private static String decode(String sBase64)
	{
		try
		{
			return new String(Base64.getDecoder().decode(sBase64.trim()), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException | NullPointerException e)
		{
			return "";
		}
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 2)
		{
			System.err.println("Usage: java tq.server.SmtpReceiver <port> <output folder>");
			System.exit(1);
		}
		SmtpReceiver srServer = new SmtpReceiver(Integer.parseInt(args[0]), new File(args[1]));
		TQLogger.info("SMTP receiver listening on " + srServer.getPort() + ", writing to " + args[1]);
		srServer.run();
	}
}
