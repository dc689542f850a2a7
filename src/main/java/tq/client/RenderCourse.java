package tq.client;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import tq.utils.CourseUnit;

/**
 * 
 * This is a class for showing the courses in the ListBox
 * 
 */
public class RenderCourse extends JLabel implements ListCellRenderer
{
	public RenderCourse()
	{
	}

	/**
	 * Returns the renderer for the different courses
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
		CourseUnit aCourse = (CourseUnit) value;
		// A null value keeps the text from the previous cell, because this one label is reused for
		// every row.
		if (aCourse != null)
			setText(" " + aCourse.sDisplayName);
		setFont(list.getFont());
		setOpaque(true);
		if (isSelected)
		{
			setBackground(list.getSelectionBackground());
			setForeground(Color.white);
		}
		else
		{
			setBackground(Color.white);
			setForeground(Color.black);
		}
		setEnabled(list.isEnabled());
		return this;
	}
}
