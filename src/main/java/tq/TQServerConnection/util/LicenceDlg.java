/*
 * Shows the licence keys stored in the server's TQLicences table and adds new ones. The
 * constructor builds the dialog and fills the table through loadLicences. Add passes the typed key
 * to the static addLicence, which decodes the key locally before it sends any SQL. After a
 * successful add the table is reloaded and its columns are resized. Callers can also use
 * addLicence without opening the dialog.
 */
package tq.TQServerConnection.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import tq.TQServerConnection.TQServerConnection;
import tq.utils.Licence;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;

/**
 * File > Add Licence: lists the licences held on the server (TQLicences) and adds a typed key.
 * A key that tq.utils.Licence cannot read is refused. Whether a key allows use is decided by the
 * licence server alone.
 */
public class LicenceDlg extends JDialog
{
	private TQServerConnection TQServer;
	private DefaultTableModel dtmLicences;
	private JTable jtLicences;
	private JTextField jtfLicence = new JTextField(30);

	public LicenceDlg(Frame owner, boolean bModal, TQServerConnection TQServer, String sVolatileDataFolder, boolean bMultiUser,
			String sProduct, String sAutoLicence, JApplet ParentAsApplet, boolean bFlag)
	{
		super(owner, RES.s("Add Licence"), bModal);
		this.TQServer = TQServer;
		// Every cell is read-only, so rows change only when loadLicences rebuilds the model; the
		// four headers must stay in the order of the values that loadLicences passes to addRow.
		dtmLicences = new DefaultTableModel(new String[] {RES.s("Product"), RES.s("Users"), RES.s("Expires"), RES.s("Licence")}, 0)
		{
			public boolean isCellEditable(int iRow, int iColumn)
			{
				return false;
			}
		};
		jtLicences = new JTable(dtmLicences);
		// With auto-resize off, the widths set by SizeColumns are kept and the scroll pane scrolls
		// sideways instead of squeezing the columns.
		jtLicences.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// A supplied key is only prefilled in the field; nothing is stored until the user presses
		// Add.
		if (sAutoLicence != null)
			jtfLicence.setText(sAutoLicence);

		JButton jbAdd = new JButton(RES.s("Add"));
		JButton jbClose = new JButton(RES.s("Close"));
		JPanel jpAdd = new JPanel();
		jpAdd.add(new JLabel(RES.s("Licence")));
		jpAdd.add(jtfLicence);
		jpAdd.add(jbAdd);
		jpAdd.add(jbClose);
		JPanel jpMain = new JPanel(new BorderLayout(5, 5));
		jpMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		jpMain.add(new JLabel(RES.s("Licences held")), BorderLayout.NORTH);
		jpMain.add(new JScrollPane(jtLicences), BorderLayout.CENTER);
		jpMain.add(jpAdd, BorderLayout.SOUTH);
		getContentPane().add(jpMain);
		// Making Add the default button lets Enter in the key field add the key.
		getRootPane().setDefaultButton(jbAdd);

		jbAdd.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addPressed();
			}
		});
		jbClose.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		// Columns are sized only after a successful add, or when a caller invokes SizeColumns.
		loadLicences();
	}

	/** Sizes each column of the licence table to its widest header or cell. */
	public void SizeColumns()
	{
		for (int iColumn = 0; iColumn < jtLicences.getColumnCount(); iColumn++)
		{
			TableColumn tcColumn = jtLicences.getColumnModel().getColumn(iColumn);
			// Row -1 asks the header renderer for the header cell, so a header wider than any
			// value still sets the width.
			Component cHeader = jtLicences.getTableHeader().getDefaultRenderer()
					.getTableCellRendererComponent(jtLicences, tcColumn.getHeaderValue(), false, false, -1, iColumn);
			int iWidth = cHeader.getPreferredSize().width;
			for (int iRow = 0; iRow < jtLicences.getRowCount(); iRow++)
			{
				Component cCell = jtLicences.prepareRenderer(jtLicences.getCellRenderer(iRow, iColumn), iRow, iColumn);
				iWidth = Math.max(iWidth, cCell.getPreferredSize().width);
			}
			tcColumn.setPreferredWidth(iWidth + 10);
		}
	}

	/**
	 * Adds a licence key to TQLicences. Returns 1 when added, 0 when already held, CLIENT_ERROR for
	 * a key that cannot be read, or the server's negative code; sbError tells why.
	 */
	public static int addLicence(TQServerConnection TQServer, String sKey, StringBuffer sbError)
	{
		// A null key becomes an empty string; the trimmed key is both looked up and stored, so
		// copies that differ only in surrounding spaces count as the same key.
		sKey = sKey == null ? "" : sKey.trim();
		ArrayList alParts = new Licence().Decode(sKey);
		// If the decoded product code at index 4 is UNKNOWN_PRODUCT, the key is refused without
		// any server call.
		if (((Integer) alParts.get(4)).intValue() == Licence.UNKNOWN_PRODUCT)
		{
			sbError.setLength(0);
			sbError.append(RES.s("Not a licence key"));
			return TQServerConnection.CLIENT_ERROR;
		}
		ArrayList alRows = new ArrayList();
		int iCount = TQServer.SQLStatement("SELECT Licence FROM TQLicences WHERE Licence=?", new String[] {sKey}, alRows,
				new ArrayList(), sbError);
		// The SELECT returns a row count. For example, 1 means the key is already held, so 0 is
		// returned and a note is appended. A negative code is passed on with the connection's
		// error text.
		if (iCount != 0)
		{
			if (iCount > 0)
				sbError.append(RES.s("Licence already held"));
			return iCount > 0 ? 0 : iCount;
		}
		// The INSERT returns its update count, normally 1, which is the only value addPressed
		// treats as added.
		return TQServer.SQLStatement("INSERT INTO TQLicences (Licence) VALUES (?)", new String[] {sKey}, alRows,
				new ArrayList(), sbError);
	}

	private void addPressed()
	{
		StringBuffer sbError = new StringBuffer();
		int iResult = addLicence(TQServer, jtfLicence.getText(), sbError);
		if (iResult == 1)
		{
			jtfLicence.setText("");
			loadLicences();
			SizeColumns();
		}
		else
		{
			TQDebug.TQLogger.warning("Licence not added: " + iResult + " " + sbError);
			TQOptionPane.showError(RES.s("Licence not added") + "\n" + sbError, RES.s("TQClient"));
		}
	}

	private void loadLicences()
	{
		// Clearing first stops a reload after an add from listing rows twice.
		dtmLicences.setRowCount(0);
		ArrayList alRows = new ArrayList();
		StringBuffer sbError = new StringBuffer();
		if (TQServer.SQLStatement("SELECT Licence FROM TQLicences", alRows, new ArrayList(), sbError) < 0)
		{
			TQOptionPane.showError(RES.s("SQL Error: ") + sbError, RES.s("TQClient"));
			return;
		}
		Licence licence = new Licence();
		for (int i = 0; i < alRows.size(); i++)
		{
			String sKey = ((String[]) alRows.get(i))[0];
			ArrayList alParts = licence.Decode(sKey);
			// Only the product code is converted to its long name; the decoded parts at index 1
			// and 2 are shown as they are.
			dtmLicences.addRow(new Object[] {licence.ProductCodeToLongString(((Integer) alParts.get(4)).intValue()),
					alParts.get(1), alParts.get(2), sKey});
		}
	}
}
