package tq.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A grid whose column widths and row heights are fractions of the container: sizes[0] holds the
 * columns, sizes[1] the rows. A size between 0 and 1 is that fraction of the inner width/height;
 * -1 (fill) takes an equal share of what the fractions leave. A component is placed with the
 * String "c, r" (one cell) or "c1, r1, c2, r2" (an inclusive cell range); cells may overlap.
 * The constraints are kept per component, so one instance can serve several containers.
 */
public class TableLayout implements LayoutManager2
{
  private double[] adColumns;
  private double[] adRows;
  /**
   * Weak keys: constraints of components that are collected disappear without
   * removeLayoutComponent.
   */
  private Map<Component, int[]> hmConstraints = new WeakHashMap<Component, int[]>();

  public TableLayout(double[][] sizes)
  {
    // Worked out once here; later layouts reuse these shares.
    adColumns = shares(sizes[0]);
    adRows = shares(sizes[1]);
  }

  /** Turns the sizes into fractions of the whole. */
  private static double[] shares(double[] adSizes)
  {
    double dUsed = 0;
    int iFill = 0;
    for (double d : adSizes)
    {
      if (d < 0)
        iFill++;
      else
        dUsed += d;
    }
    // Example: {0.25, -1, -1} leaves 0.75, so each fill gets 0.375. If the fractions already reach
    // 1 or more, fills get 0.
    double dFill = (iFill > 0) ? Math.max(0, 1.0 - dUsed) / iFill : 0;
    double[] adShares = new double[adSizes.length];
    for (int i = 0; i < adSizes.length; i++)
      adShares[i] = (adSizes[i] < 0) ? dFill : adSizes[i];
    return adShares;
  }

  /** Parses "c, r" or "c1, r1, c2, r2" into {c1, r1, c2, r2}. */
  private static int[] parse(String sConstraint)
  {
    String[] asParts = sConstraint.split(",");
    int[] aiCells = new int[4];
    // Parts past the fourth are ignored; a part that is not a number throws NumberFormatException.
    for (int i = 0; i < asParts.length && i < 4; i++)
      aiCells[i] = Integer.parseInt(asParts[i].trim());
    // Any form short of four parts, three included, becomes the single cell at its first two
    // numbers.
    if (asParts.length < 4)
    {
      aiCells[2] = aiCells[0];
      aiCells[3] = aiCells[1];
    }
    return aiCells;
  }

  /** Pixel offsets of the cell edges for a total size. */
  private static int[] edges(double[] adShares, int iStart, int iTotal)
  {
    int[] aiEdges = new int[adShares.length + 1];
    double dSum = 0;
    aiEdges[0] = iStart;
    for (int i = 0; i < adShares.length; i++)
    {
      dSum += adShares[i];
      // Rounded from the running sum, not per cell, so rounding does not add up. Example: three
      // shares of 1/3 over 100 px give edges 0, 33, 67, 100.
      aiEdges[i + 1] = iStart + (int) Math.round(dSum * iTotal);
    }
    return aiEdges;
  }

  private int[] cellsOf(Component c)
  {
    int[] aiCells = hmConstraints.get(c);
    // A component added without a String constraint sits in cell 0, 0.
    return (null == aiCells) ? new int[4] : aiCells;
  }

  public void addLayoutComponent(Component comp, Object constraints)
  {
    if (constraints instanceof String)
      hmConstraints.put(comp, parse((String) constraints));
    else
      hmConstraints.remove(comp);
  }

  public void addLayoutComponent(String name, Component comp)
  {
    addLayoutComponent(comp, name);
  }

  public void removeLayoutComponent(Component comp)
  {
    hmConstraints.remove(comp);
  }

  public void layoutContainer(Container parent)
  {
    Insets iInsets = parent.getInsets();
    int iWidth = parent.getWidth() - iInsets.left - iInsets.right;
    int iHeight = parent.getHeight() - iInsets.top - iInsets.bottom;
    int[] aiX = edges(adColumns, iInsets.left, iWidth);
    int[] aiY = edges(adRows, iInsets.top, iHeight);
    for (Component c : parent.getComponents())
    {
      int[] aiCells = cellsOf(c);
      // Cell indices must lie inside the grid, and c2 >= c1, r2 >= r1, or the size is not
      // positive.
      c.setBounds(aiX[aiCells[0]], aiY[aiCells[1]], aiX[aiCells[2] + 1] - aiX[aiCells[0]],
          aiY[aiCells[3] + 1] - aiY[aiCells[1]]);
    }
  }

  /** The size at which every child gets at least its preferred size in its cells. */
  public Dimension preferredLayoutSize(Container parent)
  {
    int iWidth = 0, iHeight = 0;
    for (Component c : parent.getComponents())
    {
      int[] aiCells = cellsOf(c);
      Dimension d = c.getPreferredSize();
      iWidth = Math.max(iWidth, needed(d.width, adColumns, aiCells[0], aiCells[2]));
      iHeight = Math.max(iHeight, needed(d.height, adRows, aiCells[1], aiCells[3]));
    }
    Insets iInsets = parent.getInsets();
    return new Dimension(iWidth + iInsets.left + iInsets.right, iHeight + iInsets.top + iInsets.bottom);
  }

  private static int needed(int iSize, double[] adShares, int iFrom, int iTo)
  {
    double dShare = 0;
    // Cells past the end of the grid are skipped here.
    for (int i = iFrom; i <= iTo && i < adShares.length; i++)
      dShare += adShares[i];
    // Example: a child 100 px wide over columns whose shares sum to 0.25 needs 400 px; cells with
    // no share add no demand.
    return (dShare > 0) ? (int) Math.ceil(iSize / dShare) : 0;
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    Insets iInsets = parent.getInsets();
    // Only the insets, so the grid may be shrunk to nothing.
    return new Dimension(iInsets.left + iInsets.right, iInsets.top + iInsets.bottom);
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

  /**
   * The shares are fixed at construction and nothing per container is cached, so there is nothing
   * to reset.
   */
  public void invalidateLayout(Container target)
  {
  }
}
