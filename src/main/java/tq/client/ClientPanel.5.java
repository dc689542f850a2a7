package tq.client;

import java.awt.Frame;
import java.util.ArrayList;
import javax.swing.event.MenuListener;

import tq.TQServerConnection.TQServerConnection;
import tq.utils.ClientBasePanel;
import tq.utils.LessonPartItem;
import tq.utils.Licence;
import tq.utils.ProductUnit;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;

public class ClientPanel extends BaseLessonPanel
                 implements MenuListener {
  // statics
  protected static Frame ParentForUI;

  // members
  public OptionListPanel olPanel; // the option panel
  public LessonPanel tqPanel; // the typequick panel
  public TQServerConnection TQServer; // java comm class

  public String sUserLoginID = "";
  public String sUserName = null;

  public static boolean IsSkillEvaluator = false;
  public boolean IsSkillDemo = false;

  private String sCommandLineShortProduct; // has product been specified on command line?
  public ProductUnit currentProduct;
  public LessonPartItem lpiCurrentPart;

  public int iPartsCompleted;

  public boolean bDemoMode;

  ArrayList ColumnResults = new ArrayList();
  ArrayList ReturnedColumnNames = new ArrayList();
  StringBuffer sbSQLError = new StringBuffer(500);

  private int iRequestUseError; // -ve for real error, +ve for various modes and run as demo

  private Thread tScene;

  /**
   * Reports the result of a refused request to use the product. Real errors
   * only show a message; licence problems switch to demo mode and offer to
   * run an evaluation.
   */
  protected void StartErrorCallback() {
    // The finally block re-enables the UI only while this stays true; it is cleared just once the
    // demo request thread has been started, so every early return and every exception leaves the
    // options, menus and cursor restored.
    boolean bStopped = true; // believe in fortune
    try {
      // Real errors have no demo to fall back on, so the lesson panel is dropped before the
      // message is shown.
      if (iRequestUseError < 0) {
        if (tqPanel != null)
          tqPanel.dispose();
        tqPanel = null;
      }

      // report the problem; real errors stop here, licence problems go on as a demo
      switch (iRequestUseError) {
      case 2: // no license
        bDemoMode = true;
        TQOptionPane.showError(RES.s("No licenses"), RES.s("TQClient"));
        break;

      case 1: // incomplete compliant license
        bDemoMode = true;
        TQOptionPane.showError(RES.s("Non-compliant license"), RES.s("TQClient"));
        break;

      case 5:
        bDemoMode = true;
        TQOptionPane.showError(RES.s("MultiPBU"), RES.s("TQClient"));
        break;

      case 3: // install altered
        bDemoMode = true;
        TQOptionPane.showError(RES.s("Altered installation"), RES.s("TQClient"));
        break;

      case -1:
        TQOptionPane.showError(RES.s("SQL Problem"), RES.s("TQClient"));
        // Negative codes return here without offering an evaluation; the finally block still
        // resets the UI.
        return;
      case -2:
        TQOptionPane.showError(RES.s("SQL Exception"), RES.s("TQClient"));
        return;
      case -3:
        TQOptionPane.showError(RES.s("TQServer Unavailable"), RES.s("TQClient"));
        return;
      case -4:
        TQOptionPane.showError(RES.s("Client error"), RES.s("TQClient"));
        return;
      case -5:
        TQOptionPane.showError(RES.s("Invalid product"), RES.s("TQClient"));
        return;
      case -6:
        TQOptionPane.showError(RES.s("Invisible product"), RES.s("TQClient"));
        return;
      case -7:
        TQOptionPane.showError(RES.s("Zombie client"), RES.s("TQClient"));
        return;

      case 4: // not in list of authorized users
        Licence lLicence = new Licence();
        String sProductName;
        if (sCommandLineShortProduct != null) { // if product on command line, use that product name
          sProductName = lLicence.ShortStringToLongString(sCommandLineShortProduct);
        } else {
          sProductName = currentProduct.sDisplayName;
        }

        String sQuery = "Select Licence from TQLicences";
        // The return code is used as the row count; zero or a negative value leaves the licence
        // list empty and bNoLicenceForProduct true, so the "not added as a user" message is shown.
        int iReturnCode = TQServer.SQLStatement(sQuery, ColumnResults, ReturnedColumnNames, sbSQLError);
        String sLicenceList = "";
        boolean bNoLicenceForProduct = true;
        if (iReturnCode > 0) {
          for (int iIndex = 0; iIndex < iReturnCode; iIndex++) {
            String sLicenceColumn[] = (String[]) ColumnResults.get(iIndex);
            String sLicenceString = sLicenceColumn[0];
            ArrayList alLicenceParts = lLicence.Decode(sLicenceString); // break it up into its parts
            // Element 4 of the decoded licence is the product code; the comparison below is
            // against its short name, ignoring case.
            Integer intProductCode = (Integer) alLicenceParts.get(4);
            if (sProductName.toLowerCase().compareTo(
                lLicence.ProductCodeToShortString(intProductCode.intValue()).toLowerCase()) == 0)
              bNoLicenceForProduct = false;
            // Every licence is listed, including one for the product itself, so the list shows
            // everything held.
            sLicenceList += lLicence.ProductCodeToLongString(intProductCode.intValue()) + "\n";
          }
        }

        bDemoMode = true;
        if (bNoLicenceForProduct) // if no licence for product at all
          TQOptionPane.showError(
              RES.s("Your login name (") + sUserLoginID +
              RES.s(") has not been added as a user of ") + sProductName +
              RES.s(".\n\nThe program will only be available in evaluation mode till then.\n\n") +
              RES.s("To use the full product you may need to increase\n") +
              RES.s("the size of your licence, or have your\n") +
              RES.s("administrator add your login name to the product."), RES.s("TQClient"));
        else // if no licence for this product, print list of licences held
          TQOptionPane.showError(RES.s("You are trying to use ") + sProductName +
              RES.s(" but the only licence(s) available are for:\n\n") +
              sLicenceList + "\n" +
              RES.s("As you do not have a licence key for ") + sProductName +
              RES.s(",\nit will only be available in evaluation mode.\n") + "\n" +
              RES.s("Alternately, if you have another Typequick icon on your desktop try using that one,\n") +
              RES.s("as the available licence(s) may apply to it.\n"),
              RES.s("TQClient"));
        break;

    default:
        // Any code not handled above is shown with its number appended and treated like a real
        // error: no evaluation is offered.
        TQOptionPane.showError(RES.s("Unexpected result"+iRequestUseError), RES.s("TQClient"));
        return;
      }

      // work out whether we're going to demo, and if so, which part
      int iAsk = 1;
      boolean bEvalPart = false;
      boolean bStart = false;
      // The skill evaluator always starts the demo, even if the user declines or no demo part
      // exists.
      if (IsSkillEvaluator) {
        IsSkillDemo = true;
        bStart = true;
      }
      // nothing done yet and at the first part: offer the full evaluation
      if (iPartsCompleted == 0 && (lpiCurrentPart == null || 1 == lpiCurrentPart.iPartID)) {
        if (findFirstDemoPart()) {
          // findFirstDemoPart is expected to leave lpiCurrentPart at the first demo part; it is
          // offered only if that part is selectable.
          if (lpiCurrentPart != null && lpiCurrentPart.bSelectable) {
            iAsk = TQOptionPane.confirmDialog(RES.s("Would you like to run the full evaluation?"), RES.s("Demo Mode"));
            // A dialog result of 0 means the user accepted; any other answer leaves bStart false
            // and the panel is disposed below.
            if (iAsk == 0) {
              bStart = true;
            }
            bEvalPart = true;
          }
        }
      }
      else { // otherwise offer the current part alone
        if (lpiCurrentPart != null && lpiCurrentPart.bSupportsDemoMode) {
          // if part has a demo
          iAsk = TQOptionPane.confirmDialog(RES.s("Do you want to run this part only as an evaluation?"), RES.s("Demo Mode"));
          if (iAsk == 0) {
            bStart = true;
          }
          bEvalPart = true;
        }
      }

      // bEvalPart means a demo was offered, accepted or not; only when nothing could be offered is
      // the user told why.
      if (!bEvalPart && !IsSkillEvaluator) {
        if (lpiCurrentPart != null && !lpiCurrentPart.bSupportsDemoMode) {
          TQOptionPane.showError(RES.s("The part you have selected has no evaluation.")+"\n", RES.s("TQClient"));
        }
        else {
          TQOptionPane.showError(RES.s("No demo parts")+"\n", RES.s("TQClient"));
        }
      }

      if (!bStart) {
        if (tqPanel != null)
          tqPanel.dispose();
        tqPanel = null;
      }
      else {
        // Mode 3 runs the demo request on its own thread; the UI stays disabled until that work
        // finishes.
        ProcessResults prRequest = new ProcessResults(this, 3);
        Thread tRequest = new Thread(prRequest);
        tRequest.start();
        bStopped = false;
      }
    }
    catch (Exception e) {
      TQDebug.printStackTrace(e);
      ((ClientBasePanel)olPanel).repaintNow();
      
      tScene = null;
      // Clears the scene thread and status view so a failed start leaves no half-shown demo.
      pickStatusView(false);
    }
    finally {
      if (bStopped) {
        ParentForUI.setCursor(null);
        olPanel.EnableOptions();
        EnableMenus();
        updateStatus(sUserName + " " + RES.s("logged in"));
      }
    }
  }

}
