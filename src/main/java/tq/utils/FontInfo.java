package tq.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;

/**
 * One text style read from the user preferences: font, colours and whether the background is
 * drawn. The preferences are &lt;prefix&gt;FontName, FontSize, Foreground (RGB),
 * BackgroundEnabled ("true"/"false") and Background (RGB), with the prefixes Lesson, Status,
 * Animation, Device and MiniDevice.
 */
public class FontInfo implements Cloneable
{
  public Font fFont;
  public Color cForeground = Color.white;
  public Color cBackground = Color.black;
  public boolean bShowBackground = false;

  /**
   * Builds the style for sPrefix. Null when its font name or size is missing, except for
   * "Lesson", which then gets the default (Dialog, plain, 14, white on black).
   * @param g the screen graphics (may be null); its font family stands for the name "Local".
   */
  @SuppressWarnings("rawtypes")
  public static FontInfo createInfo(ArrayList alPreferences, String sPrefix, Graphics g)
  {
    PreferenceItem piName = PreferenceItem.find(alPreferences, sPrefix + "FontName");
    PreferenceItem piSize = PreferenceItem.find(alPreferences, sPrefix + "FontSize");
    FontInfo fiResult = new FontInfo();
    // Both name and size are needed for a style.
    if ( (null == piName) || (null == piSize) )
    {
      if (!"Lesson".equals(sPrefix))
        return null;
      // Colours keep the field defaults, white on black, with the background not drawn.
      fiResult.fFont = new Font(Font.DIALOG, Font.PLAIN, 14);
      return fiResult;
    }
    String sName = piName.getString();
    if ( (null == sName) || sName.equalsIgnoreCase("Local") )
      sName = ( (null != g) && (null != g.getFont()) ) ? g.getFont().getFamily() : Font.DIALOG;
    int iSize = piSize.getInt();
    // A size of 0 or less falls back to 14.
    fiResult.fFont = new Font(sName, Font.PLAIN, (iSize > 0) ? iSize : 14);
    PreferenceItem piItem = PreferenceItem.find(alPreferences, sPrefix + "Foreground");
    if (null != piItem)
      fiResult.cForeground = new Color(piItem.getInt());
    piItem = PreferenceItem.find(alPreferences, sPrefix + "Background");
    if (null != piItem)
      fiResult.cBackground = new Color(piItem.getInt());
    piItem = PreferenceItem.find(alPreferences, sPrefix + "BackgroundEnabled");
    if (null != piItem)
      fiResult.bShowBackground = piItem.getBoolean();
    return fiResult;
  }

  /** A copy with its own fields (the font and colours are shared, they cannot change). */
  @Override
  public Object clone()
  {
    try
    {
      // Shallow copy. It cannot fail, since the class is Cloneable.
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e);
    }
  }
}
