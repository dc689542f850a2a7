package tq.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible children out top to bottom in one column, each at the column's width and its
 * preferred height, with a small gap above each. Constraints are ignored.
 */
public class VFlowLayout implements LayoutManager
{
  private static final int VGAP = 5;

  public void addLayoutComponent(String name, Component comp)
  {
  }

  public void removeLayoutComponent(Component comp)
  {
  }

  public void layoutContainer(Container parent)
  {
    Insets iInsets = parent.getInsets();
    int iWidth = parent.getWidth() - iInsets.left - iInsets.right;
    int iY = iInsets.top;
    for (Component c : parent.getComponents())
    {
      // Hidden children get neither space nor a gap.
      if (!c.isVisible())
        continue;
      // The gap comes before each child, so the first starts VGAP below the top inset.
      iY += VGAP;
      int iHeight = c.getPreferredSize().height;
      c.setBounds(iInsets.left, iY, iWidth, iHeight);
      iY += iHeight;
    }
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    int iWidth = 0, iHeight = 0;
    for (Component c : parent.getComponents())
    {
      if (!c.isVisible())
        continue;
      Dimension d = c.getPreferredSize();
      iWidth = Math.max(iWidth, d.width);
      iHeight += VGAP + d.height;
    }
    Insets iInsets = parent.getInsets();
    // One more VGAP below the last child. Example: two children 20 high give 5+20+5+20+5 = 55 plus
    // the insets.
    return new Dimension(iWidth + iInsets.left + iInsets.right, iHeight + VGAP + iInsets.top + iInsets.bottom);
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    // The minimum equals the preferred size, so the column asks for all its content.
    return preferredLayoutSize(parent);
  }
}
