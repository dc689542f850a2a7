package tq.client;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import tq.utils.LessonPartItem;

/**
 * 
 * This is a class for showing the lesson parts in the ListBox
 * 
 */
public class RenderPart extends JLabel implements ListCellRenderer
{
	private int iPartsCompleted;

	public RenderPart(int iPartsCompleted)
	{
		super();

		this.iPartsCompleted = iPartsCompleted;
	}

	/**
	 * Returns the renderer for the different lesson parts
	 * 
	 * @return Component
	 * @param list
	 *           JList
	 * @param value
	 *           Object
	 * @param index
	 *           int
	 * @param isSelected
	 *           boolean
	 * @param cellHasFocus
	 *           boolean
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		boolean bPartInRange = false;

		LessonPartItem lpiPart = (LessonPartItem) value;
		// A null value keeps the previous text and is drawn gray.
		if (lpiPart != null)
		{
			setText(" " + lpiPart.sDisplayName);
			// A part is reachable when its ID is at most one past the completed count. For
			// example, with 4 completed, IDs up to 5 are drawn normally and ID 6 is gray.
			if ((iPartsCompleted + 1) >= lpiPart.iPartID)
				bPartInRange = true;
		}
		setFont(list.getFont());
		setOpaque(true);
		if (isSelected)
		{
			setBackground(list.getSelectionBackground());
			if (bPartInRange)
				setForeground(Color.white);
			else
				setForeground(Color.gray);
		}
		else
		{
			setBackground(Color.white);
			if (bPartInRange)
				setForeground(Color.black);
			else
				setForeground(Color.gray);
		}
		setEnabled(list.isEnabled());
		return this;
	}
}
