package tq.client;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import tq.utils.LessonItem;
import tq.utils.LessonPartItem;

/**
 * 
 * This is a class for showing the lessons in the ListBox
 * 
 */
public class RenderLesson extends JLabel implements ListCellRenderer
{
	private int iPartsCompleted;

	public RenderLesson(int iPartsCompleted)
	{
		super();

		this.iPartsCompleted = iPartsCompleted;
	}

	/**
	 * Returns the renderer for the different lessons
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

		LessonItem liLesson = (LessonItem) value;
		if (liLesson != null)
		{
			setText(" " + liLesson.sLessonName);
			// A lesson with no parts, or a null last part, is always drawn gray.
			if (null != liLesson.alLessonParts)
				if (liLesson.alLessonParts.size() > 0)
				{
					int iLastPart = liLesson.alLessonParts.size() - 1;
					LessonPartItem lpiItem = (LessonPartItem) liLesson.alLessonParts.get(iLastPart);
					if (lpiItem != null)
					{
						// The lesson counts as reachable when iPartsCompleted is at least the last
						// part's ID minus the part count. For example, three parts ending at ID 12
						// need 12 - 2 - 1 = 9 completed.
						if (iPartsCompleted >= (lpiItem.iPartID - iLastPart - 1))
							bPartInRange = true;
					}
				}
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
