/*
 * Shows a dialog where the user enters a remote server's address and port, then merges the
 * logged-in user's course records between the local database and that server. The Synchronize Now
 * handler does the work. It connects to the remote server and checks that the login exists there.
 * It then saves the address and port locally. For each course of each product listed in the client
 * panel, it compares the last completion timestamps on both sides and calls SynchCourse when they
 * differ. SynchCourse merges Summary and LessonPartSummary rows against a local Synch* snapshot
 * from the previous run, writes the result to both sides, and copies KeySummary rows from the
 * newer side to the older.
 */
package tq.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import tq.TQServerConnection.TQServerConnection;
import tq.utils.CourseUnit;
import tq.utils.EndDlg;
import tq.utils.LessonsParser;
import tq.utils.ProductUnit;
import tq.utils.RES;
import tq.utils.SwingWorker;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;
import tq.utils.UnixNames;

/**
 * The text fields, the progress label and the buttons are shared between jbInit, which builds and
 * pre-fills them, and the synchronization worker, which reads the address and port and reports
 * each step in ShowProgress.
 */
public class SynchDlg extends JDialog {
	private JDialog Me = this;
	/**
	 * Connection to the server typed into the dialog; each Synchronize Now click replaces it, and
	 * the run that opened it closes it.
	 */
	TQServerConnection RemoteServer;
	String VolatileDataFolder;
	private String m_stAutoLicenceString;
	private String m_ProductRequired;
	/**
	 * Local database connection: SynchCourse receives it as LocalServer, and the saved
	 * synchronization address and port are written through it.
	 */
	TQServerConnection TQServer;
	ClientPanel clPanel;

	public void show() {
		super.show();
	}

	Frame ParentFrame;
	JApplet ParentApplet;


	/**
        * ctor
        *
        * @param f owner frame
        * @param m whether modal
        */
        public SynchDlg(Frame f, boolean m, ClientPanel fp_clPanel, TQServerConnection fpTQServer,
                        String  fpVolatileDataFolder, JApplet fpParentApplet) {
                super(f, m);
                ParentFrame = f;
                VolatileDataFolder = fpVolatileDataFolder;
                TQServer = fpTQServer;
                ParentApplet = fpParentApplet;
                clPanel = fp_clPanel;

                // jbInit reads clPanel.sqlProperties, so a null panel makes it throw; the
                // exception is only printed, leaving the dialog partly built.
                try {
			jbInit();
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        private JPanel jPanel1 = new JPanel();
        private GridBagLayout gridBagLayout2 = new GridBagLayout();
        private GridBagLayout gridBagLayout3 = new GridBagLayout();
        private JPanel jPanel2 = new JPanel();
        private GridBagLayout gridBagLayout4 = new GridBagLayout();
        JButton ExitButton = new JButton();
	private Border border1;
	JButton SynchButton= new JButton();
	JButton HelpButton= new JButton();
        private JLabel jLabel1 = new JLabel();
        JTextField ServerIPAddress = new JTextField();
        private JLabel jLabel2 = new JLabel();
        JTextField ServerPortNumber = new JTextField();
        JLabel ShowProgress = new JLabel();

        //Component initialization
        private void jbInit() {
                border1 = BorderFactory.createEtchedBorder(new Color(255, 255, 235),new Color(135, 133, 115));
                jPanel1.setLayout(gridBagLayout2);
                getContentPane().setLayout(gridBagLayout3);
                jPanel2.setLayout(gridBagLayout4);
                ExitButton.setMnemonic('C');
                ExitButton.requestFocusInWindow();
                ExitButton.setText(RES.s("Close"));
                ExitButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                ExitButton_actionPerformed(e);
                        }
                });
                this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
                this.setTitle(RES.s("Synchronize Data"));
                jPanel1.setPreferredSize(new Dimension(600, 170));
                SynchButton.setToolTipText("");
                SynchButton.setMnemonic('A');
                SynchButton.setText(RES.s("Synchronize Now"));
                SynchButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                SynchButton_actionPerformed(e);
                        }
                });

                HelpButton.setMnemonic('H');
                HelpButton.setText(RES.s("Help"));
                HelpButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                HelpButton_actionPerformed(e);
                        }
                });

                jLabel1.setText(RES.s("Server IP Address"));
                jLabel2.setToolTipText("");
                jLabel2.setText(RES.s("Server Port Number"));
                ShowProgress.setHorizontalAlignment(SwingConstants.CENTER);
                // A single space rather than an empty string gives the label text from the start,
                // so its row keeps a visible height before the first progress message.
                ShowProgress.setText(" ");
                getContentPane().add(jPanel1, new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0
                                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
                jPanel1.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		// Pre-fills the address saved by the last successful connection; with no saved address the
		// field stays empty and the worker will refuse to start.
		if (clPanel.sqlProperties.SynchServerIPAddress != null)
		{
			ServerIPAddress.setText(clPanel.sqlProperties.SynchServerIPAddress);
		}
                jPanel1.add(ServerIPAddress, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                		,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 10), 0, 0));
                jPanel1.add(jLabel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		// A saved port of 0 counts as unset, so the connection class's default port is offered
		// instead.
		if (clPanel.sqlProperties.SynchServerPort != 0)
		{
			ServerPortNumber.setText(Integer.toString(clPanel.sqlProperties.SynchServerPort));
		}
		else
		{
			ServerPortNumber.setText(Integer.toString(TQServerConnection.DEFAULT_PORT));
		}
                jPanel1.add(ServerPortNumber, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
				      		,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 10), 0, 0));
                jPanel1.add(ShowProgress, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
                                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
                getContentPane().add(jPanel2, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
				      		,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                jPanel2.add(ExitButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				      		,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
                jPanel2.add(SynchButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				      		,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
                jPanel2.add(HelpButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        }

	/**
	 * Builds one Insert into the lesson-part summary table of the given product and course from a
	 * row of values and its column names; the number of columns drives the loop, so
	 * alLessonResults must hold at least that many entries.
	 */
	void CopyToSource(TQServerConnection SourceServer, String[] alLessonResults,
	ArrayList alLessonColumns, String ProdName,
	String CourseName)
	{
		String names="",data="";
		String s1,dataarray[];
		StringBuffer sbSQLError = new StringBuffer(500);
		String sQuery;
		int iReturnCode;
		int j,k;

		names="";
		data="";
		dataarray = alLessonResults;
		for (j = 0; j < alLessonColumns.size(); j++)
		{
			if (j != 0)
			{
				names = names.concat(", ");
				data = data.concat(", ");
			}
			s1 = (String)alLessonColumns.get(j);
			String s2 = "";
			// keep only the upper-case letters of the column name
			for (k = 0;k < s1.length(); k++)
			{
				if ((s1.charAt(k) >= 'A') &&
				(s1.charAt(k) <= 'Z'))
					s2 = s2.concat(String.valueOf(s1.charAt(k)));
			}
			// Filtered names are wrapped in single quotes and values go through sqlText, so a
			// column "Part_No2" becomes 'PN' and a value it's becomes 'it''s'.
			names = names.concat("'"+s2+"'");
			data = data.concat("'"+sqlText(dataarray[j])+"'");
		}

		// The table name is ProdName and CourseName joined directly to the suffix, with no
		// separator.
		sQuery = "Insert into "+ProdName + CourseName + "LessonPartSummary "+
		"("+names+") "+
		"VALUES ("+data+")";
		iReturnCode = SourceServer.SQLStatement(sQuery, new ArrayList(), new ArrayList(), sbSQLError);

	}

	// doubles single quotes so a value can be placed inside an SQL string literal
	private static String sqlText(String s)
	{
		// Doubling turns it's into it''s; a null value stays null, and concatenating it into a
		// query yields the text null inside the quotes.
		return (s == null) ? null : s.replaceAll("'", "''");
	}

	/**
	 * Merges one course for the current login between LocalServer and RemoteServer. LocalNewest
	 * tells which side has the later completion timestamp. The method works in three phases: the
	 * course Summary row, then the LessonPartSummary rows, then the KeySummary rows. Any negative
	 * return code from a statement ends the method at once, leaving the earlier phases' writes in
	 * place.
	 */
	void SynchCourse(ProductUnit p, CourseUnit c, TQServerConnection LocalServer,
	TQServerConnection RemoteServer, boolean LocalNewest)
{
	StringBuffer sbSQLError;
	String sLessonsPath,sLessonsFileName;
	LessonsParser parser;
	ArrayList Queries;
	String sQuery;
	int iLocalReturnCode, iRemoteReturnCode, iSynchReturnCode;
	int iReturnCode, iReturn;
	ArrayList alLocalResults,alLocalColumns, alRemoteResults, alRemoteColumns,
	alSynchResults, alSynchColumns;
	String[] dataarray;
	int i,j,k,numcols,st;
	String names="";
	String data="",update="";
	String s,s1,s2;
	// Supplies the value for the LoginID=? placeholder of each parameterised query below.
	String[] saLogin = {clPanel.sUserLoginID};
	// Both formats pad to a fixed width: nf2 formats 7 as 07 and nf3 formats 12 as 012. Because
	// the maximum digit count is also fixed, nf3 keeps only the last three integer digits of
	// larger values, so 1234 becomes 234.
	NumberFormat nf2 = NumberFormat.getInstance();
	nf2.setMinimumIntegerDigits(2);
	nf2.setMaximumIntegerDigits(2);
	NumberFormat nf3 = NumberFormat.getInstance();
	nf3.setMinimumIntegerDigits(3);
	nf3.setMaximumIntegerDigits(3);

	// The course folder is the product location and course location under the client code base,
	// joined with backslashes and then passed through UnixNames.localString.
	sLessonsPath = UnixNames.localString(ClientPanel.sCodeBase + p.sLocation +
	"\\" + c.sLocation + "\\");
	sLessonsFileName = sLessonsPath +
	"lessons.xml";
	sLessonsFileName = UnixNames.localString(sLessonsFileName);
	parser = new LessonsParser(sLessonsFileName);
	int ts,tl,tr;
	if (parser != null)
	{
		// Nothing is synchronized for a course whose lessons.xml does not parse.
		if (parser.parse())
		{
			Queries = new ArrayList();
			sbSQLError = new StringBuffer(500);
			alLocalResults = new ArrayList();
			alLocalColumns = new ArrayList();
			StringBuffer sbLocalSQLError = new StringBuffer(500);
			alRemoteResults = new ArrayList();
			alRemoteColumns = new ArrayList();
			StringBuffer sbRemoteSQLError = new StringBuffer(500);
			alSynchResults = new ArrayList();
			alSynchColumns = new ArrayList();
			StringBuffer sbSynchSQLError = new StringBuffer(500);

			sQuery  = "Select * from "+p.sShortName+c.sShortName+ "Summary "+
			"where LoginID=?";

			iLocalReturnCode = LocalServer.SQLStatement(sQuery, saLogin, alLocalResults,
			alLocalColumns, sbLocalSQLError);

			// Row-count convention used throughout: a negative code is a failure, zero means no
			// row, and a positive code means alLocalResults holds rows as String arrays.
			if (iLocalReturnCode < 0)
					return;
			// A first row whose second column is empty is handled as if no row came back, so such
			// a side gets overwritten from the other one.
			if (iLocalReturnCode > 0 && ((String[])alLocalResults.get(0))[1].equals(""))
				iLocalReturnCode = 0;

			iRemoteReturnCode = RemoteServer.SQLStatement(sQuery, saLogin, alRemoteResults,
			alRemoteColumns, sbLocalSQLError);

			if (iRemoteReturnCode < 0)
					return;
			if (iRemoteReturnCode > 0 && ((String[])alRemoteResults.get(0))[1].equals(""))
				iRemoteReturnCode = 0;

			// The SynchSummary row lives only in the local database and holds the merged state
			// written by the previous run; it is the baseline for the counters below.
			sQuery  = "Select * from "+p.sShortName+c.sShortName+ "SynchSummary "+
			"where LoginID=?";
			iSynchReturnCode = LocalServer.SQLStatement(sQuery, saLogin, alSynchResults,
			alSynchColumns, sbSynchSQLError);
			if (iSynchReturnCode < 0)
				return;

			// Both sides have a Summary row, so the code builds the merged values as a column list
			// plus a matching values list (names, data) and as a SET clause (update). Column
			// positions are fixed: 1 and 2 best speed, 3 and 4 last speed, 5 best accuracy, 6 last
			// accuracy, 7 elapsed time, 8 last lesson part, 9 and 10 counters, 11 timestamp.
			if ((iRemoteReturnCode > 0) && (iLocalReturnCode > 0))
			{
				names = names.concat("'PBUFlag', 'LastWPM', 'LastKPM', 'LastAccuracy', "+
				"LastLessonPart', 'LastCompletionTimeStamp'");
				data = data.concat("'1', ");
				String[] l,r;
				l = (String[]) alLocalResults.get(0);
				r = (String[]) alRemoteResults.get(0);
				String[] sd = null;
				if (iSynchReturnCode > 0)
					sd = (String[]) alSynchResults.get(0);
				// The "Last" fields are taken whole from the side with the later completion
				// timestamp.
				if (LocalNewest)
				{
					data = data.concat("'"+sqlText(l[3])+"', '"+sqlText(l[4])+"', '"+sqlText(l[6])+
					"', '"+sqlText(l[8])+"', '"+sqlText(l[11])+"'");
					update = update.concat("PBUFlag='1', LastWPM='"+sqlText(l[3])+
					"', LastKPM='"+sqlText(l[4])+"', LastAccuracy='"+sqlText(l[6])+
					"', LastLessonPart='"+sqlText(l[8])+
					"', LastCompletionTimeStamp='"+sqlText(l[11])+"'");
				}
				else
				{
					data = data.concat("'"+sqlText(r[3])+"', '"+sqlText(r[4])+"', '"+sqlText(r[6])+
					"', '"+sqlText(r[8])+"', '"+sqlText(r[11])+"'");
					update = update.concat("PBUFlag='1', LastWPM='"+sqlText(r[3])+
					"', LastKPM='"+sqlText(r[4])+"', LastAccuracy='"+sqlText(r[6])+
					"', LastLessonPart='"+sqlText(r[8])+
					"', LastCompletionTimeStamp='"+sqlText(r[11])+"'");
				}
				names = names.concat(", 'BestWPM', 'BestKPM'");
				// Best speed comes from whichever side has the larger value in column 1, and
				// column 2 comes from the same side. For example, remote 42.5 against local 40
				// takes both columns from remote; a tie keeps local. Non-numeric text here throws
				// NumberFormatException.
				if (Double.parseDouble(r[1]) > Double.parseDouble(l[1]))
				{
					data = data.concat(", '"+sqlText(r[1])+"', '"+sqlText(r[2])+"'");
					update = update.concat(", BestWPM='"+sqlText(r[1])+
					"', BestKPM='"+sqlText(r[2])+"'");
				}
				else
				{
					data = data.concat(", '"+sqlText(l[1])+"', '"+sqlText(l[2])+"'");
					update = update.concat(", BestWPM='"+sqlText(l[1])+
					"', BestKPM='"+sqlText(l[2])+"'");
				}
				names = names.concat(", 'BestAccuracy'");
				// Best accuracy is compared on its own, so it may come from a different side than
				// best speed.
				if (Double.parseDouble(r[5]) > Double.parseDouble(l[5]))
				{
					data = data.concat(", '"+sqlText(r[5])+"'");
					update = update.concat(", BestAccuracy='"+sqlText(r[5])+"'");
				}
				else
				{
					data = data.concat(", '"+sqlText(l[5])+"'");
					update = update.concat(", BestAccuracy='"+sqlText(l[5])+"'");
				}
				names = names.concat(", 'ElapsedTime'");
				// Times are parsed as three digits, a separator, then digits: "010:30" gives
				// 10*60+30 = 630. The sum simplifies to remote + local - baseline, which adds each
				// side's gain since the last sync. Example: baseline 630, remote "012:00" = 720,
				// local "011:00" = 660 gives 750, stored as "012:30". A value not in that shape
				// throws.
				if (iSynchReturnCode > 0)
				{
					st = Integer.parseInt(sd[7].substring(0, 3)) * 60 + Integer.parseInt(sd[7].substring(4));
					st = st + ((Integer.parseInt(r[7].substring(0, 3)) * 60 + Integer.parseInt(r[7].substring(4))) - st) +
					((Integer.parseInt(l[7].substring(0, 3)) * 60 + Integer.parseInt(l[7].substring(4))) - st);
					data = data.concat(", '"+nf3.format(st/60)+":"+
					nf2.format(st%60)+"'");
					update = update.concat(", ElapsedTime='"+nf3.format(st/60)+":"+
					nf2.format(st%60)+"'");
				}
				else
				{
					// Without a baseline the two elapsed times are simply added, e.g. "001:20"
					// (80) and "002:50" (170) give 250, written as "004:10".
					st = Integer.parseInt(r[7].substring(0, 3)) * 60 + Integer.parseInt(r[7].substring(4)) +
					Integer.parseInt(l[7].substring(0, 3)) * 60 + Integer.parseInt(l[7].substring(4));
					data = data.concat(", '"+nf3.format(st/60)+":"+
					nf2.format(st%60)+"'");
					update = update.concat(", ElapsedTime='"+nf3.format(st/60)+":"+
					nf2.format(st%60)+"'");
				}
				names = names.concat(", 'PartsCompleted'");
				// Like elapsed time, the counter becomes remote + local - baseline: baseline 5,
				// remote 7 and local 6 give 8.
				if (iSynchReturnCode > 0)
				{
					st = Integer.parseInt(sd[9]);
					st = st + (Integer.parseInt(r[9]) - st) + (Integer.parseInt(l[9]) - st);
					data = data.concat(", '"+Integer.toString(st)+"'");
					update = update.concat(", PartsCompleted='"+Integer.toString(st)+"'");
				}
				else
				{
					// With no baseline the larger counter wins instead of a sum; a tie keeps the
					// local value.
					if (Integer.parseInt(r[9]) > Integer.parseInt(l[9]))
					{
						data = data.concat(", '"+sqlText(r[9])+"'");
						update = update.concat(", PartsCompleted='"+sqlText(r[9])+"'");
					}
					else
					{
						data = data.concat(", '"+sqlText(l[9])+"'");
						update = update.concat(", PartsCompleted='"+sqlText(l[9])+"'");
					}
				}
				names = names.concat(", 'LessonsCompleted'");
				if (iSynchReturnCode > 0)
				{
					st = Integer.parseInt(sd[10]);
					st = st + (Integer.parseInt(r[10]) - st) + (Integer.parseInt(l[10]) - st);
					data = data.concat(", '"+Integer.toString(st)+"'");
					update = update.concat(", LessonsCompleted='"+Integer.toString(st)+"'");
				}
				else
				{
					if (Integer.parseInt(r[10]) > Integer.parseInt(l[10]))
					{
						data = data.concat(", '"+sqlText(r[10])+"'");
						update = update.concat(", LessonsCompleted='"+sqlText(r[10])+"'");
					}
					else
					{
						data = data.concat(", '"+sqlText(l[10])+"'");
						update = update.concat(", LessonsCompleted='"+sqlText(l[10])+"'");
					}
				}
			}
			else
			{
				// Only one side has a Summary row (or neither). The existing row is turned into
				// column and value lists so it can be copied to the side that lacks it.
				if (iRemoteReturnCode > 0)
				{
					dataarray = (String[]) alRemoteResults.get(0);
					for (i = 0; i < alRemoteColumns.size(); i++)
					{
						s1 = (String)alRemoteColumns.get(i);
						s2 = "";
						for (k = 0;k < s1.length(); k++)
						{
							if ((s1.charAt(k) >= 'A') &&
							(s1.charAt(k) <= 'Z'))
								s2 = s2.concat(String.valueOf(s1.charAt(k)));
						}
						// After filtering, a name that is exactly LEVEL (for example from LEVEL3)
						// is left out of the copy, and the PBUFLAG value is set to 1 in the row
						// array before it is quoted.
						if ((s2.startsWith("LEVEL")) && (s2.length() == 5))
							continue;
						if ("PBUFLAG".equals(s2))
							dataarray[i] = "1";
						if (i != 0)
						{
							names = names.concat(", ");
							data = data.concat(", ");
						}
						names = names.concat("'"+s2+"'");
						data = data.concat("'"+sqlText(dataarray[i])+"'");
					}
				}
				else
				{
					// Reached when the remote side has no row; if the local side has none either,
					// the lists built here are discarded by the return below.
					dataarray = (String[]) alLocalResults.get(0);
					names = "";
					data = "";
					for (i = 0; i < alLocalColumns.size(); i++)
					{
						s1 = (String)alLocalColumns.get(i);
						s2 = "";
						for (k = 0;k < s1.length(); k++)
						{
							if ((s1.charAt(k) >= 'A') &&
							(s1.charAt(k) <= 'Z'))
								s2 = s2.concat(String.valueOf(s1.charAt(k)));
						}
						if ((s2.startsWith("LEVEL")) && (s2.length() == 5))
							continue;
						if ("PBUFLAG".equals(s2))
							dataarray[i] = "1";
						if (i != 0)
						{
							names = names.concat(", ");
							data = data.concat(", ");
						}
						names = names.concat("'"+s2+"'");
						data = data.concat("'"+sqlText(dataarray[i])+"'");
					}
				}
			}

			// With no Summary row on either side the course is skipped entirely, including its
			// lesson parts and key summaries.
			if ((iRemoteReturnCode == 0) && (iLocalReturnCode == 0))
				return;
			// The same SET clause is applied to both sides so they hold identical merged values;
			// the remote update runs only if the local one succeeded.
			if ((iRemoteReturnCode > 0) && (iLocalReturnCode > 0))
			{
				sQuery = "Update "+p.sShortName+c.sShortName+
				"Summary set "+update+" where LoginID=?";
					iReturnCode = LocalServer.SQLStatement(sQuery, saLogin, new ArrayList(), new ArrayList(), sbSQLError);
				if (iReturnCode < 0)
					return;
					iReturnCode = RemoteServer.SQLStatement(sQuery, saLogin, new ArrayList(), new ArrayList(), sbSQLError);
				if (iReturnCode < 0)
					return;
				// With no baseline yet, the just-updated local Summary row is read back and
				// inserted as the first SynchSummary row, with its own column names and all of its
				// values.
				if (iSynchReturnCode == 0)
				{
					sQuery  = "Select * from "+p.sShortName+c.sShortName+ "Summary "+
					"where LoginID=?";
					iLocalReturnCode = LocalServer.SQLStatement(sQuery, saLogin, alSynchResults,
					alSynchColumns, sbSQLError);
					if (iLocalReturnCode < 0)
						return;
					dataarray = (String[]) alSynchResults.get(0);
					names="";
					data="";
					for (i = 0; i < alSynchColumns.size(); i++)
					{
						s1 = (String)alSynchColumns.get(i);
						s2 = "";
						for (k = 0;k < s1.length(); k++)
						{
								if ((s1.charAt(k) >= 'A') &&
								(s1.charAt(k) <= 'Z'))
									s2 = s2.concat(String.valueOf(s1.charAt(k)));
						}
						if (i != 0)
						{
							names = names.concat(", ");
							data = data.concat(", ");
						}
						names = names.concat("'"+s2+"'");
						data = data.concat("'"+sqlText(dataarray[i])+"'");
					}

					sQuery = "Insert into "+p.sShortName + c.sShortName + "SynchSummary "+
					"("+names+") "+
					"VALUES ("+data+")";
					iReturn = LocalServer.SQLStatement(sQuery, new ArrayList(), new ArrayList(), sbSQLError);
					if (iReturn < 0)
						return;
				}
				else
				{
					// An existing baseline is brought up to the merged values with the same SET
					// clause.
					sQuery = "Update "+p.sShortName+c.sShortName+
					"SynchSummary set "+update+" where LoginID=?";
					iReturn = LocalServer.SQLStatement(sQuery, saLogin, new ArrayList(), new ArrayList(), sbSQLError);
					if (iReturn < 0)
						return;
				}
			}
			else
			{
				// The side without a row first has any row for this login deleted, then receives
				// the copied row; the same column and value lists are used for both sides.
				if (iLocalReturnCode == 0)
				{
					sQuery = "Delete from "+p.sShortName + c.sShortName + "Summary "+
					"where LoginID=?";
					iReturn = LocalServer.SQLStatement(sQuery, saLogin, new ArrayList(), new ArrayList(), sbSQLError);
					if (iReturn < 0)
						return;
					sQuery = "Insert into "+p.sShortName + c.sShortName + "Summary "+
					"("+names+") "+
					"VALUES ("+data+")";
					iReturn = LocalServer.SQLStatement(sQuery, new ArrayList(), new ArrayList(), sbSQLError);
					if (iReturn < 0)
						return;
				}
				if (iRemoteReturnCode == 0)
				{
					sQuery = "Delete from "+p.sShortName + c.sShortName + "Summary "+
					"where LoginID=?";
					iReturn = RemoteServer.SQLStatement(sQuery, saLogin, new ArrayList(), new ArrayList(), sbSQLError);
					if (iReturn < 0)
						return;
					sQuery = "Insert into "+p.sShortName + c.sShortName + "Summary "+
					"("+names+") "+
					"VALUES ("+data+")";
					iReturn = RemoteServer.SQLStatement(sQuery, new ArrayList(), new ArrayList(), sbSQLError);
					if (iReturn < 0)
						return;
				}
				// The baseline is replaced by the copied row: any old one is deleted before the
				// insert.
				if (iSynchReturnCode != 0)
				{
					sQuery = "Delete from "+p.sShortName + c.sShortName + "SynchSummary "+
					"where LoginID=?";
					iReturn = LocalServer.SQLStatement(sQuery, saLogin, new ArrayList(), new ArrayList(), sbSQLError);
					if (iReturn < 0)
						return;
				}
				sQuery = "Insert into "+p.sShortName + c.sShortName + "SynchSummary "+
				"("+names+") "+
				"VALUES ("+data+")";
				iReturn = LocalServer.SQLStatement(sQuery, new ArrayList(), new ArrayList(), sbSQLError);
				if (iReturn < 0)
					return;
			}

			// Lesson-part phase: rows from local, remote and the local snapshot are merged into
			// alSynchLessonResults, keyed by column 9 compared without regard to case.
			sQuery = "Select * from "+p.sShortName+c.sShortName+ "LessonPartSummary "+
			"where LoginID=?";
			ArrayList alLocalLessonResults = new ArrayList();
			ArrayList alLocalLessonColumns = new ArrayList();
			ArrayList alRemoteLessonResults = new ArrayList();
			ArrayList alRemoteLessonColumns = new ArrayList();
			ArrayList alSynchLessonResults = new ArrayList();
			ArrayList alSynchLessonColumns = new ArrayList();

			iLocalReturnCode = LocalServer.SQLStatement(sQuery, saLogin, alLocalLessonResults,
			alLocalLessonColumns, sbSQLError);

			if (iLocalReturnCode < 0)
					return;

			iRemoteReturnCode = RemoteServer.SQLStatement(sQuery, saLogin, alRemoteLessonResults,
			alRemoteLessonColumns, sbSQLError);

			if (iRemoteReturnCode < 0)
					return;

			sQuery  = "Select * from "+p.sShortName+c.sShortName+ "SynchLessonPartSummary "+
			"where LoginID=?";
			iSynchReturnCode = LocalServer.SQLStatement(sQuery, saLogin, alSynchLessonResults,
			alSynchLessonColumns, sbSQLError);
			if (iSynchReturnCode < 0)
				return;
			String[] syn, l = null, r = null;
			// Each snapshot row is updated in place from the matching local and remote rows. A row
			// that matches neither keeps its old values.
			for (i = 0; i < alSynchLessonResults.size(); i++)
			{
				boolean foundl,foundr;
				foundl = false;
				foundr = false;
				syn = (String[])alSynchLessonResults.get(i);
				for (j = 0; j < alLocalLessonResults.size(); j++)
				{
					l = (String[])alLocalLessonResults.get(j);
					if (syn[9].equalsIgnoreCase(l[9]))
					{
						foundl = true;
						break;
					}
				}
				for (j = 0; j < alRemoteLessonResults.size(); j++)
				{
					r = (String[])alRemoteLessonResults.get(j);
					if (syn[9].equalsIgnoreCase(r[9]))
					{
						foundr = true;
						break;
					}
				}
				// Column 6 time and column 10 count become local + remote - snapshot, as in the
				// Summary phase. For example, snapshot count 3, local 4 and remote 5 give 6.
				if (foundl && foundr)
				{
					ts = Integer.parseInt(syn[6].substring(0, 3))*60 + Integer.parseInt(syn[6].substring(4));
					tl = Integer.parseInt(l[6].substring(0, 3))*60 + Integer.parseInt(l[6].substring(4));
					tr = Integer.parseInt(r[6].substring(0, 3))*60 + Integer.parseInt(r[6].substring(4));
					ts = ts + (tl - ts) + (tr - ts);
					syn[6] = nf3.format(ts/60)+":"+nf2.format(ts%60);
					ts = Integer.parseInt(syn[10]);
					tl = Integer.parseInt(l[10]);
					tr = Integer.parseInt(r[10]);
					syn[10] = Integer.toString(ts + (tl - ts) + (tr - ts));
					// Columns 3 to 5 and 7 come from the row whose column 7 text sorts later;
					// equal text keeps the local row.
					if (r[7].compareTo(l[7]) > 0)
					{
						syn[3] = r[3];
						syn[4] = r[4];
						syn[5] = r[5];
						syn[7] = r[7];
					}
					else
					{
						syn[3] = l[3];
						syn[4] = l[4];
						syn[5] = l[5];
						syn[7] = l[7];
					}
				}
				else
				{
					// A part present on one side only is copied from that side, including time and
					// count.
					if (foundl)
					{
						syn[3] = l[3];
						syn[4] = l[4];
						syn[5] = l[5];
						syn[6] = l[6];
						syn[7] = l[7];
						syn[10] = l[10];
					}
					else
					{
						if (foundr)
						{
							syn[3] = r[3];
							syn[4] = r[4];
							syn[5] = r[5];
							syn[6] = r[6];
							syn[7] = r[7];
							syn[10] = r[10];
						}
					}
				}
				alSynchLessonResults.set(i, syn);
			}
			// Local rows not yet in the merged list are added. When the same part also exists
			// remotely, the row with the later column 7 is kept, and its time and count are set to
			// the sum of both sides, since no baseline exists.
			for (i = 0; i < alLocalLessonResults.size(); i++)
			{
				l = (String[])alLocalLessonResults.get(i);
				boolean found = false;

				for (j = 0; j < alSynchLessonResults.size(); j++)
				{
					syn = (String[])alSynchLessonResults.get(j);
					if (syn[9].equalsIgnoreCase(l[9]))
					{
						found = true;
						break;
					}
				}
				if (found == false)
				{
					boolean foundr = false;
					for (j = 0; j < alRemoteLessonResults.size(); j++)
					{
						r = (String[])alRemoteLessonResults.get(j);
						if (r[9].equalsIgnoreCase(l[9]))
						{
							foundr = true;
							break;
						}
					}
					if (foundr == true)
					{
						// Because syn is the same array as r or l, the summed values are written
						// into that side's row. Example: local "000:40" and remote "001:30" give
						// 130, stored as "002:10".
						if (r[7].compareTo(l[7]) > 0)
						{
							syn = r;
							tl = Integer.parseInt(l[6].substring(0, 3))*60 + Integer.parseInt(l[6].substring(4));
							tr = Integer.parseInt(r[6].substring(0, 3))*60 + Integer.parseInt(r[6].substring(4));
							ts = tr + tl;
							syn[6] = nf3.format(ts/60)+":"+nf2.format(ts%60);
							tl = Integer.parseInt(l[10]);
							tr = Integer.parseInt(r[10]);
							syn[10] = Integer.toString(tr + tl);
							alSynchLessonResults.add(syn);
						}
						else
						{
							syn = l;
							tl = Integer.parseInt(l[6].substring(0, 3))*60 + Integer.parseInt(l[6].substring(4));
							tr = Integer.parseInt(r[6].substring(0, 3))*60 + Integer.parseInt(r[6].substring(4));
							ts = tl + tr;
							syn[6] = nf3.format(ts/60)+":"+nf2.format(ts%60);
							tl = Integer.parseInt(l[10]);
							tr = Integer.parseInt(r[10]);
							syn[10] = Integer.toString(tl + tr);
							alSynchLessonResults.add(syn);
						}
					}
					else
					{
							alSynchLessonResults.add(l);
					}
				}
			}
			// Remote rows still unmatched, by key, are appended unchanged.
			for (i = 0; i < alRemoteLessonResults.size(); i++)
			{
				r = (String[])alRemoteLessonResults.get(i);
				boolean found = false;

				for (j = 0; j < alSynchLessonResults.size(); j++)
				{
					syn = (String[])alSynchLessonResults.get(j);
					if (syn[9].equalsIgnoreCase(r[9]))
					{
						found = true;
						break;
					}
				}
				if (found == false)
				{
					alSynchLessonResults.add(r);
				}
			}
			// Write phase: the merged list replaces the login's lesson-part rows locally and
			// remotely, and also becomes the new snapshot. Each side's rows are deleted first.
			if (alSynchLessonResults.size() > 0)
			{
				sQuery = "Delete from "+p.sShortName + c.sShortName + "LessonPartSummary "+
				"where LoginID=?";
				iReturn = LocalServer.SQLStatement(sQuery, saLogin, new ArrayList(), new ArrayList(), sbSQLError);
				if (iReturn < 0)
					return;
				Queries = new ArrayList();
				numcols = 0;
				names = "";
				// Column names come from the local query, or from the remote one when the local
				// query returned no column names.
				if (alLocalLessonColumns.size() > 0)
				{
					numcols = alLocalLessonColumns.size();
					for (i = 0; i < numcols; i++)
					{
						s1 = (String)alLocalLessonColumns.get(i);
						s2 = "";
						for (k = 0;k < s1.length(); k++)
						{
							if ((s1.charAt(k) >= 'A') &&
							(s1.charAt(k) <= 'Z'))
								s2 = s2.concat(String.valueOf(s1.charAt(k)));
						}
						if (i != 0)
							names = names.concat(", ");
						names = names.concat("'"+s2+"'");
					}
				}
				else
				{
					numcols = alRemoteLessonColumns.size();
					for (i = 0; i < numcols; i++)
					{
						s1 = (String)alRemoteLessonColumns.get(i);
						s2 = "";
						for (k = 0;k < s1.length(); k++)
						{
							if ((s1.charAt(k) >= 'A') &&
							(s1.charAt(k) <= 'Z'))
								s2 = s2.concat(String.valueOf(s1.charAt(k)));
						}
						if (i != 0)
							names = names.concat(", ");
						names = names.concat("'"+s2+"'");
					}
				}
				String[] da;
				for (j = 0; j < alSynchLessonResults.size(); j++)
				{
					data="";
					da = (String[])alSynchLessonResults.get(j);
					// Only the first numcols values of each merged row are written, matching the
					// column list built above.
					for (i = 0; i < numcols; i++)
					{
						if (i != 0)
							data = data.concat(", ");
						data = data.concat("'"+sqlText(da[i])+"'");
					}

					sQuery = "Insert into "+p.sShortName + c.sShortName + "LessonPartSummary "+
					"("+names+") "+
					"VALUES ("+data+")";
					Queries.add(sQuery);
				}
				// The local batch's results are not checked before the remote side is rewritten.
				if (Queries.size() > 0)
					LocalServer.MultiSQLStatement(Queries, new ArrayList(), new ArrayList(), new ArrayList());


				sQuery = "Delete from "+p.sShortName + c.sShortName + "LessonPartSummary "+
				"where LoginID=?";
				iReturn = RemoteServer.SQLStatement(sQuery, saLogin, new ArrayList(), new ArrayList(), sbSQLError);
				if (iReturn < 0)
					return;
				if (Queries.size() > 0)
					RemoteServer.MultiSQLStatement(Queries, new ArrayList(), new ArrayList(), new ArrayList());
				sQuery = "Delete from "+p.sShortName + c.sShortName + "SynchLessonPartSummary "+
				"where LoginID=?";
				iReturn = LocalServer.SQLStatement(sQuery, saLogin, new ArrayList(), new ArrayList(), sbSQLError);
				if (iReturn < 0)
					return;
				// replaceFirst changes the first occurrence of LessonPartSummary in each stored
				// Insert, which follows the product and course short names, so the same rows land
				// in the SynchLessonPartSummary snapshot.
				if (Queries.size() > 0)
				{
					for (i = 0; i < Queries.size(); i++)
					{
						s = (String)Queries.get(i);
						s = s.replaceFirst("LessonPartSummary", "SynchLessonPartSummary");
						Queries.set(i, s);
					}
					LocalServer.MultiSQLStatement(Queries, new ArrayList(), new ArrayList(), new ArrayList());
				}
			}
			// Key summaries are not merged: every row for the login on the newer side replaces the
			// rows on the other side, with column names taken from the query result.
			sQuery  = "Select * from "+p.sShortName+c.sShortName+ "KeySummary "+
			"where LoginID=?";
			ArrayList alResults;
			ArrayList alColumns;
			alResults = new ArrayList();
			alColumns = new ArrayList();

			if (LocalNewest)
				iReturnCode = LocalServer.SQLStatement(sQuery, saLogin, alResults, alColumns, sbSQLError);
			else
				iReturnCode = RemoteServer.SQLStatement(sQuery, saLogin, alResults, alColumns, sbSQLError);
			if (iReturnCode > 0)
			{
				names = "";
				for (i = 0; i < alColumns.size(); i++)
				{
					if (i != 0)
						names = names.concat(", ");
					s1 = (String)alColumns.get(i);
					s2 = "";
					for (k = 0;k < s1.length(); k++)
					{
						if ((s1.charAt(k) >= 'A') &&
						(s1.charAt(k) <= 'Z'))
							s2 = s2.concat(String.valueOf(s1.charAt(k)));
					}
					names = names.concat("'"+s2+"'");
				}

				Queries = new ArrayList();
				ArrayList Results = new ArrayList();
				ArrayList Returns = new ArrayList();
				for (j = 0; j < alResults.size(); j++)
				{
					String[] res = (String [])alResults.get(j);
					data="";
					for (i = 0; i < res.length; i++)
					{
						if (i != 0)
							data = data.concat(", ");
						data = data.concat("'"+sqlText(res[i])+"'");
					}

					sQuery = "Insert into "+p.sShortName + c.sShortName + "KeySummary "+
					"("+names+") "+
					"VALUES ("+data+")";
					Queries.add(sQuery);
				}
				// The delete runs only when there is at least one row to insert, so an empty newer
				// side leaves the other side untouched.
				if (Queries.size() > 0)
				{
					if (LocalNewest)
					{
						sQuery = "Delete from "+p.sShortName + c.sShortName + "KeySummary "+
						"where LoginID=?";
						iReturnCode = RemoteServer.SQLStatement(sQuery, saLogin, new ArrayList(), new ArrayList(), sbSQLError);

						if (iReturnCode < 0)
							return;
						Returns = RemoteServer.MultiSQLStatement(Queries, new ArrayList(), new ArrayList(), Results);
					}
					else
					{
						sQuery = "Delete from "+p.sShortName + c.sShortName + "KeySummary "+
						"where LoginID=?";
						iReturnCode = LocalServer.SQLStatement(sQuery, saLogin, new ArrayList(), new ArrayList(), sbSQLError);

						if (iReturnCode < 0)
							return;
							Returns = LocalServer.MultiSQLStatement(Queries, new ArrayList(), new ArrayList(), Results);
					}
				}
			}
		}
	}
}
/**
 * Starts the synchronization run in a SwingWorker and returns at once. Inside the worker, each
 * early exit re-enables the buttons and closes the remote connection.
 */
void SynchButton_actionPerformed(ActionEvent ee) {
	SwingWorker worker;
	worker = new SwingWorker() {
		public Object construct() {
			// An empty address field only shows an error; no connection is attempted.
			if ((ServerIPAddress.getText() != null) &&
			(!ServerIPAddress.getText().equals("")))
			{
				// Disabling both buttons blocks a second run and closing the dialog while this run
				// uses RemoteServer.
				SynchButton.setEnabled(false);
				ExitButton.setEnabled(false);
				boolean bSuccess = true;
				StringBuffer sbTQServerError = new StringBuffer("");
				try {
					ShowProgress.setText(RES.s("Connecting to remote server "));
					// A bad configuration URL or a non-numeric port ends up in the catch below and
					// is reported as a failed run.
					URL urlConfigFile = new URL(ClientPanel.sConfigFileName);
					RemoteServer = new TQServerConnection(ParentFrame, null,
					ExitButton, ParentApplet, urlConfigFile, true, ServerIPAddress.getText(), Integer.parseInt(ServerPortNumber.getText()));
					RemoteServer.setRemoveCancelButton(false);
					// init must succeed before LocateServer is tried; either failure is logged
					// with its error text and skips the synchronization.
					if (RemoteServer.init(sbTQServerError) == false)
					{
						TQDebug.TQLogger.severe(sbTQServerError.toString());
						bSuccess = false;
					}
					else
					{
						if (RemoteServer.LocateServer(sbTQServerError) == false)
						{
							TQDebug.TQLogger.severe(sbTQServerError.toString());
							bSuccess = false;
						}
					}
				}
				catch (MalformedURLException | NumberFormatException e)
				{
					TQDebug.printStackTrace(e);
					TQDebug.TQLogger.severe("Unable to create database connection, exiting.");
					bSuccess = false;
				}
				if (bSuccess)
				{
					// The located host is compared without regard to case with the typed address;
					// on a mismatch the user must confirm, and any answer other than Yes cancels
					// the run.
					if (RemoteServer.getHost().equalsIgnoreCase(ServerIPAddress.getText()) == false)
					{
						if (TQOptionPane.confirmDialog(RES.s("Found IP")+RemoteServer.getHost()+RES.s("but you asked for")+ServerIPAddress.getText()+RES.s("proceed?"),RES.s("TQClient"))!= JOptionPane.YES_OPTION)
						{
							SynchButton.setEnabled(true);
							ExitButton.setEnabled(true);
							ShowProgress.setText(RES.s("Synchronization not done"));
							RemoteServer.close();
							return this;
						}
					}
					ArrayList alResults = new ArrayList();
					ArrayList alColumns = new ArrayList();
					StringBuffer sbSQLError = new StringBuffer(500);
					String[] saLogin = {clPanel.sUserLoginID};
					// The login must exist in the remote TQAccounts table; a negative code is
					// reported as a connection problem, and zero rows as a missing login.
					String sQuery = "Select Password from TQAccounts "+
							"where LoginID=?";
					int iReturnCode = RemoteServer.SQLStatement(sQuery, saLogin, alResults, 
					alColumns, sbSQLError);
					if (iReturnCode < 0)
					{
						TQOptionPane.showError(RES.s("Connection problem. Unable to synchronize."),RES.s("TQClient"));
						SynchButton.setEnabled(true);
						ExitButton.setEnabled(true);
						ShowProgress.setText(RES.s("Synchronization failed"));
						RemoteServer.close();
						return this;
					}
					if (iReturnCode == 0)
					{
						TQOptionPane.showError(RES.s("LoginID not present on remote server. Unable to synchronize."),RES.s("TQClient"));
						SynchButton.setEnabled(true);
						ExitButton.setEnabled(true);
						ShowProgress.setText(RES.s("Synchronization failed"));
						RemoteServer.close();
						return this;
					}
										
					alResults = new ArrayList();
					alColumns = new ArrayList();
					ArrayList alQueries = new ArrayList();
					// The working address and port are saved both in the local TQServerProperties
					// table and in clPanel.sqlProperties. Each is deleted before it is inserted so
					// only one row per property remains, and jbInit pre-fills them next time.
					alQueries.add("Delete from TQServerProperties where PropertyName='SynchServerIPAddress'");
					alQueries.add("Insert into TQServerProperties (PropertyName,PropertyValue) values ('SynchServerIPAddress', '" + sqlText(ServerIPAddress.getText()) + "')");
					clPanel.sqlProperties.SynchServerIPAddress = ServerIPAddress.getText();
		
					alQueries.add("Delete from TQServerProperties where PropertyName='SynchServerPort'");
					alQueries.add("Insert into TQServerProperties (PropertyName,PropertyValue) values ('SynchServerPort', '" + ServerPortNumber.getText() + "')");
					clPanel.sqlProperties.SynchServerPort = Integer.parseInt(ServerPortNumber.getText());
					TQServer.MultiSQLStatement(alQueries, alResults, alColumns, new ArrayList());
		
					// Visits every course of every product in the client panel's list, one
					// SynchCourse call per course whose timestamps differ.
					ArrayList Products = clPanel.listProducts.alProducts;
					for (int i = 0; i < Products.size(); i++)
					{
						ProductUnit p = (ProductUnit)Products.get(i);
						ArrayList Courses = p.alCourses;
						for (int j = 0; j < Courses.size(); j++)
						{
						
							CourseUnit c = (CourseUnit)Courses.get(j);
							alResults = new ArrayList();
							alColumns = new ArrayList();
							sbSQLError = new StringBuffer(500);
							ShowProgress.setText(RES.s("Checking ")+c.sDisplayName);
							sQuery  = "Select LastCompletionTimeStamp from "+p.sShortName+c.sShortName+ "Summary "+
							"where LoginID=?";
							String LocalCompletion,RemoteCompletion;
							// A failed query or missing row gives an empty timestamp, which sorts
							// before any non-empty one, so the side that has data is treated as
							// newer.
							iReturnCode = TQServer.SQLStatement(sQuery, saLogin, alResults, alColumns, sbSQLError);
							if (iReturnCode <= 0)
							{
								TQDebug.TQLogger.severe("SQL Error: "+sbSQLError);
								LocalCompletion = "";
							}
							else
								LocalCompletion = ((String[]) alResults.get(0))[0];
		
							alResults = new ArrayList();
							alColumns = new ArrayList();
		
							iReturnCode = RemoteServer.SQLStatement(sQuery, saLogin, alResults, alColumns, sbSQLError);
							if (iReturnCode <= 0)
							{
								TQDebug.TQLogger.severe("SQL Error: "+sbSQLError);
								RemoteCompletion = "";
							}
							else
								RemoteCompletion = ((String[]) alResults.get(0))[0];
							// Timestamps are compared as text. Equal ones skip the course. Local
							// "2" against remote "1" (greater) calls SynchCourse with LocalNewest
							// true, and the reverse calls it with false.
							if (LocalCompletion.compareTo(RemoteCompletion) == 0)
								continue;
							if (LocalCompletion.compareTo(RemoteCompletion) > 0)
							{
								ShowProgress.setText(RES.s("Updating ")+c.sDisplayName+RES.s(" on network"));
								SynchCourse(p,c,TQServer,RemoteServer,true);
							}
							else
							{
								ShowProgress.setText(RES.s("Updating ")+c.sDisplayName+RES.s(" on Flash Drive"));
								SynchCourse(p,c,TQServer,RemoteServer,false);
							}
						}
					}
					RemoteServer.close();
				}
				else if (RemoteServer != null)
					RemoteServer.close();
				SynchButton.setEnabled(true);
				ExitButton.setEnabled(true);
				if (bSuccess)
					ShowProgress.setText(RES.s("Synchronization completed"));
				else
					ShowProgress.setText(RES.s("Synchronization failed"));
			}
			else
				TQOptionPane.showError(RES.s("Provide IP"),RES.s("TQClient"));
			// The worker's result value is not read anywhere in this class.
			return this;
		}
	};

	worker.start();
}


 //Close the dialog
	void ExitButton_actionPerformed(ActionEvent e) {
		// The dialog is hidden right away, and the rest of the closing is handed to an EndDlg
		// thread.
		this.setVisible(false);
		Thread t = new EndDlg(this);
		t.start();
	}


	void HelpButton_actionPerformed(ActionEvent e) {
		// The panel's help page and caller window are swapped for this dialog's values around
		// requestHelp, then put back so later help requests from elsewhere see their own settings.
		if (clPanel != null) {
			String temp = clPanel.sHelpPage;
			Window tempw = clPanel.HelpCallerFrame;
			clPanel.HelpCallerFrame = this;
			clPanel.sHelpPage = "synchronize_data";
			clPanel.requestHelp();
			clPanel.sHelpPage = temp;
			clPanel.HelpCallerFrame = tempw;
		}
	}
}
