package tq.utils;

/** Base of the lesson drawing objects: the screen offset that centres the drawing area. */
public class BaseObject
{
  /** Horizontal screen offset of the drawing area. */
  public static int iXIndent = 0;

  /** Vertical screen offset of the drawing area. */
  public static int iYIndent = 0;
}
