/*
 * Sends a batch of deferred SQL commands for one student to the server in a single
 * MultiSQLStatement call, on a thread of its own. The call fills result, column and error lists in
 * step with the command list, and the loop matches them by index to log each failing command and
 * count it in iErrors. bFinished is set at the end whatever happened, so another thread can poll
 * it and then read iErrors.
 */
package tq.client;

import java.util.ArrayList;
import java.util.Arrays;

import tq.TQServerConnection.TQServerConnection;
import tq.utils.TQDebug;

public class ExecuteMultiSQL implements Runnable
{
	private TQServerConnection TQServer;
	private String sUserLoginID;
	private ArrayList alDefferedSQLCommands;
	public volatile boolean bFinished;
	public volatile int iErrors;
	private ClientPanel cpCaller;

	public ExecuteMultiSQL(ClientPanel cpCaller, TQServerConnection TQServer, String sUserLoginID, ArrayList alDefferedSQLCommands)
	{
		this.TQServer = TQServer;
		this.sUserLoginID = sUserLoginID;
		this.alDefferedSQLCommands = alDefferedSQLCommands;
		this.cpCaller = cpCaller;
	}

	public void run()
	{
		// A null or empty list skips the server call but still sets bFinished.
		if(alDefferedSQLCommands != null && alDefferedSQLCommands.size()> 0)
		{
			ArrayList alColumnResults = new ArrayList();
			ArrayList alColumnNames = new ArrayList();
			ArrayList alErrors = new ArrayList();

			ArrayList alResults = null;

			try
			{
				alResults = TQServer.MultiSQLStatement(alDefferedSQLCommands, alColumnResults, alColumnNames, alErrors);
			}
			catch (Exception e)
			{
				TQDebug.printStackTrace(e);
				// When the call throws, no result is analysed and iErrors stays 0.
				alResults = null;
			}

			if(alResults != null)
			{
				int iResult;
				try
				{ // Analyze the results
					for(int iIndex = 0; iIndex < alResults.size(); iIndex++)
					{
						Integer intResult = (Integer) alResults.get(iIndex);

						iResult = 0;
						// A null entry counts as result 0.
						if(intResult != null)
						{
							iResult = intResult.intValue();
						}

						// An entry of 0 with error text is still logged and counted; an entry of 0
						// with no text means no rows changed and is skipped by the continue below.
						if(iResult <= 0)
						{
							// Something went wrong in a mutli SQL
							StringBuffer sbMultiError = (StringBuffer) alErrors.get(iIndex);

							// If alErrors is shorter than alResults this get throws, the outer
							// catch logs it and the remaining results go unchecked.
							if(sbMultiError != null && sbMultiError.length() != 0)
							{
								// There was a serious error.
								TQDebug.TQLogger.warning("Error writing data for student " + sUserLoginID+ ".\nError = " + iResult+ " (" + sbMultiError.toString() + ")");
							}
							else if(intResult != null)
							{
								if (iResult == 0)
								{
									 // no records processed
                                     continue;
                                }
								TQDebug.TQLogger.warning("Error writing data for student " + sUserLoginID + ".\nError = " + iResult);
							}
							else
							{
								TQDebug.TQLogger.warning("Error writing data for student " + sUserLoginID + ".\nError unknown.");
							}

							// A command is its SQL text, or a String[] of the text and its parameters.
							Object oFaultyCommand = alDefferedSQLCommands.get(iIndex);
							// An array such as {"UPDATE ...", "5"} is logged as "[UPDATE ..., 5]".
							String sFaultyCommand = oFaultyCommand instanceof String[] ? Arrays.toString((String[]) oFaultyCommand) : (String) oFaultyCommand;
							
							if(sFaultyCommand != null)
							{
								TQDebug.TQLogger.warning("In command " + sFaultyCommand);
							}
							
							iErrors++;
						}
                   
					} // end for loop
				}
				catch (Exception e)
				{
					TQDebug.printStackTrace(e);
				}
			}
		}
			
			bFinished = true;
			
			// In SCORM mode, once results are saved, the connection is closed here after the
			// batch.
			if (cpCaller != null && ClientPanel.bIsScorm && ClientPanel.bScormSavedResults)
            {
				TQServer.close();
            }
	}
}
