package tq.utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * The modal Help > About dialog: the logo from images, product name and version, copyright and
 * description.
 */
@SuppressWarnings("serial")
public class AboutBox extends JDialog
{
  public AboutBox(Frame parent, String sCodeBase, String sProduct, String sVersion, String sCopyright,
      String sDescription)
  {
    // The true argument makes the dialog modal, so setVisible(true) in showAboutBox blocks until
    // the dialog is hidden.
    super(parent, RES.s("About") + " " + sProduct, true);
    ImagePanel ipLogo = new ImagePanel(this, sCodeBase);
    ipLogo.loadImage("images", "logo.png");
    ipLogo.setPreferredSize(new Dimension(96, 96));
    JLabel jLabelProduct = new JLabel(sProduct + " " + sVersion);
    jLabelProduct.setFont(jLabelProduct.getFont().deriveFont(Font.BOLD));
    // With zero rows and one column, any number of labels stack vertically, 6 pixels apart.
    JPanel jPanelText = new JPanel(new GridLayout(0, 1, 0, 6));
    jPanelText.add(jLabelProduct);
    jPanelText.add(new JLabel(sCopyright));
    // Zero rows and 30 columns set the preferred width to about 30 characters; the height follows
    // from the wrapping.
    JTextArea jTextDescription = new JTextArea(sDescription, 0, 30);
    jTextDescription.setLineWrap(true);
    jTextDescription.setWrapStyleWord(true);
    jTextDescription.setEditable(false);
    jTextDescription.setOpaque(false);
    jTextDescription.setFont(UIManager.getFont("Label.font"));
    jTextDescription.setFocusable(false);
    // A width first, so that the preferred height covers every wrapped line.
    jTextDescription.setSize(jTextDescription.getPreferredSize().width, Short.MAX_VALUE);
    JPanel jPanelInfo = new JPanel(new BorderLayout(0, 12));
    jPanelInfo.add(jPanelText, BorderLayout.NORTH);
    jPanelInfo.add(jTextDescription, BorderLayout.CENTER);
    JButton jButtonOK = new JButton(RES.s("OK"));
    // OK only hides the dialog; disposing is left to showAboutBox.
    jButtonOK.addActionListener(e -> setVisible(false));
    JPanel jPanelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    jPanelButtons.add(jButtonOK);
    JPanel jPanelMain = new JPanel(new BorderLayout(12, 12));
    jPanelMain.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    jPanelMain.add(ipLogo, BorderLayout.WEST);
    jPanelMain.add(jPanelInfo, BorderLayout.CENTER);
    jPanelMain.add(jPanelButtons, BorderLayout.SOUTH);
    setContentPane(jPanelMain);
    // Enter presses OK even though the text area is not focusable.
    getRootPane().setDefaultButton(jButtonOK);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setResizable(false);
    pack();
  }

  /** Shows the dialog centred over its parent and returns when it is closed. */
  public void showAboutBox()
  {
    setLocationRelativeTo(getOwner());
    setVisible(true);
    // Runs once the modal dialog has closed, whether through OK or the window's close button.
    dispose();
  }
}
