package tq.utils;

/**
 * The callbacks a ColourButton sends to the panel that owns it.
 */
public interface ColourButtonInterface
{
  /** Escape was pressed on the button. */
  void ButtonEscape(ColourButton cbButton);

  /** The button gained (bGained true) or lost the input focus or the mouse. */
  void ButtonFocus(ColourButton cbButton, boolean bGained);

  /** The button was clicked or chosen from the keyboard (Space, Enter, mnemonic). */
  void ButtonSelect(ColourButton cbButton);
}
