package tq.client;

import java.awt.BorderLayout;
import java.net.URL;

import org.jdesktop.jdic.browser.BrowserEngineManager;
import org.jdesktop.jdic.browser.IWebBrowser;
import org.jdesktop.jdic.browser.WebBrowserEvent;
import org.jdesktop.jdic.browser.WebBrowserListener;

import tq.parser.TypeQuickParser;
import tq.utils.ClientBasePanel;
import tq.utils.LessonPartItem;
import tq.utils.TQDebug;
import tq.utils.UnixNames;

/**
 * Shows a lesson page in a native JDIC browser and watches it for an exit trigger, then records
 * the score and moves on to the next lesson part.
 */
public class HTMLPanel extends ClientBasePanel 
{
  ClientPanel Parent;
  private TypeQuickParser Parser; 
 
  /**
   * Static, so only one native browser exists at a time. HaltPanel sets it to null, and the
   * watcher thread treats that as a stop signal.
   */
  static  IWebBrowser webBrowser = null;
  
  private Thread Watcher;
  public static boolean bInUse = false;
  
  public void setURL(URL fp_URL)
  {
	 	 if(webBrowser != null)
	 	 {
	 		 webBrowser.setURL(fp_URL);
	 	 }
  }
 
  public HTMLPanel(ClientPanel fp_Parent, URL fp_URL)
   { // Constructor
	 Parent = fp_Parent;

	 Parent.OS = System.getProperty("os.name").toLowerCase();
	 try
	 {
		 	BrowserEngineManager bem = BrowserEngineManager.instance();

		 	// The engine is chosen from the OS name: IE on Windows, WebKit on Mac OS, and Mozilla
		 	// otherwise.
		 	if(Parent.OS.indexOf("win") >= 0)
			{
				bem.setActiveEngine(BrowserEngineManager.IE);
            }
		 	else if (Parent.OS.indexOf("mac os") >=0)
			{
				bem.setActiveEngine(BrowserEngineManager.WEBKIT);
                TQDebug.TQLogger.severe("Do mac");
			}
            else
            {
            	bem.setActiveEngine(BrowserEngineManager.MOZILLA);
            }

		 	bem.getActiveEngine();

		 	webBrowser = bem.getActiveEngine().getWebBrowser();

		 	webBrowser.addWebBrowserListener(new WebBrowserListener()
			{
				boolean isFirstPage = true;

				public void initializationCompleted(WebBrowserEvent e)
				{
				}
				public void titleChange(WebBrowserEvent e)
				{
				}
				public void statusTextChange(WebBrowserEvent e)
				{
				}

				public void downloadStarted(WebBrowserEvent e)
				{
				}
				public void downloadCompleted(WebBrowserEvent e)
				{
				}
				public void downloadError(WebBrowserEvent e)
				{
				}
				public void downloadProgress(WebBrowserEvent e)
				{
				}
				public void documentCompleted(WebBrowserEvent e)
				{ // Empty for now
				}
				public void windowClose(WebBrowserEvent e)
				{
				}
			});
			// The browser component fills the center of the panel
			this.setLayout(new BorderLayout());
			this.add(webBrowser.asComponent(), BorderLayout.CENTER);
		}
      catch(Exception e)
	 {
		e.printStackTrace();
       	// On failure the panel is left empty and no watcher is started.
       	return;
	}
    
	if(Parent != null)
	{
	  TQDebug.TQLogger.severe("URL:" + fp_URL.getPath());
	  webBrowser.setURL(fp_URL);
	  
	  webBrowser.asComponent().setVisible(true);
	  bInUse = true;
	  
	  if(Watcher != null)
	  {
		  Watcher = null;
	  }

			// Polls the page content once a second. The loop ends when the text contains
			// "TQExitTrigger" at a position greater than 0, or when bInUse has been cleared.
			Watcher = new Thread()
			{ // anonymous thread that polls the page until it contains the exit trigger
				// We must determine when to exit the JDIC browser
				public void run()
				{
					String s;
					IWebBrowser wbPolled;
					do
					{
						try
						{
							// Actually we should wait till we the page has been loaded
							// but this is beyond the JDIC specs.
							// We look every second.
							Thread.sleep(1000); 
						}
						catch (InterruptedException ex)
						{
							// ignored
						}
						// Read once: HaltPanel may clear the static after this check
						wbPolled = webBrowser;
						if(wbPolled == null)
						{
							// The browser has been halted: stop watching
							return;
						}
						// Look what's the page now
						s = wbPolled.getContent();
						// Continue the loop if this is not the exit page
					}
					while (s == null || (s.indexOf("TQExitTrigger")<=0 && bInUse));
					// The score is the text following "TQScore=" up to the next ';'
					int i = s.indexOf("TQScore=");
					// Stays "0" when no score is found.
					String Score = "0"; // Just in case

					if(i > 0)
					{
						int j = s.indexOf(";", i);
						if(j > 0)
						{
							// The 8 skips the characters of "TQScore=". For example, "TQScore=85;"
							// yields "85".
							Score = s.substring(i + 8, j);
						}
						Parent.keyData.sHTMLScore = Score;
						// Now we parse the data in the string
						Parent.keyData.fHTMLScore = Float.parseFloat(Score);
						
						// Only a page that carries a score finishes the lesson: finishedLesson saves
						// the score and starts the next part, or ends the course.
						Parent.finishedLesson();
						if(Parent.lpiCurrentPart == null)
						{
							// The course has ended: give the options and menus back
							Parent.endedLesson();
						}
						return;
					}// Score found

					// This is where we duplicate the nextLesson job
					LessonPartItem lpiNewPart;
					
					String sNextFile = null;

					if(Parent.lpiCurrentPart != null)
					{
						lpiNewPart = Parent.lpiCurrentPart;
						lpiNewPart.nextFile(ClientPanel.ParentForUI, Parent.bDemoMode, LessonPanel.bAutoYes);

						// sNextFile is never assigned after its declaration, so this branch always
						// runs.
						if(sNextFile == null)
						{ 
							// This is a critical point in the processing here!
							// To ensure correctness of this code, grep for 'sNextFile' if you
							// change anything here.
							boolean bNewLesson = false;
							
							// Takes the next part in the current lesson. When there is none, it
							// moves to the first part of the next lesson in the course.
							lpiNewPart = Parent.liCurrentLesson.nextLessonPart(Parent.lpiCurrentPart, Parent.bDemoMode);
							
							if(lpiNewPart == null)
							{
								// No more parts left in Lesson
								Parent.liCurrentLesson = Parent.ciCourse.nextLesson(Parent.liCurrentLesson, Parent.bDemoMode);

								if(Parent.liCurrentLesson != null)
								{
									bNewLesson = true;
									lpiNewPart = (LessonPartItem) Parent.liCurrentLesson.alLessonParts.get(0);
									// The path is built with backslashes and converted by
									// UnixNames.localString for the running OS.
									Parent.sCurrentLessonRoot = UnixNames.localString(ClientPanel.sCodeBase + Parent.currentProduct.sLocation+"\\"+Parent.currentCourse.sLocation + "\\" + Parent.liCurrentLesson.sLocation+"\\");
								}

								if(lpiNewPart != null)
								{
									lpiNewPart.reset();
								}
							}

							if(lpiNewPart != null)
							{
								// We have a new part. (We should have by now, it is not the end of Course!)
								LessonPartItem lpiOldPart = Parent.lpiCurrentPart;

								// We need to load the next lesson part
								Parent.iPartsCompleted = lpiOldPart.iPartID;
								Parent.olPanel.setStartCourse(false);
								Parent.lpiCurrentPart = lpiNewPart;
							}
						}
					}
					// Hide the browser and mark it free
				     
	                bInUse = false;
	                // Runs after the unscored exit (Stop Lesson): the browser is stopped and hidden,
	                // and endedLesson shows the options and gives the menus back.
	                wbPolled.stop();
	                wbPolled.asComponent().setVisible(false);
					Parent.endedLesson();
				} // run()
			}; // Additional thread
			Watcher.start();
	}// End screen not null
}// Constructor


	/**
	 * Setting the static browser to null also makes a running watcher return on its next poll.
	 */
	void HaltPanel()
	{ // Stop and hide the native browser before removing it
	webBrowser.stop();
   	webBrowser.asComponent().setVisible(false);
    this.removeAll();
    webBrowser = null;
	}
}
