/*
 * Builds a dialog with three password fields and OK and Cancel buttons. OK hands the typed texts
 * to changePassword, which reads the account's stored password, checks the old password and then
 * the new pair, and only then updates the row. changePassword is static and needs no dialog: it
 * reports through its return code and a message appended to the caller's StringBuffer. On success
 * the dialog shows a notice and closes; on failure it shows the message and empties the fields.
 */
package tq.TQServerConnection.util;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import tq.TQServerConnection.TQServerConnection;
import tq.utils.ProductList;
import tq.utils.RES;
import tq.utils.TQOptionPane;

/**
 * File > Change Password: the old password, the new one twice. Passwords are stored in
 * TQAccounts as typed, the form the log-on check compares.
 */
public class UserChangePassword extends JDialog
{
	private TQServerConnection TQServer;
	/**
	 * The account to change, fixed when the dialog is built.
	 */
	private String sLoginID;
	private JPasswordField jpfOld = new JPasswordField(15);
	private JPasswordField jpfNew = new JPasswordField(15);
	private JPasswordField jpfConfirm = new JPasswordField(15);

	public UserChangePassword(Frame owner, String sLoginID, TQServerConnection TQServer, ProductList listProducts)
	{
		super(owner, RES.s("Change Password"));
		this.TQServer = TQServer;
		this.sLoginID = sLoginID;
		JPanel jpFields = new JPanel(new GridLayout(3, 2, 5, 5));
		jpFields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		jpFields.add(new JLabel(RES.s("Old password")));
		jpFields.add(jpfOld);
		jpFields.add(new JLabel(RES.s("New password")));
		jpFields.add(jpfNew);
		jpFields.add(new JLabel(RES.s("Confirm new password")));
		jpFields.add(jpfConfirm);
		JButton jbOK = new JButton(RES.s("OK"));
		JButton jbCancel = new JButton(RES.s("Cancel"));
		JPanel jpButtons = new JPanel();
		jpButtons.add(jbOK);
		jpButtons.add(jbCancel);
		getContentPane().add(jpFields, BorderLayout.CENTER);
		getContentPane().add(jpButtons, BorderLayout.SOUTH);
		// Pressing Enter in any field acts like OK.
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
	}

	/**
	 * Changes the password of sLoginID when sOld is right and sNew equals sConfirm and is not empty.
	 * Returns 1 when changed, CLIENT_ERROR when refused, or the server's negative code.
	 */
	public static int changePassword(TQServerConnection TQServer, String sLoginID, String sOld, String sNew, String sConfirm,
			StringBuffer sbError)
	{
		ArrayList alRows = new ArrayList();
		// Fills alRows with String[] rows holding the stored password; a negative count is the
		// server's error and is returned unchanged.
		int iCount = TQServer.SQLStatement("SELECT Password FROM TQAccounts WHERE LoginID=?", new String[] {sLoginID}, alRows,
				new ArrayList(), sbError);
		if (iCount < 0)
			return iCount;
		// A missing account (count 0) gets the same message as a wrong old password, and get(0) is
		// reached only when a row exists.
		if (iCount == 0 || !((String[]) alRows.get(0))[0].equals(sOld))
		{
			sbError.append(RES.s("The old password is not correct"));
			return TQServerConnection.CLIENT_ERROR;
		}
		// Checked after the old password, so a wrong old password is reported first. For example,
		// new "abc" with confirmation "abd" is refused here.
		if (sNew.length() == 0 || !sNew.equals(sConfirm))
		{
			sbError.append(RES.s("The new password and its confirmation differ or are empty"));
			return TQServerConnection.CLIENT_ERROR;
		}
		// The server's count is returned as is, and okPressed counts only exactly 1 as success.
		return TQServer.SQLStatement("UPDATE TQAccounts SET Password=? WHERE LoginID=?", new String[] {sNew, sLoginID}, alRows,
				new ArrayList(), sbError);
	}

	private void okPressed()
	{
		StringBuffer sbError = new StringBuffer();
		int iResult = changePassword(TQServer, sLoginID, new String(jpfOld.getPassword()), new String(jpfNew.getPassword()),
				new String(jpfConfirm.getPassword()), sbError);
		if (iResult == 1)
		{
			TQOptionPane.showInformation(RES.s("Password changed"), RES.s("TQClient"));
			dispose();
		}
		else
		{
			TQOptionPane.showError(RES.s("Password not changed") + "\n" + sbError, RES.s("TQClient"));
			// Any failure empties all three fields, so everything must be typed again.
			jpfOld.setText("");
			jpfNew.setText("");
			jpfConfirm.setText("");
		}
	}
}
