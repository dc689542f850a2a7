package tq.utils;

import java.awt.Image;

import tq.client.BaseLessonPanel;

/**
 * The start screen: the product logo (images/logo.png, or images/&lt;product&gt;logo.png), then the
 * institution logo (images/&lt;sInstitutionLogo&gt;) if one is named. Also the background while
 * nobody is logged in.
 */
@SuppressWarnings("serial")
public class LogoPanel extends ImagePanel
{
  /** File name of the institution logo in images (-i argument, InstLogo); null for none. */
  public static String sInstitutionLogo = null;

  /** Milliseconds the institution logo is shown. */
  public static int iInstitutionTime = 3000;

  private BaseLessonPanel blpOwner;
  private Image imProductLogo;
  private Image imInstitution;
  private volatile boolean bShowingFirst = true;

  public LogoPanel(BaseLessonPanel owner, String sCodeBase, String sShortProduct)
  {
    super(owner, sCodeBase);
    blpOwner = owner;
    sProgramName = sShortProduct;
    setFocusable(true);
  }

  /** Loads the logos and shows the product logo; missing files leave the panel blank. */
  public void loadImages()
  {
    imProductLogo = readImage("images", "logo.png");
    // With no institution logo named, the sequence ends after the product logo.
    imInstitution = (null == sInstitutionLogo) ? null : readImage("images", sInstitutionLogo);
    firstLogo();
  }

  /**
   * Shows the next logo. Returns true if one is now shown; false when the sequence has ended,
   * which is reported to the owner.
   */
  public boolean nextLogo()
  {
    // There is only one logo after the first. The next call finds bShowingFirst false and reports
    // the end.
    if (bShowingFirst && (null != imInstitution))
    {
      bShowingFirst = false;
      setImage(imInstitution);
      return true;
    }
    // The owner is told on every call made after the sequence ended, not only the first.
    if (null != blpOwner)
      blpOwner.finishedShowLogo();
    return false;
  }

  /** Shows the product logo again. */
  public void firstLogo()
  {
    // Resetting the flag lets nextLogo show the institution logo again.
    bShowingFirst = true;
    setImage(imProductLogo);
  }
}
