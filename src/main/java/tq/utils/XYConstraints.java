package tq.utils;

/**
 * Position and size of a component under XYLayout; a width or height of -1 means the
 * component's preferred size.
 */
public class XYConstraints
{
  /**
   * x and y are measured from the container's inner corner, inside its insets.
   */
  public int x;
  public int y;
  public int width;
  public int height;

  public XYConstraints(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
