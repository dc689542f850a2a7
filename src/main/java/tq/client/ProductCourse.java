/*
 * Builds a modal dialog in which the user picks a product and then one of that product's visible
 * courses, and starts a background request for the chosen pair. showProductCourse is the entry
 * point: it builds the dialog, centres it and shows it, then reads iRun, currentProduct and
 * currentCourse once the blocking show returns. jbInit fills the lists and preselects the incoming
 * product and course. Changing the product refills the course list through valueChanged. OK, Enter
 * and a double-click on a course all end in jButtonOK_actionPerformed. When a short product name
 * comes from the command line, the product column is never built and only the courses of the
 * preselected product are offered.
 */
package tq.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import tq.utils.CourseUnit;
import tq.utils.ProductList;
import tq.utils.ProductUnit;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQHelp;
import tq.utils.TQOptionPane;

public class ProductCourse extends JDialog implements ListSelectionListener, KeyListener
{

	/**
	 * Result codes kept in iRun; iRun starts at the cancel value, so any way of closing the dialog
	 * other than OK reports a cancel.
	 */
	private static int RETURN_CANCEL = 0;
	private static int RETURN_OK = 1;
	private ClientPanel clPanel;
	private boolean isApplet;
	private String CommandLineShortProduct;
	private Frame fParent;
	/**
	 * Set to RETURN_OK only by the OK handler and read by showProductCourse after the modal show
	 * has returned.
	 */
	private int iRun = RETURN_CANCEL;

	private ProductList listProducts;

	protected ProductUnit currentProduct;
	protected CourseUnit currentCourse;
	/**
	 * Holds the array most recently given to jListCourse, so list indexes and array indexes match.
	 */
	private Object[] courseList;

	private BorderLayout borderLayoutMain = new BorderLayout();
	private JPanel panelMain = new JPanel();
	private BorderLayout borderLayoutAction = new BorderLayout();
	private JPanel jPanelActions = new JPanel();
	private JPanel jPanelNormal = new JPanel();
	private JButton jButtonOK = new JButton();
	private JButton jButtonCancel = new JButton();
	private JButton jButtonHelp = new JButton();

	private GridLayout gridLayoutProductCourse = new GridLayout();
	private JPanel jPanelProductCourse = new JPanel();
	private BorderLayout borderLayoutProduct = new BorderLayout();
	private JPanel jPanelProduct = new JPanel();
	private JLabel jLabelProduct = new JLabel();
	private JList jListProduct = new JList();
	private JScrollPane jListProductPane;
	private BorderLayout borderLayoutCourse = new BorderLayout();
	private JPanel jPanelCourse = new JPanel();
	private JLabel jLabelCourse = new JLabel();
	private JList jListCourse = new JList();
	private JScrollPane jListCoursePane;

	private Border borderBottomRight;
	private Border borderBottom;

	public ProductCourse(ClientPanel clPanel, Frame frame, boolean bIsApplet, String CommandLineShortProduct, ProductList listProducts,
			ProductUnit currentProduct, CourseUnit currentCourse) throws IllegalArgumentException
	{
		// Modal, so show() in showProductCourse blocks until cancel() hides or disposes the
		// dialog.
		super(frame, RES.s("Product-Course selector"), true);
		try
		{
			this.clPanel = clPanel;
			fParent = frame;
			isApplet = bIsApplet;
			this.CommandLineShortProduct = CommandLineShortProduct;
			this.listProducts = listProducts;
			this.currentProduct = currentProduct;
			this.currentCourse = currentCourse;
			jbInit();
		}
		catch (Exception ex)
		{
			// A failure while building the layout is logged and thrown on, so that the caller shows
			// its error message instead of a half-built dialog.
			TQDebug.printStackTrace(ex);
			throw new IllegalArgumentException(ex);
		}
	}

	public ProductCourse() throws IllegalArgumentException
	{
		this(null, null, false, null, null, null, null);
	}

	private void jbInit() throws Exception
	{
		// Matte borders draw only the bottom, or bottom and right, edges, giving thin separator
		// lines between the columns and under the headings.
		borderBottomRight = BorderFactory.createMatteBorder(0, 0, 1, 1, Color.black);
		borderBottom = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.black);

		panelMain.setLayout(borderLayoutMain);
		jPanelActions.setLayout(borderLayoutAction);
		jButtonHelp.setText(RES.s("Help"));
		jButtonCancel.setText(RES.s("Cancel"));
		jButtonOK.setText(RES.s("OK"));

		// The product column is built only without a command-line product; otherwise
		// jListProductPane stays null, so each later product-list step repeats this check.
		if (CommandLineShortProduct == null)
		{
			jPanelProduct.setLayout(borderLayoutProduct);
			jLabelProduct.setFont(new Font("Dialog", Font.BOLD, 16));
			jLabelProduct.setBorder(borderBottom);
			jLabelProduct.setText(" " + RES.s("Product"));
			jPanelProduct.setBorder(borderBottomRight);
			jListProduct.setToolTipText(RES.s("Click on a product and then choose a course"));
			jListProductPane = new JScrollPane(jListProduct);
			jListProductPane.setPreferredSize(new Dimension(170, 200));
		}

		jPanelCourse.setLayout(borderLayoutCourse);
		jLabelCourse.setFont(new Font("Dialog", Font.BOLD, 16));
		jLabelCourse.setBorder(borderBottom);
		jLabelCourse.setText(" " + RES.s("Course"));
		jPanelCourse.setBorder(borderBottom);
		jListCourse.setToolTipText(RES.s("Click on a course and then press OK to accept it"));

		jListCoursePane = new JScrollPane(jListCourse);
		jListCoursePane.setPreferredSize(new Dimension(170, 200));

		getContentPane().add(panelMain);
		panelMain.add(jPanelActions, BorderLayout.SOUTH);
		panelMain.add(jPanelProductCourse, BorderLayout.CENTER);
		jPanelActions.add(jPanelNormal, BorderLayout.EAST);
		jPanelNormal.add(jButtonOK, null);
		jPanelNormal.add(jButtonCancel, null);
		jPanelNormal.add(jButtonHelp, null);

		// A default GridLayout lays its cells out in one row, so the columns sit side by side: two
		// with the product column, one without.
		jPanelProductCourse.setLayout(gridLayoutProductCourse);
		if (CommandLineShortProduct == null)
		{
			jPanelProductCourse.add(jPanelProduct, null);
			jPanelProduct.add(jLabelProduct, BorderLayout.NORTH);
			jPanelProduct.add(jListProductPane, BorderLayout.CENTER);
		}
		jPanelProductCourse.add(jPanelCourse, null);
		jPanelCourse.add(jLabelCourse, BorderLayout.NORTH);
		jPanelCourse.add(jListCoursePane, BorderLayout.CENTER);

		String sProduct = null;
		String sCourse = null;

		if (currentProduct != null)
		{
			sProduct = currentProduct.sShortName;
		}
		if (currentCourse != null)
		{
			sCourse = currentCourse.sShortName;
		}

		if (CommandLineShortProduct == null)
			jListProduct.setListData(listProducts.alProducts.toArray());
		// An unknown product gives -1 and falls back to the first product; with a command-line
		// product, this index alone decides which product's courses are offered.
		int iSelectedProduct = listProducts.findProductID(sProduct);
		if (-1 == iSelectedProduct)
			iSelectedProduct = 0;
		if (CommandLineShortProduct == null)
			jListProduct.setSelectedIndex(iSelectedProduct);

		// With no products at all, the course list stays empty and nothing is selected.
		if (listProducts.alProducts.size() != 0)
		{
			ProductUnit aProduct = (ProductUnit) listProducts.alProducts.get(iSelectedProduct);

			courseList = getVisibleCourses(aProduct);

			jListCourse.setListData(courseList);

			// A course is chosen by a case-insensitive short-name match first, then the first
			// default-flagged course, then index 0. For example, with courses A (default) and B,
			// "b" picks 1, while a null name matches nothing and picks A at 0.
			int iSelectedCourse = -1;

			for (int iIndex = 0; iIndex < courseList.length; iIndex++)
			{
				CourseUnit aCourse = (CourseUnit) courseList[iIndex];
				if (aCourse.sShortName.equalsIgnoreCase(sCourse))
				{
					iSelectedCourse = iIndex;
					break;
				}
			}

			if (-1 == iSelectedCourse)
			{
				for (int iIndex = 0; iIndex < courseList.length; iIndex++)
				{
					CourseUnit aCourse = (CourseUnit) courseList[iIndex];
					if (aCourse.bDefaultFlag)
					{
						iSelectedCourse = iIndex;
						break;
					}
				}
			}

			if (-1 == iSelectedCourse)
				iSelectedCourse = 0;

			jListCourse.setSelectedIndex(iSelectedCourse);

		}

		// Listeners are added only after the initial selections, so building the dialog does not
		// trigger valueChanged and refill the course list.
		if (CommandLineShortProduct == null)
			jListProduct.addListSelectionListener(this);
		jListCourse.addListSelectionListener(this);

		if (CommandLineShortProduct == null)
			jListProduct.setCellRenderer(new RenderProduct());
		jListCourse.setCellRenderer(new RenderCourse());

		jListCourse.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				jListCourse_mouseClicked(e);
			}
		});

		// Listening on the dialog and on each list lets Escape and Enter work whichever of them
		// has focus.
		addKeyListener(this);
		if (CommandLineShortProduct == null)
			jListProduct.addKeyListener(this);
		jListCourse.addKeyListener(this);

		jButtonOK.setMnemonic('O');
		jButtonOK.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButtonOK_actionPerformed(e);
			}
		});
		jButtonCancel.setMnemonic('C');
		jButtonCancel.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButtonCancel_actionPerformed(e);
			}
		});
		jButtonHelp.setMnemonic('H');
		jButtonHelp.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButtonHelp_actionPerformed(e);
			}
		});
	}

	/**
	 * Returns the product's courses except those of type 2, in their original order; an empty
	 * array when every course is hidden or the product has none.
	 */
	private Object[] getVisibleCourses(ProductUnit aProduct)
	{
		// The first pass only counts to size the array and the second fills it. For example, types
		// 1, 2, 1 give an array of 2 holding the first and third courses.
		int iArraySize = 0;
		for (int iIndex = 0; iIndex < aProduct.alCourses.size(); iIndex++)
		{
			CourseUnit aCourse = (CourseUnit) aProduct.alCourses.get(iIndex);
			// courses of type 2 are not shown
			if (2 == aCourse.iType)
				continue;
			iArraySize++;
		}
		if (iArraySize == 0)
			return new Object[0];
		Object[] oCourses = new Object[iArraySize];
		int iArrayIndex = 0;
		for (int iIndex = 0; iIndex < aProduct.alCourses.size(); iIndex++)
		{
			CourseUnit aCourse = (CourseUnit) aProduct.alCourses.get(iIndex);
			if (2 == aCourse.iType)
				continue;
			oCourses[iArrayIndex] = aCourse;
			iArrayIndex++;
		}
		return oCourses;
	}

	/**
	 * Centres the dialog over the parent using its preferred size. For example, a parent 800 wide
	 * at x 100 and a dialog 400 wide give x = 300. pack() runs after setLocation and leaves that
	 * location in place.
	 */
	private static void centerDialog(Frame fParent, JDialog dlgPref)
	{
		Dimension frmSize = fParent.getSize();
		Point loc = fParent.getLocationOnScreen();
		Dimension dlgSize = dlgPref.getPreferredSize();
		dlgPref.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlgPref.setModal(true);
		dlgPref.pack();
	}

	public static void showProductCourse(ClientPanel clPanel, Frame fParent, boolean bIsApplet, String CommandLineShortProduct,
			ProductList listProducts, ProductUnit currentProduct, CourseUnit currentCourse)
	{
		ProductCourse dlgProductCourse = null;
		try
		{
			// A wait cursor shows during construction, and the finally block restores it whether
			// or not the build succeeds.
			fParent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			dlgProductCourse = new ProductCourse(clPanel, fParent, bIsApplet, CommandLineShortProduct, listProducts, currentProduct,
					currentCourse);
		}
		catch (Exception e)
		{
			TQDebug.printStackTrace(e);
			dlgProductCourse = null;
		}
		finally
		{
			fParent.setCursor(null);
		}
		if (dlgProductCourse != null)
		{
			dlgProductCourse.setResizable(false);
			centerDialog(fParent, dlgProductCourse);
			dlgProductCourse.show();

			// Any result other than cancel means OK stored the chosen product and course in the
			// dialog's fields.
			if (RETURN_CANCEL != dlgProductCourse.iRun)
			{
				try
				{
					ProcessResults prRequest = new ProcessResults(clPanel, dlgProductCourse.currentProduct,
							dlgProductCourse.currentCourse);

					// The request runs on its own thread, so this method returns without waiting
					// for it.
					Thread tRequest = new Thread(prRequest);
					tRequest.start();
				}
				catch (Exception e)
				{
					TQDebug.printStackTrace(e);
				}
			}
			// An applet only hid the dialog: release its window now that it is done with.
			dlgProductCourse.dispose();
			dlgProductCourse = null;
		}
		else
		{
			TQOptionPane.showError(RES.s("No load course selector"), RES.s("TQClient"));
		}
	}

	/**
	 * Hiding or disposing both end the modal show() call; the applet case only hides, and the
	 * dialog is disposed later in showProductCourse.
	 */
	private void cancel()
	{
		if (isApplet)
			this.setVisible(false);
		else
			dispose();
	}

	/**
	 * Closing the window goes through cancel() without touching iRun, so it is reported as a
	 * cancel.
	 */
	protected void processWindowEvent(WindowEvent e)
	{
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			cancel();
		}
		super.processWindowEvent(e);
	}

	final void jButtonOK_actionPerformed(ActionEvent e)
	{
		// With no course selected (an empty course list, or the row deselected) OK does nothing and
		// the dialog stays open.
		if (jListCourse.getSelectedValue() == null)
			return;
		iRun = RETURN_OK;

		// Without the product column the product list has no items, so this is null and the
		// product passed in is kept.
		ProductUnit tempProduct = (ProductUnit) jListProduct.getSelectedValue();
		if (tempProduct != null)
		{
			currentProduct = tempProduct;
		}

		currentCourse = (CourseUnit) jListCourse.getSelectedValue();

		cancel();
	}

	final void jButtonCancel_actionPerformed(ActionEvent e)
	{
		iRun = RETURN_CANCEL;
		cancel();
	}

	final void jButtonHelp_actionPerformed(ActionEvent e)
	{
		// The string names the help topic opened for this dialog.
		TQHelp showHelp = new TQHelp(this, "tp_choose_course");
		showHelp.start();
	}

	public void keyTyped(KeyEvent e)
	{
	}

	public void keyPressed(KeyEvent e)
	{
	}

	public void keyReleased(KeyEvent e)
	{
		// VK_ESCAPE (27) and VK_ENTER (10) equal the escape and newline characters, so comparing
		// them with the key char works for these two keys.
		if (KeyEvent.VK_ESCAPE == e.getKeyChar())
		{
			jButtonCancel_actionPerformed(null);
		}
		else if (KeyEvent.VK_ENTER == e.getKeyChar())
		{
			jButtonOK_actionPerformed(null);
		}
	}

	final void jListCourse_mouseClicked(MouseEvent e)
	{
		// Only a click count of exactly two accepts the course; a third click in the same burst
		// does not.
		if (2 == e.getClickCount())
		{
			jButtonOK_actionPerformed(null);
		}
	}

	/**
	 * Only product-list changes are handled; a change of course selection needs no action until
	 * OK.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		if (e.getSource() == jListProduct)
		{
			// The index is -1 when the selection is cleared, and then the course list is left as
			// it was.
			int iProductIndex = jListProduct.getSelectedIndex();
			if (iProductIndex < 0)
				return;
			// The product list's data is alProducts.toArray() in the same order, so the list index
			// addresses alProducts directly.
			ProductUnit aProduct = (ProductUnit) listProducts.alProducts.get(iProductIndex);

			courseList = getVisibleCourses(aProduct);

			jListCourse.setListData(courseList);

			// After a product change, the earlier course name is not consulted; the first
			// default-flagged course is picked, or else index 0.
			int iDefaultCourse = 0;
			for (int iIndex = 0; iIndex < courseList.length; iIndex++)
			{
				CourseUnit aCourse = (CourseUnit) courseList[iIndex];
				if (aCourse.bDefaultFlag)
				{
					iDefaultCourse = iIndex;
					break;
				}
			}

			jListCourse.setSelectedIndex(iDefaultCourse);
		}
	}
}
