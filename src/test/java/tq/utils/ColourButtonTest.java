/*
 * Checks that ColourButton reports to its ColourButtonInterface owner. Space, Enter and clicks
 * select, Escape escapes, a disabled button reports nothing, and setSelected changes only the
 * colour. Owner records each callback as a string so the order can be compared, and KeyButton
 * feeds key events straight into processKeyEvent.
 */
package tq.utils;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ColourButtonTest
{
  /** Records the callbacks. */
  private static class Owner implements ColourButtonInterface
  {
    /**
     * Callbacks in arrival order; focus entries record whether focus was gained.
     */
    List<String> alCalls = new ArrayList<String>();

    public void ButtonEscape(ColourButton cbButton)
    {
      alCalls.add("escape");
    }

    public void ButtonFocus(ColourButton cbButton, boolean bGained)
    {
      alCalls.add("focus " + bGained);
    }

    public void ButtonSelect(ColourButton cbButton)
    {
      alCalls.add("select");
    }
  }

  /** Exposes the key event processing of the button. */
  @SuppressWarnings("serial")
  private static class KeyButton extends ColourButton
  {
    KeyButton(ColourButtonInterface owner)
    {
      super(owner, Color.white, Color.red);
    }

    /**
     * Sends a press and then a release of the same key, as one keystroke, with zero time and
     * modifiers.
     */
    void key(int iCode, char cChar)
    {
      processKeyEvent(new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, iCode, cChar));
      processKeyEvent(new KeyEvent(this, KeyEvent.KEY_RELEASED, 0, 0, iCode, cChar));
    }
  }

  @Test
  public void keysAndClickGoToTheOwner()
  {
    Owner o = new Owner();
    KeyButton kb = new KeyButton(o);
    kb.key(KeyEvent.VK_SPACE, ' ');
    kb.key(KeyEvent.VK_ENTER, '\n');
    kb.key(KeyEvent.VK_ESCAPE, (char) 27);
    // doClick(0) clicks without holding the button down, so the test needs no waiting.
    kb.doClick(0);
    // Space, Enter and the click each select once, with Escape's call between them.
    assertEquals(List.of("select", "select", "escape", "select"), o.alCalls);
  }

  @Test
  public void disabledButtonSelectsNothing()
  {
    Owner o = new Owner();
    KeyButton kb = new KeyButton(o);
    // Once disabled, neither a click nor Enter reaches the owner.
    kb.setEnabled(false);
    kb.doClick(0);
    kb.key(KeyEvent.VK_ENTER, '\n');
    assertEquals(List.of(), o.alCalls);
  }

  @Test
  public void selectionShowsColourWithoutCallbackAndFocusLostClearsIt()
  {
    Owner o = new Owner();
    ColourButton cb = new ColourButton(o, Color.white, Color.red);
    // setSelected switches the foreground to the second constructor colour without calling the
    // owner. focusLost restores the first colour and reports focus false.
    cb.setSelected(true);
    assertEquals(Color.red, cb.getForeground());
    assertEquals(List.of(), o.alCalls);
    cb.focusLost(null);
    assertEquals(Color.white, cb.getForeground());
    assertEquals(List.of("focus false"), o.alCalls);
  }
}
