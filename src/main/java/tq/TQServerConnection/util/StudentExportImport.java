package tq.TQServerConnection.util;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import javax.swing.JFileChooser;

import tq.TQServerConnection.TQServerConnection;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;

/**
 * File > Export/Import Student data. The file is text, one record a line, fields separated by
 * tabs (backslash escapes for tab, newline, return and backslash):
 * LOGIN id / TABLE name / COLUMNS names... / ROW values... . Export writes, per login, its
 * TQAccounts and TQClientPreferences rows and its rows in every course's Summary,
 * LessonPartSummary and KeySummary tables.
 */
public class StudentExportImport
{
	private Frame owner;
	private TQServerConnection TQServer;

	public StudentExportImport(Frame owner, TQServerConnection TQServer)
	{
		this.owner = owner;
		this.TQServer = TQServer;
	}

	/** Asks for a file and exports the students' data into it. */
	public void ExportStudentData(String[] saLoginIDs)
	{
		JFileChooser fc = new JFileChooser();
		// saLoginIDs needs at least one entry; the first names the suggested file.
		fc.setSelectedFile(new File(saLoginIDs[0] + ".txt"));
		if (fc.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION)
			return;
		StringBuffer sbError = new StringBuffer();
		if (exportToFile(saLoginIDs, fc.getSelectedFile(), sbError) < 0)
			TQOptionPane.showError(RES.s("Student data not exported") + "\n" + sbError, RES.s("TQClient"));
		else
			TQOptionPane.showInformation(RES.s("Student data exported"), RES.s("TQClient"));
	}

	/**
	 * Asks for an export file and writes its rows back for sLoginID (the file's rows of that login,
	 * or of its only login). The course and part arguments only name what is shown.
	 */
	public void ImportStudentData(String sLoginID, String sCourseName, String sSummaryTable, String sPartShortName)
	{
		JFileChooser fc = new JFileChooser();
		if (fc.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION)
			return;
		StringBuffer sbError = new StringBuffer();
		int iRows = importFromFile(sLoginID, fc.getSelectedFile(), sbError);
		if (iRows < 0)
			TQOptionPane.showError(RES.s("Student data not imported") + "\n" + sbError, RES.s("TQClient"));
		else
			TQOptionPane.showInformation(RES.s("Student data imported for") + " " + sLoginID + " (" + iRows + ")", RES.s("TQClient"));
	}

	/** Writes the students' rows to fFile. Returns the number of rows written or a negative code. */
	public int exportToFile(String[] saLoginIDs, File fFile, StringBuffer sbError)
	{
		int iTotal = 0;
		// Written as UTF-8; importFromFile reads it back as UTF-8.
		try (PrintWriter pw = new PrintWriter(fFile, "UTF-8"))
		{
			for (int l = 0; l < saLoginIDs.length; l++)
			{
				String sID = saLoginIDs[l];
				ArrayList alTables = new ArrayList();
				alTables.add("TQAccounts");
				alTables.add("TQClientPreferences");
				ArrayList alCourses = new ArrayList();
				ArrayList alNames = new ArrayList();
				int iCode = TQServer.GetProductsAndCourses(sID, alCourses, alNames, sbError);
				// An early return leaves a partial file; try-with-resources still closes it.
				if (iCode < 0)
					return iCode;
				// Column names arrive upper-case. A missing column gives -1, which fails below and
				// is caught as CLIENT_ERROR.
				int iProduct = alNames.indexOf("PRODUCTSHORTNAME");
				int iCourse = alNames.indexOf("COURSESHORTNAME");
				for (int i = 0; i < alCourses.size(); i++)
				{
					String[] saCourse = (String[]) alCourses.get(i);
					// Product "P1" and course "C2" give tables P1C2Summary, P1C2LessonPartSummary
					// and P1C2KeySummary.
					String sPrefix = saCourse[iProduct] + saCourse[iCourse];
					alTables.add(sPrefix + "Summary");
					alTables.add(sPrefix + "LessonPartSummary");
					alTables.add(sPrefix + "KeySummary");
				}
				// Import files each following TABLE section under the most recent LOGIN line.
				pw.print("LOGIN\t" + escape(sID) + "\n");
				for (int t = 0; t < alTables.size(); t++)
				{
					String sTable = (String) alTables.get(t);
					ArrayList alRows = new ArrayList();
					ArrayList alColumns = new ArrayList();
					iCode = TQServer.SQLStatement("SELECT * FROM " + sTable + " WHERE LoginID=?", new String[] {sID}, alRows,
							alColumns, sbError);
					if (iCode < 0)
						return iCode;
					// COLUMNS is written even when there are no rows, because import expects it as
					// the second entry of every section.
					pw.print("TABLE\t" + sTable + "\n");
					pw.print(line("COLUMNS", (String[]) alColumns.toArray(new String[0])));
					for (int r = 0; r < alRows.size(); r++)
						pw.print(line("ROW", (String[]) alRows.get(r)));
					iTotal += alRows.size();
				}
			}
			return iTotal;
		}
		catch (Exception e)
		{
			TQDebug.printStackTrace(e);
			sbError.append(e.toString());
			return TQServerConnection.CLIENT_ERROR;
		}
	}

	/**
	 * Writes the rows of an export file back for sLoginID: TQAccounts' last product and course,
	 * Summary by UPDATE (INSERT when missing), the other tables by DELETE + INSERT. Returns the
	 * number of rows written or a negative code.
	 */
	public int importFromFile(String sLoginID, File fFile, StringBuffer sbError)
	{
		try (BufferedReader br = Files.newBufferedReader(fFile.toPath(), StandardCharsets.UTF_8))
		{
			LinkedHashMap hmLogins = new LinkedHashMap();
			ArrayList alSections = null;
			ArrayList alCurrent = null;
			String sLine;
			while ((sLine = br.readLine()) != null)
			{
				// Limit -1 keeps trailing empty fields, so a row ending in empty values keeps its
				// column count.
				String[] saFields = sLine.split("\t", -1);
				for (int i = 0; i < saFields.length; i++)
					saFields[i] = unescape(saFields[i]);
				if (saFields[0].equals("LOGIN"))
				{
					alSections = new ArrayList();
					// Keys are upper-cased so the lookup ignores case. A repeated LOGIN replaces
					// that login's earlier sections.
					hmLogins.put(saFields[1].toUpperCase(), alSections);
				}
				else if (saFields[0].equals("TABLE") && alSections != null)
				{
					alCurrent = new ArrayList();
					// Names are checked while parsing, so a bad one aborts before anything is
					// written.
					alCurrent.add(checkName(saFields[1]));
					alSections.add(alCurrent);
				}
				else if (alCurrent != null)
					alCurrent.add(Arrays.copyOfRange(saFields, 1, saFields.length));
			}
			alSections = (ArrayList) hmLogins.get(sLoginID.toUpperCase());
			// A file holding a single other login is imported under sLoginID.
			if (alSections == null && hmLogins.size() == 1)
				alSections = (ArrayList) hmLogins.values().iterator().next();
			if (alSections == null)
			{
				sbError.append(RES.s("No data for") + " " + sLoginID);
				return TQServerConnection.CLIENT_ERROR;
			}
			int iTotal = 0;
			for (int s = 0; s < alSections.size(); s++)
			{
				// Sections are written in file order. A failing section stops the import, and
				// earlier sections stay written.
				int iCode = importTable(sLoginID, (ArrayList) alSections.get(s), sbError);
				if (iCode < 0)
					return iCode;
				iTotal += iCode;
			}
			return iTotal;
		}
		catch (Exception e)
		{
			TQDebug.printStackTrace(e);
			sbError.append(e.toString());
			return TQServerConnection.CLIENT_ERROR;
		}
	}

	/** One table section: the name, the COLUMNS fields, then ROW fields (each without the tag). */
	private int importTable(String sLoginID, ArrayList alSection, StringBuffer sbError)
	{
		String sTable = (String) alSection.get(0);
		String sUpper = sTable.toUpperCase();
		String[] saColumns = (String[]) alSection.get(1);
		for (int i = 0; i < saColumns.length; i++)
			checkName(saColumns[i]);
		boolean bAccounts = sUpper.equals("TQACCOUNTS");
		// LessonPartSummary and KeySummary also end in SUMMARY, so they are excluded from the
		// plain Summary case by name.
		boolean bSummary = sUpper.endsWith("SUMMARY") && !sUpper.endsWith("LESSONPARTSUMMARY") && !sUpper.endsWith("KEYSUMMARY");
		// Only TQAccounts, TQClientPreferences and tables ending in SUMMARY are accepted. The
		// exception becomes CLIENT_ERROR in importFromFile.
		if (!bAccounts && !sUpper.equals("TQCLIENTPREFERENCES") && !sUpper.endsWith("SUMMARY"))
			throw new IllegalArgumentException("Table not imported: " + sTable);
		ArrayList alRows = new ArrayList();
		int iTotal = 0;
		// TQClientPreferences, LessonPartSummary and KeySummary rows of the login are replaced
		// wholesale; the other two are updated in place.
		if (!bAccounts && !bSummary)
		{
			int iCode = TQServer.SQLStatement("DELETE FROM " + sTable + " WHERE LoginID=?", new String[] {sLoginID}, alRows,
					new ArrayList(), sbError);
			if (iCode < 0)
				return iCode;
		}
		for (int r = 2; r < alSection.size(); r++)
		{
			String[] saRow = (String[]) alSection.get(r);
			StringBuffer sbSet = new StringBuffer();
			StringBuffer sbMarks = new StringBuffer();
			ArrayList alSetValues = new ArrayList();
			String[] saValues = new String[saColumns.length];
			for (int i = 0; i < saColumns.length; i++)
			{
				boolean bLogin = saColumns[i].equalsIgnoreCase("LOGINID");
				// The LoginID column always gets sLoginID, so rows exported under another ID land
				// on the target.
				saValues[i] = bLogin ? sLoginID : saRow[i];
				sbMarks.append(i == 0 ? "?" : ", ?");
				// In TQAccounts only LASTPRODUCTUSED and LASTCOURSEUSED are set. LoginID is never
				// in SET.
				if (!bLogin && (!bAccounts || saColumns[i].equalsIgnoreCase("LASTPRODUCTUSED")
						|| saColumns[i].equalsIgnoreCase("LASTCOURSEUSED")))
				{
					sbSet.append(sbSet.length() == 0 ? "" : ", ").append(saColumns[i]).append("=?");
					alSetValues.add(saRow[i]);
				}
			}
			String sInsert = "INSERT INTO " + sTable + " (" + String.join(", ", saColumns) + ") VALUES (" + sbMarks + ")";
			int iCode = 0;
			if (bAccounts || bSummary)
			{
				// Nothing to set, e.g. a TQAccounts row without those two columns, so the row is
				// skipped.
				if (sbSet.length() == 0)
					continue;
				// The login goes last to match the order of the marks. For "SET A=?, B=? WHERE
				// LoginID=?" the parameters are a, b, login.
				alSetValues.add(sLoginID);
				iCode = TQServer.SQLStatement("UPDATE " + sTable + " SET " + sbSet + " WHERE LoginID=?",
						(String[]) alSetValues.toArray(new String[0]), alRows, new ArrayList(), sbError);
			}
			// An update count of 0 means no Summary row yet, so one is inserted. TQAccounts rows
			// are never inserted. The other tables always insert, since iCode stays 0.
			if (iCode == 0 && !bAccounts)
				iCode = TQServer.SQLStatement(sInsert, saValues, alRows, new ArrayList(), sbError);
			if (iCode < 0)
				return iCode;
			iTotal += iCode;
		}
		return iTotal;
	}

	/** A table or column name, checked to be a plain identifier before it goes into SQL text. */
	private static String checkName(String sName)
	{
		// A letter, then letters, digits or underscores, so a name cannot change the SQL text
		// around it.
		if (!sName.matches("[A-Za-z][A-Za-z0-9_]*"))
			throw new IllegalArgumentException("Bad name: " + sName);
		return sName;
	}

	private static String line(String sTag, String[] saFields)
	{
		StringBuffer sb = new StringBuffer(sTag);
		for (int i = 0; i < saFields.length; i++)
			sb.append('\t').append(escape(saFields[i]));
		return sb.append('\n').toString();
	}

	private static String escape(String s)
	{
		// Backslashes first; otherwise the backslashes added for tab, newline and return would be
		// doubled.
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static String unescape(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// A trailing lone backslash is kept. An unknown escape yields the character itself, so
			// "\x" becomes "x".
			if (c == '\\' && i + 1 < s.length())
			{
				char n = s.charAt(++i);
				sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
