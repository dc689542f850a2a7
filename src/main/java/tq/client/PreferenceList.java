/*
 * Loads, edits and saves per-course client preferences kept in the TQClientPreferences table
 * through a TQServerConnection. retrievePreferences merges the rows of the shared default login
 * with the rows of the current login into a list of PreferenceItem objects. rewritePreferences
 * turns dirty items into queued SQL commands, and defaultPreferences deletes the login's own rows
 * at once. displayPreferencesList drives the whole cycle: it loads the list if none was passed in,
 * invokes a dialog method loaded through JarClassLoader, then saves, resets or restores the list
 * according to the string the dialog returns. Each database call shows the wait cursor on the
 * parent frame and clears it in a finally block.
 */
package tq.client;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.help.HelpSet;

import tq.TQServerConnection.TQServerConnection;
import tq.utils.JarClassLoader;
import tq.utils.PreferenceItem;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;

public class PreferenceList {
	private Frame fParentFrame = null;
	private TQServerConnection TQServer = null;
	
	private String sLoginName = null;
	
	/**
	 * Holds the list built by the last retrievePreferences call that got past its header checks;
	 * it stays null until then and is what currentPreferences returns.
	 */
	private ArrayList alCurrentPreferences = null;
	private String sProductCourse = null;
	/**
	 * Static, so all instances share one panel; each constructor call overwrites it, and
	 * displayPreferencesList passes its current value into the new instance and into the dialog.
	 */
	public static ClientPanel cpParent;  
	
	public PreferenceList(Frame fParentFrame, String sLoginName, TQServerConnection TQServer, 
			              String sProductCourse, ClientPanel cpParent) {
		super();
		PreferenceList.cpParent = cpParent;
		this.fParentFrame = fParentFrame;
		this.sLoginName = sLoginName;
		this.TQServer = TQServer;
		this.sProductCourse = sProductCourse;
	}

	// Doubles single quotes so a value can be placed inside an SQL string literal.
	private static String escapeSql(String sValue) {
		// For example it's becomes it''s; a null value stays null, which string concatenation in
		// the queries then writes as the text null.
		if (sValue == null)
			return null;
		return sValue.replace("'", "''");
	}

	public ArrayList retrievePreferences(Graphics gScreen) {
		String sQuery = null;
		
		ArrayList ColumnResults = new ArrayList();
		ArrayList ReturnedColumnNames = new ArrayList();
		StringBuffer sbError = new StringBuffer(500);
		int iRowCount = 0;
		
		try {
			fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			sQuery = "SELECT * FROM TQClientPreferences";
			if (sLoginName.equalsIgnoreCase("default")) 
				sQuery = sQuery + " WHERE (LoginID='default')";
			else
				sQuery = sQuery + " WHERE (LoginID='default'" + " OR LoginID='" + escapeSql(sLoginName) + "')";
			// The ProductCourse condition is ANDed with the whole parenthesised login test, so for
			// a login such as student1 both the default rows and the student1 rows of this course
			// come back.
			sQuery = sQuery + " AND ProductCourse='" + escapeSql(sProductCourse) + "'";
			TQDebug.TQLogger.info("DBQuery: " + sQuery);

			// The code below reads ColumnResults as one String[] per row, ReturnedColumnNames as
			// String headers and sbError as the server's error text.
			iRowCount = TQServer.SQLStatement(sQuery, ColumnResults, ReturnedColumnNames, sbError);
		}
		catch (Exception e) {
			TQDebug.printStackTrace(e);
		} finally {
			fParentFrame.setCursor(null);  //turn off the wait cursor
		}
		
		// Fewer than three returned columns is taken as a failed query; the SQL error text is
		// shown only when the server supplied some.
		if ((ReturnedColumnNames.size() < 3) || (ColumnResults.size() < 0)) {
			TQDebug.TQLogger.severe("SQL Error: " + sbError.toString());
			if (sbError.length() != 0) 
				TQOptionPane.showError(RES.s("Preferences for student") + " " +
							         sLoginName + " " +
							         RES.s("were not found") + "\n" +
							         "SQL Error: " + sbError.toString(), 
							         RES.s("TQClient"));
			else
				TQOptionPane.showError(RES.s("Preferences for student") + " " +
						                 sLoginName + " " +
						                 RES.s("were not found"), 
						                 RES.s("TQClient"));
			return null;
		}
		// An empty result means neither default nor student rows exist for this course, so no list
		// is built and null is returned.
		if (ColumnResults.size() == 0) {
			TQDebug.TQLogger.severe("No preferences were found in the database " +
								"for " + sLoginName + ".");
			TQOptionPane.showError(RES.s("Preferences for student") + " " +
					sLoginName + " " +
					RES.s("were not found") + ".", 
					RES.s("TQClient"));
			return null;
		
		}
		
		// Rows are read by position below, so the header order is checked first: column 0 must be
		// PropertyName, column 1 PropertyValue and column 3 LoginID; column 2 is not checked.
		try {
			String sRowID = ((String)ReturnedColumnNames.get(0)).trim();
			if (!sRowID.equalsIgnoreCase("propertyname")) 				
				throw(new RuntimeException("Illegal preferences table format. "	+
							             "Expected 'PropertyName' for property 1, not " + sRowID));
			sRowID = ((String)ReturnedColumnNames.get(1)).trim();
			if (!sRowID.equalsIgnoreCase("propertyvalue")) 				
				throw(new RuntimeException("Illegal preferences table format. "	+
						             "Expected 'PropertyValue' for property 1, not " + sRowID));
			sRowID = ((String)ReturnedColumnNames.get(3)).trim();
			if (!sRowID.equalsIgnoreCase("loginid")) 				
				throw(new RuntimeException("Illegal preferences table format. "	+
				             "Expected 'loginid' for property 3, not " + sRowID));
		} catch (Exception e) {
			TQDebug.printStackTrace(e);
			TQOptionPane.showError(RES.s("Bad preference array") + " " +
					sLoginName + ".", RES.s("TQClient"));
			return null;
		}
		
		// Each failure path returns before this point, so an earlier list is only replaced once
		// the header checks pass.
		alCurrentPreferences = null;
		alCurrentPreferences = new ArrayList();
		
		// The frame's font family, or Dialog when none is available, replaces any FontName
		// preference whose value is Local.
		String sDefaultFont = "Dialog";
		String[] sValues;
		if (gScreen != null) {
			Font fTemp = gScreen.getFont();
			if (fTemp != null) 
				sDefaultFont = fTemp.getFamily();
		}

		//Search the defaults first
		for (int iIndex = 0; iIndex < ColumnResults.size(); iIndex++) {
			sValues = (String[]) ColumnResults.get(iIndex);
			String sName = sValues[0];
			String sValue = sValues[1];
			String sUser = sValues[3].toLowerCase();
			// Only default rows become items here, one per row in result order; student rows are
			// applied afterwards as overrides.
			if (!sUser.equals("default")) continue;
			PreferenceItem pItem = new PreferenceItem(sName, sValue);
			// A default row such as BodyFontName=Local on a screen using Dialog yields an item
			// whose value changeFontNameValue sets to Dialog.
			if (sName.endsWith("FontName")) {
				if (sValue.equalsIgnoreCase("Local"))
					pItem.changeFontNameValue(sDefaultFont);
			}
			alCurrentPreferences.add(pItem);
		}

		// A student-specific value takes precedence
		// over a default preference.
		if (!sLoginName.equalsIgnoreCase("default")) {
			// A student row only overwrites an existing default item whose name matches without
			// regard to case; a student row with no matching default is dropped, and the inner
			// search stops at the first match.
			for (int iIndex = 0; iIndex < ColumnResults.size(); iIndex++) {
				sValues = (String[]) ColumnResults.get(iIndex);
				// The name is lowercased here, so the font name test below looks for "fontname".
				String sName = sValues[0].toLowerCase();
				String sValue = sValues[1];
				String sUser = sValues[3].toLowerCase();
				if (sUser.equals("default")) continue;

				for (int iSubIndex = 0; iSubIndex < alCurrentPreferences.size(); iSubIndex++) {
					PreferenceItem pItem = (PreferenceItem) alCurrentPreferences.get(iSubIndex);
					if (pItem.getName().equalsIgnoreCase(sName)) {
						if (sName.endsWith("fontname")) {
							if (sValue.equalsIgnoreCase("Local"))
								sValue = sDefaultFont;
						}
						pItem.setValue(sValue);
						break;
					}
				}
			}
		}
				
		return alCurrentPreferences;
	}
	
	public ArrayList currentPreferences() {
		return alCurrentPreferences;
	}
	
	public boolean rewritePreferences(Graphics gScreen,
									  ArrayList pList,
									  ArrayList alDeferredCommands) {
		PreferenceItem pItem;
		
		// A null list writes nothing and is the only case that returns false.
		if (pList == null) {
			TQDebug.TQLogger.warning("Unable to rewrite preferences as pList = null.");
			return false;
		}
		try {
			fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			String sDefaultFont = "Dialog";
			String sQuery = null;
			if (gScreen != null) {
				Font fTemp = gScreen.getFont();
				if (fTemp != null) 
					sDefaultFont = fTemp.getFamily();
			}
			// Nothing is executed here: each SQL statement is appended to alDeferredCommands for
			// the caller to run later, in list order.
			for (int iIndex = 0; iIndex < pList.size(); iIndex++) {
				pItem = (PreferenceItem)pList.get(iIndex);
				// Font names pass through unchangeFontNameValue before any SQL is built from them,
				// and are switched back with changeFontNameValue afterwards when the string reads
				// Local, so the list keeps the screen font.
				if (pItem.getName().endsWith("FontName")) {
					pItem.unchangeFontNameValue(sDefaultFont);
				}
				// A student's item reset to default removes that student's row, so the default row
				// applies again on the next retrieval; under the default login this branch is
				// skipped and a dirty item falls through to the UPDATE below.
				if (pItem.isDefault() && pItem.isDirty() && !sLoginName.equalsIgnoreCase("default")) {
					sQuery = "DELETE from TQClientPreferences" +
					" WHERE LoginID='" + escapeSql(sLoginName) + "'" +
					" AND PropertyName='" + escapeSql(pItem.getName()) + "'" +
					" AND ProductCourse='" + escapeSql(sProductCourse) + "'";
					TQDebug.TQLogger.info("DBQuery: " + sQuery);
					alDeferredCommands.add(sQuery);					
				}
				else if (pItem.isDirty()) {
					sQuery = null; //force nulling
					// A student with no row of their own for this property gets an INSERT; an
					// existing student row, or any change made under the default login, gets an
					// UPDATE of the matching row.
					if (!pItem.isUserValue() && !sLoginName.equalsIgnoreCase("default")) {
						sQuery = "INSERT INTO TQClientPreferences (" +
							"PropertyName, PropertyValue, ProductCourse, LoginID" +
							") VALUES ('" +
							escapeSql(pItem.getName()) + "', '" + escapeSql(pItem.getString()) + "', '" +
							escapeSql(sProductCourse) + "', '" + escapeSql(sLoginName) + "')";
					}
					else {
						sQuery = "UPDATE TQClientPreferences" +
							" SET PropertyValue='" + escapeSql(pItem.getString()) + "'" +
							" WHERE PropertyName='" + escapeSql(pItem.getName()) + "'" +
							" AND LoginID='" + escapeSql(sLoginName) + "'" +
							" AND ProductCourse='" + escapeSql(sProductCourse) + "'";
					}
					TQDebug.TQLogger.info("DBQuery: " + sQuery);
					alDeferredCommands.add(sQuery);
				}
				if (pItem.getName().endsWith("FontName")) {
					if (pItem.getString().equalsIgnoreCase("Local"))
						pItem.changeFontNameValue(sDefaultFont);
				}
				// Dirty flags are cleared on every item, changed or not, after its command has
				// been queued.
				pItem.clearDirty();
			}
		}
		catch (Exception e) {
			// An exception stops processing of the remaining items yet the method still returns
			// true; commands queued before it stay in alDeferredCommands.
			TQDebug.printStackTrace(e);
			return true;
		} finally {
			fParentFrame.setCursor(null);  //turn off the wait cursor
		}
		
		return true;
	}
	
	/**
	 * Deletes every row this login owns for the course right away, not through a deferred list,
	 * then marks each item in pList with setDefault. A negative row count or an exception shows an
	 * error and returns false without touching the items.
	 */
	public boolean defaultPreferences(ArrayList pList) {
		String sQuery = null;
		
		ArrayList ColumnResults = new ArrayList();
		ArrayList ReturnedColumnNames = new ArrayList();
		StringBuffer sbError = new StringBuffer(500);
		int iRowCount = 0;
		boolean bBadWrite = false;
		
		try {
			fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			sQuery = "DELETE from TQClientPreferences" +
				" WHERE LoginID='" + escapeSql(sLoginName) + "'" +
				" AND ProductCourse='" + escapeSql(sProductCourse) + "'";
			TQDebug.TQLogger.info("DBQuery: " + sQuery);
			iRowCount = 
				TQServer.SQLStatement(sQuery, ColumnResults, ReturnedColumnNames, sbError);
			if (iRowCount < 0) {
				bBadWrite = true;
				TQDebug.TQLogger.warning("Unable to delete student " + sLoginName +
						" preferences.\n" + "(" + sbError.toString() + ")");
			}
			
		}
		catch (Exception e) {
			bBadWrite = true;
			TQDebug.printStackTrace(e);
		} finally {
			fParentFrame.setCursor(null);  //turn off the wait cursor
		}
		if (bBadWrite) {
			if (sbError.length() != 0) 
				TQOptionPane.showError(RES.s("Bad preference write") +  "\n" +
							"SQL Error: " + sbError.toString(),  
							RES.s("TQClient"));
			else
				TQOptionPane.showError(RES.s("Bad preference write"),  
		                 	RES.s("TQClient"));
			return false;
		}
		
		PreferenceItem pItem;
		for (int iIndex = 0; iIndex < pList.size(); iIndex++) {
			pItem = (PreferenceItem)pList.get(iIndex);
			pItem.setDefault();
		}
		
		return true;
	}
	
	/**
	 * Runs one edit session and returns the list to use afterwards, or null when nothing usable
	 * came back.
	 */
	public static ArrayList displayPreferencesList(Frame fParentFrame,
                                                   boolean bIsApplet,
                                                   boolean bIsRunning,
                                                   String sCodeBase,
                                                   String sOptionClassName,
                                                   String sOptionMethodName,
                                                   String sOptionTitle,
                                                   String sLoginName,
                                                   TQServerConnection TQServer,
                                                   HelpSet hsParent,
                                                   String sProductCourse,
                                                   ArrayList alCurrentPreferences, //preloaded
                                                   String[] slAudience,
                                                   ArrayList alDeferredCommands) {
		Method prefMethod = null;
		String sResult = null;
		boolean bHavePreferenceList = true;
		
		PreferenceList pList = new PreferenceList(fParentFrame, sLoginName, TQServer, sProductCourse, cpParent);
		
		// A preloaded non-empty list skips the database; otherwise a Graphics from the frame
		// resolves Local font names and is disposed after use.
		if ((alCurrentPreferences == null) || (alCurrentPreferences.size() == 0)) {
			Graphics gScreen = fParentFrame.getGraphics();
			alCurrentPreferences = pList.retrievePreferences(gScreen);
			if (gScreen != null)
				gScreen.dispose();
		}
		// If loading failed the dialog still gets an empty list, but bHavePreferenceList becomes
		// false so neither the rewrite nor the reset touches the database.
		if (alCurrentPreferences == null) {
			alCurrentPreferences = new ArrayList();
			bHavePreferenceList = false;
		}
		
		// Copies are taken before the dialog edits the shared items in place; they are what Cancel
		// returns.
		ArrayList alOrigPreferences = new ArrayList();
		for (int i = 0; i < alCurrentPreferences.size(); i++) {
			alOrigPreferences.add(((PreferenceItem)alCurrentPreferences.get(i)) .clone((PreferenceItem)alCurrentPreferences.get(i)));
		}
		
		prefMethod = JarClassLoader.getMethod(sCodeBase, sOptionClassName, sOptionMethodName);
	
		try {
			if (prefMethod != null) {
				// The dialog method is invoked statically with these ten arguments in this exact
				// order, the two booleans passed as strings; its String result selects the outcome
				// below.
				sResult = (String)prefMethod.invoke(null, new Object[] {
						fParentFrame, 
						sCodeBase, 
						sOptionTitle, 
						Boolean.toString(bIsApplet), 
						Boolean.toString(bIsRunning),
						alCurrentPreferences,
						slAudience,
						hsParent,
						sProductCourse,
						cpParent});
			}
			else {
				TQOptionPane.showError(RES.s("No load preference dialog"),  
		                 RES.s("TQClient"));
			}
		} catch (InvocationTargetException ex) {
			// Each failure of the reflective call leaves sResult null, which ends in the final
			// null return.
			TQDebug.TQLogger.severe("An error occurred while trying to run method " +
							  sOptionClassName + "." + sOptionMethodName);
			TQDebug.printStackTrace(ex);
			sResult = null;
		} catch (IllegalAccessException ex) {
			TQDebug.TQLogger.severe("Attempt to run unauthorised method " +
					  sOptionClassName + "." + sOptionMethodName);
			TQDebug.printStackTrace(ex);
			sResult = null;
		} catch (IllegalArgumentException ex) {
			TQDebug.TQLogger.severe("Invalid argument list when attempting to run " +
					  sOptionClassName + "." + sOptionMethodName + ".\n" +
					  "Could be a version mismatch.");
			TQDebug.printStackTrace(ex);
			sResult = null;
		} catch (Exception ex) {
			TQDebug.TQLogger.severe("Unhandled exception while attempting to run " +
					  "method " +
					  sOptionClassName + "." + sOptionMethodName + ".\n" +
					  "Could be a version mismatch.");
			TQDebug.printStackTrace(ex);
			sResult = null;
		}
		if (sResult != null) {
			if (sResult.equalsIgnoreCase("ok")) {
				// OK queues the changes into alDeferredCommands and returns the edited list, even
				// when loading had failed and the list is empty.
				if (bHavePreferenceList) {
					Graphics gScreen = fParentFrame.getGraphics();
					pList.rewritePreferences(gScreen, alCurrentPreferences, alDeferredCommands);
					if (gScreen != null)
						gScreen.dispose();
				}
				return alCurrentPreferences;
			}
			else if (sResult.equalsIgnoreCase("default")) {
				// Reset applies only to a real student login whose list loaded; for the default
				// login, a failed load or a failed delete the method falls through and returns
				// null.
				if (!sLoginName.equalsIgnoreCase("default")) {
					if (bHavePreferenceList && pList.defaultPreferences(alCurrentPreferences))
						return alCurrentPreferences;
				}
			}
			else if (sResult.equalsIgnoreCase("cancel")) {
				alCurrentPreferences = null;
				// Cancel discards the edited items and returns the copies made before the dialog
				// opened.
				alCurrentPreferences = alOrigPreferences;
				return alCurrentPreferences;
			}
			else {
				TQDebug.TQLogger.severe("Unexpected return code (" + sResult + ") " +
								"from the preferences dialog, unable to " +
								"process results. Control method was " +
								  sOptionClassName + "." + sOptionMethodName + ".\n" +
								"Could be a version mismatch.");
				TQOptionPane.showError(RES.s("Bad preference write"),  
		                 RES.s("TQClient"));
			}
		}
		
		return null;
	}
}
