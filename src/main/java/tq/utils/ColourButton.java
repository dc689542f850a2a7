package tq.utils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.KeyStroke;

/**
 * A flat text button whose text colour shows its state: cNormal, or cSelected while selected.
 * Every user action goes to the owner: click, Space, Enter and the mnemonic to ButtonSelect,
 * Escape to ButtonEscape, focus and mouse hover to ButtonFocus.
 */
@SuppressWarnings("serial")
public class ColourButton extends JButton implements FocusListener
{
  private ColourButtonInterface cbiOwner;
  private Color cNormal;
  private Color cSelected;

  public ColourButton(ColourButtonInterface owner, Color cNormal, Color cSelected)
  {
    super();
    this.cbiOwner = owner;
    this.cNormal = cNormal;
    this.cSelected = cSelected;
    setForeground(cNormal);
    // With no fill, border or focus ring, the text colour alone shows the state.
    setOpaque(false);
    setContentAreaFilled(false);
    setBorderPainted(false);
    setFocusPainted(false);
    addFocusListener(this);
    // Mouse click, Space and the mnemonic all fire the action; a disabled button fires none.
    addActionListener(e -> select());
    // Enter goes through select() too, so a disabled button ignores it.
    getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "tqSelect");
    getActionMap().put("tqSelect", new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        select();
      }
    });
    getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "tqEscape");
    getActionMap().put("tqEscape", new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Escape reaches the owner even while the button is disabled.
        if (null != cbiOwner)
          cbiOwner.ButtonEscape(ColourButton.this);
      }
    });
    addMouseListener(new MouseAdapter()
    {
      public void mouseEntered(MouseEvent e)
      {
        // A disabled button reports no hover gain, but exit always reports a loss. An owner can
        // therefore get a loss without a gain.
        if ( (null != cbiOwner) && isEnabled() )
          cbiOwner.ButtonFocus(ColourButton.this, true);
      }

      public void mouseExited(MouseEvent e)
      {
        if (null != cbiOwner)
          cbiOwner.ButtonFocus(ColourButton.this, false);
      }
    });
  }

  private void select()
  {
    if ( (null != cbiOwner) && isEnabled() )
      cbiOwner.ButtonSelect(this);
  }

  /** Shows the selected colour; does not call back into the owner. */
  @Override
  public void setSelected(boolean bSelected)
  {
    super.setSelected(bSelected);
    // This only changes the colour. It is also called from focusLost, so it must not call the
    // owner.
    setForeground(bSelected ? cSelected : cNormal);
  }

  public void focusGained(FocusEvent e)
  {
    // Unlike hover, focus gain is reported even when the button is disabled.
    if (null != cbiOwner)
      cbiOwner.ButtonFocus(this, true);
  }

  /** Clears the highlight and tells the owner; e may be null. */
  public void focusLost(FocusEvent e)
  {
    // Does not use e, so callers may pass null.
    setSelected(false);
    if (null != cbiOwner)
      cbiOwner.ButtonFocus(this, false);
  }
}
