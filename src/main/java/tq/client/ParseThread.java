/*
 * Loads a keyboard layout on a background thread. start builds the parser on the calling thread
 * and shows a wait cursor; run then parses the layout, waits for every key image through a
 * MediaTracker, attaches the hand images and passes the keyboard to the lesson panel. setKeyboard
 * must be called before start. bOK reports success, and isFinished becomes true once run ends;
 * both are volatile so other threads can poll them.
 */
package tq.client;

import java.awt.Cursor;
import java.awt.MediaTracker;

import javax.swing.JLabel;

import tq.inpdev.KbdParser;
import tq.inpdev.KeyBoard;
import tq.inpdev.keyCache;
import tq.utils.TQDebug;

public class ParseThread extends Thread {
	public volatile boolean	bOK;
	private LessonPanel animationPanel;
	private String	      sKeyboardPath;
	private KbdParser     parser;
	private JLabel	      statusBar;
	private keyCache      kcKeys;		// Buffer of key images.
	private volatile boolean bFinished;

	public ParseThread (keyCache kcKeys, JLabel statusBar, LessonPanel animationPanel) {
		this.kcKeys = kcKeys;
		this.statusBar = statusBar;
		this.animationPanel = animationPanel;
	}

	public boolean isFinished () {
		return bFinished;
	}

	public void setKeyboard (String sKeyboardPath) {
		this.sKeyboardPath = sKeyboardPath;
	}

	@Override
	public void start () {
		try {
			animationPanel.setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
			parser = new KbdParser (sKeyboardPath, kcKeys);
		}
		catch (Exception ex) {
			TQDebug.printStackTrace (ex);
		}
		finally {
			// The cursor is reset here only if the parser could not be built; otherwise run resets
			// it when it ends.
			if (parser == null) animationPanel.setCursor (null);
		}
		super.start ();
	}

	@Override
	public void run () {
		int iLoadIndex = 0;
		try {
			if (parser != null) {
				if (parser.parse ()) {
					KeyBoard kbBoard = parser.getKeyboard ();
					//	Load the images for this keyboard
					MediaTracker mtWatcher = new MediaTracker (animationPanel);
					int iWaitCount = kcKeys.loadImages (mtWatcher);
					// Waits for IDs 0 to iWaitCount-1 in order. iLoadIndex is declared outside the
					// try so the interrupt warning can name the ID being waited on.
					for (; iLoadIndex < iWaitCount; iLoadIndex++)
						mtWatcher.waitForID (iLoadIndex);
					kbBoard.loadImages (kcKeys.getLeftMiniHands (), kcKeys.getRightMiniHands ());
					//	Hand the loaded keyboard to the animation panel
					animationPanel.setKeyboard (kbBoard);
					animationPanel.repaint ();
					bOK = true;
				}
			}
		}
		catch (InterruptedException le) {
			TQDebug.TQLogger.warning ("Error loading image " + String.valueOf (iLoadIndex));
		}
		catch (Exception ex) {
			TQDebug.printStackTrace (ex);
		}
		finally {
			animationPanel.setCursor (null);
		}
		// Set after the finally block, so it also becomes true when parsing or loading failed;
		// check bOK to tell success apart.
		bFinished = true;
	}
}
