/*
 * Every child is placed through boundsOf, so layoutContainer and preferredLayoutSize always agree
 * on where it sits. The WeakHashMap holds constraints per component, so one instance can serve
 * several containers, and an entry goes away once its component is no longer referenced. Preferred
 * and minimum size are the far corner of the furthest child plus the insets. getLayoutAlignmentX
 * and getLayoutAlignmentY always return 0.5, and invalidateLayout does nothing because no sizes
 * are cached between calls.
 */
package tq.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Absolute positioning: each child is placed as its XYConstraints say, relative to the
 * container's insets. Children added without XYConstraints go to (0,0) at their preferred size.
 */
public class XYLayout implements LayoutManager2
{
  private Map<Component, XYConstraints> hmConstraints = new WeakHashMap<Component, XYConstraints>();

  /**
   * Any constraint that is not an XYConstraints drops the earlier entry, so the child falls back
   * to (0,0) at its preferred size. The object itself is stored, so later changes to its fields
   * take effect at the next layout.
   */
  public void addLayoutComponent(Component comp, Object constraints)
  {
    if (constraints instanceof XYConstraints)
      hmConstraints.put(comp, (XYConstraints) constraints);
    else
      hmConstraints.remove(comp);
  }

  public void addLayoutComponent(String name, Component comp)
  {
    hmConstraints.remove(comp);
  }

  public void removeLayoutComponent(Component comp)
  {
    hmConstraints.remove(comp);
  }

  /** Bounds of a child, relative to the insets. */
  private int[] boundsOf(Component c)
  {
    XYConstraints xy = hmConstraints.get(c);
    Dimension d = c.getPreferredSize();
    if (null == xy)
      return new int[] {0, 0, d.width, d.height};
    // Any negative width or height takes the preferred size, not only -1: {10, 20, -1, 30} with a
    // preferred 50x40 gives {10, 20, 50, 30}.
    return new int[] {xy.x, xy.y, (xy.width < 0) ? d.width : xy.width, (xy.height < 0) ? d.height : xy.height};
  }

  public void layoutContainer(Container parent)
  {
    Insets iInsets = parent.getInsets();
    for (Component c : parent.getComponents())
    {
      int[] aiBounds = boundsOf(c);
      c.setBounds(iInsets.left + aiBounds[0], iInsets.top + aiBounds[1], aiBounds[2], aiBounds[3]);
    }
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    int iWidth = 0, iHeight = 0;
    for (Component c : parent.getComponents())
    {
      int[] aiBounds = boundsOf(c);
      // With the bounds above, the child reaches 60 across and 50 down, before insets.
      iWidth = Math.max(iWidth, aiBounds[0] + aiBounds[2]);
      iHeight = Math.max(iHeight, aiBounds[1] + aiBounds[3]);
    }
    Insets iInsets = parent.getInsets();
    return new Dimension(iWidth + iInsets.left + iInsets.right, iHeight + iInsets.top + iInsets.bottom);
  }

  /**
   * The container cannot shrink below the size that holds every child.
   */
  public Dimension minimumLayoutSize(Container parent)
  {
    return preferredLayoutSize(parent);
  }

  public Dimension maximumLayoutSize(Container target)
  {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public float getLayoutAlignmentX(Container target)
  {
    return 0.5f;
  }

  public float getLayoutAlignmentY(Container target)
  {
    return 0.5f;
  }

  public void invalidateLayout(Container target)
  {
  }
}
