package tq.utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A modal warning with a "don't show this again" box; bNoMoreWarnings holds the tick after the
 * dialog is closed.
 */
@SuppressWarnings("serial")
public class TQWarningPane extends JDialog
{
  /** True if the user asked not to see this warning again. */
  public boolean bNoMoreWarnings = false;

  /**
   * A field, so that setVisible can read the tick once the dialog is hidden.
   */
  private JCheckBox jCheckNoMore = new JCheckBox(RES.s("Do not show this message again"));

  /**
   * @param bIsApplet true in applet mode, where parent is the frame around the applet.
   */
  public TQWarningPane(Frame parent, boolean bIsApplet, String sTitle, String sMessage)
  {
    // Modal, so showing the dialog blocks until OK or the close box hides it.
    super(parent, sTitle, true);
    // 32 columns fix the wrap width; 0 rows let the height follow the text.
    JTextArea jTextMessage = new JTextArea(sMessage, 0, 32);
    jTextMessage.setLineWrap(true);
    jTextMessage.setWrapStyleWord(true);
    jTextMessage.setEditable(false);
    // Transparent with the label font, so the message looks like a label.
    jTextMessage.setOpaque(false);
    jTextMessage.setFont(UIManager.getFont("Label.font"));
    // Not focusable, so focus stays with the controls and Enter reaches the default OK button.
    jTextMessage.setFocusable(false);
    // A width first, so that the preferred height covers every wrapped line.
    jTextMessage.setSize(jTextMessage.getPreferredSize().width, Short.MAX_VALUE);
    JButton jButtonOK = new JButton(RES.s("OK"));
    // OK only hides the dialog; the overridden setVisible records the tick.
    jButtonOK.addActionListener(e -> setVisible(false));
    JPanel jPanelMain = new JPanel(new BorderLayout(12, 12));
    jPanelMain.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    jPanelMain.add(new JLabel(UIManager.getIcon("OptionPane.warningIcon")), BorderLayout.WEST);
    jPanelMain.add(jTextMessage, BorderLayout.CENTER);
    JPanel jPanelSouth = new JPanel(new BorderLayout());
    jPanelSouth.add(jCheckNoMore, BorderLayout.WEST);
    JPanel jPanelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    jPanelButtons.add(jButtonOK);
    jPanelSouth.add(jPanelButtons, BorderLayout.EAST);
    jPanelMain.add(jPanelSouth, BorderLayout.SOUTH);
    setContentPane(jPanelMain);
    getRootPane().setDefaultButton(jButtonOK);
    // The close box also calls setVisible(false), so the tick is kept that way too.
    setDefaultCloseOperation(HIDE_ON_CLOSE);
    pack();
  }

  /** Centres the dialog over parent, or on the screen when parent is null. */
  public void centerDialog(Frame parent)
  {
    setLocationRelativeTo(parent);
  }

  /** Records the tick when the dialog is hidden, so it is set when show() returns. */
  @Override
  public void setVisible(boolean bVisible)
  {
    if (!bVisible)
      bNoMoreWarnings = jCheckNoMore.isSelected();
    super.setVisible(bVisible);
  }
}
