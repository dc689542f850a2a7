package tq.client;

import java.awt.Frame;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import tq.TQServerConnection.TQServerConnection;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;

/*
 * Locate the TQServer
 */
public class LocateServerThread extends Thread
{
//	parent frame for the server connection's UI
	private Frame ParentForUI;
    private ClientPanel clPanel;
	private static JApplet ParentAsApplet;
	// the most recent thread, whose connection closeServerProcess closes
	private static LocateServerThread lsLastThread;

//	These are used when we are running as an applet.
//	They allow the applet to give up its JLabel for status bar
//		and its cancel button that aborts the network request
	private JLabel statusBar;
	private JButton cancelButton;
	private String sConfigFileName;

	private StringBuffer sbTQServerError = new StringBuffer("");

  // variables accessed by main thread
    public TQServerConnection TQServer;
    public boolean bFinished;
    public boolean bSuccess;


// NOTE:
//	Please pass the statusBar and cancelButton even if it is null
    public LocateServerThread
    (
        Frame        ParentForUI,
        ClientPanel clPanel,
		JApplet		ParentAsApplet,
		JLabel		statusBar,
		JButton		cancelButton,
		String      sConfigFileName
    )
    {
        this.ParentForUI 		= ParentForUI;
        this.clPanel = clPanel;
		// ParentAsApplet is static, so each new thread replaces the value used by every instance.
		LocateServerThread.ParentAsApplet 	= ParentAsApplet;
		this.statusBar 			= statusBar;
		this.cancelButton 		= cancelButton;
		this.sConfigFileName 	= sConfigFileName;
		lsLastThread = this;
    }

	/**
	 * Closes the server connection of the most recent locate thread, if it made one, and stops
	 * the local server if this client started it (single machine).
	 */
	public static void closeServerProcess()
	{
		try
		{
			LocateServerThread lsThread = lsLastThread;
			if ((lsThread != null) && (lsThread.TQServer != null))
			{
				lsThread.TQServer.close();
			}
			TQServerConnection.stopLocalServer();
		}
		catch (Exception e)
		{
			TQDebug.printStackTrace(e);
		}
	}


	/**
	 * Connects to the server described by the config file and locates it.
	 * Sets bSuccess to the outcome and bFinished when done, then calls
	 * ClientPanel.delayedInit.
	 */
	public void run()
	{
		// Starts true and is cleared by any failed step, so each later check runs only while
		// earlier steps succeeded.
		bSuccess = true;

		// read the config file
		URL urlConfigFile;
		try
		{
			urlConfigFile = new URL(sConfigFileName);
			// Only a malformed URL is caught, so any other exception from the connection ends the
			// thread before bFinished is set or delayedInit is called.
			TQServer = new TQServerConnection(ParentForUI, statusBar, cancelButton, ParentAsApplet, urlConfigFile, false, null, 0);

			//Ensure that the cancel button doesn't go away
			TQServer.setRemoveCancelButton(false);

			// init sets up various stuff in our TQServerConnection object
			if(!TQServer.init(sbTQServerError))
			{
				// init and LocateServer report failures through sbTQServerError, which is logged
				// here.
				TQDebug.TQLogger.severe(sbTQServerError.toString());
				bSuccess = false;

			}
			// lookup the server
			else if(!TQServer.LocateServer(sbTQServerError))
			{
				TQDebug.TQLogger.severe(sbTQServerError.toString());
				bSuccess = false;
			}
		}
		catch(MalformedURLException e)
		{
		    TQDebug.printStackTrace(e);
            TQDebug.TQLogger.severe("Unable to create database connection, exiting.");
			bSuccess = false;
		}

		// If connected to a different host than requested, ask the user whether to proceed
		if(bSuccess)
		{
            TQDebug.TQLogger.severe("Debug connected");

			// Compare server host/unicast
            TQDebug.TQLogger.severe("props="+ClientPanel.TQClientProps.getProperty("UnicastIPAddress"));
            TQDebug.TQLogger.severe("obtained="+TQServer.getHost());

			// Make sure the host "localhost" matches "127.0.0.1"
			if(!TQServer.getHost().equalsIgnoreCase(ClientPanel.TQClientProps.getProperty("UnicastIPAddress")) && !(TQServer.getHost().equalsIgnoreCase("127.0.0.1") && "localhost".equalsIgnoreCase(ClientPanel.TQClientProps.getProperty("UnicastIPAddress"))) )
			{
				if(TQOptionPane.confirmDialog(RES.s("Found IP")+TQServer.getHost()+RES.s("but you asked for")+ClientPanel.TQClientProps.getProperty("UnicastIPAddress")+RES.s("proceed?"), RES.s("TQClient")) != JOptionPane.YES_OPTION)
				{
					// When the user declines the other host, the connection is closed and the run
					// is reported as failed.
					bSuccess = false;

					// close the server connection
					TQServer.close();
				}
			}
		}

		// return something for the main thread
		bFinished = true;

        //End the process
        clPanel.delayedInit();
	}// end of run()

}// end of LocateServerThread class
