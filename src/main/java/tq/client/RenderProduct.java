package tq.client;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import tq.utils.ProductUnit;

/**
 * 
 * This is a class for showing the products in the ListBox
 * 
 */
public class RenderProduct extends JLabel implements ListCellRenderer
{
	public RenderProduct()
	{
	}

	/**
	 * Returns the renderer for the different products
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
		ProductUnit aProduct = (ProductUnit) value;
		// A null value keeps the text from the previous cell, because this one label is reused for
		// every row.
		if (aProduct != null)
			setText(" " + aProduct.sDisplayName);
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
