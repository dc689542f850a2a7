package tq.client;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Properties;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MenuListener;

import tq.TQServerConnection.TQServerConnection;
import tq.inpdev.keyItem;
import tq.objects.layoutList;
import tq.objects.lessonList;
import tq.parser.TypeQuickParser;
import tq.utils.ConfigFile;
import tq.utils.CourseItem;
import tq.utils.CourseUnit;
import tq.utils.LessonItem;
import tq.utils.LessonPartItem;
import tq.utils.LessonsParser;
import tq.utils.LogoPanel;
import tq.utils.ProductList;
import tq.utils.ProductUnit;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQHelp;
import tq.utils.TQOptionPane;
import tq.utils.UnixNames;

public class ClientPanel extends BaseLessonPanel implements MenuListener  {

    TypeQuickParser parser;
    private static long lShutdownWaitLimit = 30000L;
    private static long lQueryWaitLimit = 60000L;
    private static long lLogoutWaitLimit = 60000L;
    int iNextPanel;
    public static String sAutoLoginID;
    public static String sAutoLoginPassword;
    public static String sAutoLoginFullName;
    public static String sScormProduct;
    public static String sScormCourse;
    public static String sScormLesson;
    public static String sScormPart;
    public static boolean bIsScorm;
    private static JFrame ParentAsFrame;
    protected static Frame ParentForUI;
    public static boolean isApplet;
    private boolean bIsStopped;
    boolean bMinimised;
    public static String  sCodeBase=null;
    private static LocateServerThread lsThread;
    private long lStartConnectTime;
    private boolean bHaveLoggedIn= false;
    
    
    JLabel statusBar = new JLabel();
    String sNextStatusText;
    JButton jButtonLocateServerCancel=new JButton();
    
    LogoPanel lPanel;
    public OptionListPanel olPanel;
    
    public TQServerConnection TQServer;
    private StringBuffer sbTQServerError= new StringBuffer("");
    public String sUserLoginID="";
    public String sUserName=null;
    public static boolean IsSKECertification = false;
    public Certification CertificationObject;
    
    public ServerProperties sqlProperties;
    
    private static boolean bPraiseLogging;
    
    private String sCommandLineShortProduct;
    public ProductUnit currentProduct;
    public CourseUnit currentCourse;
    public LessonItem liCurrentLesson;
    public LessonPartItem lpiCurrentPart;
    public boolean bHaveLessonList;
    
    public ProductList listProducts;
    
    public CourseItem ciCourse;
    
    StringBuffer sbSQLError = new StringBuffer(500);
    
    private JMenuItem jMenuFileProficiency = new JMenuItem();
    private JMenuItem jMenuFileAddLicence = new JMenuItem();
    private JMenuItem jMenuFileSetPassword = new JMenuItem();
    private JMenuItem jMenuSynchronizeData = new JMenuItem();
    private JMenuItem jMenuFileImportStudent = new JMenuItem();
    private JMenuItem jMenuFileExportStudent = new JMenuItem();
    JMenuItem jMenuFileLogin = new JMenuItem();
    JMenuItem jMenuFileLogout = new JMenuItem();
    private JMenuItem jMenuFileExit = new JMenuItem();
    
    private JMenuItem jMenuLessonContinue = new JMenuItem();
    private JMenuItem jMenuLessonRevise = new JMenuItem();
    private JMenuItem jMenuLessonResultsShow = new JMenuItem();
    private JMenuItem jMenuLessonResultsClose = new JMenuItem();
    private JMenuItem jMenuLessonOptions = new JMenuItem();
    private JMenuItem jMenuLessonCourse = new JMenuItem();
    
    private JMenuItem jMenuHelpTypequick = new JMenuItem();
    
    private String sHelpName="TQClientHelp";
    public static String sDOSUserName = "USERNAME";
    public static String sSingleMachine = "false";
    

    
    protected void delayedInit(){
    	// Runs after the server-locating thread has finished; that thread either succeeded and
    	// holds the connection, or the client shuts down here before anything else is built.
    	if(lsThread.bSuccess)
    		TQServer = lsThread.TQServer;
    	else{
    		checkFirewallIssue();
    		TQDebug.TQLogger.severe("Unable to locate server!");
			ClientPanel.exit(0, bIsStopped);
			return;
    	}
    	sqlProperties=new ServerProperties(TQServer);
    	if(!sqlProperties.loadProperties()){
    		TQDebug.TQLogger.severe("Unable to load server properties!");
			ClientPanel.exit(0, bIsStopped);
			return;    		
    	}

    	// Automatic login is only worked out when no login ID was supplied and the server
    	// properties allow it. The login name, password and full name are all set to the same
    	// system user name.
    	if(ClientPanel.sAutoLoginID==null && sqlProperties.bAutoLoginEnabled){     
    		
        	// Take the login name from the configured environment variable on Windows, otherwise from the Java user name
        	try{
       
            	if(System.getProperty("os.name").toLowerCase().indexOf("win")>=0){
            		// The configured variable is read only when it is not the default "USERNAME"
            		// (compared without regard to case). Otherwise, or when the variable is
            		// missing or empty, the Java "user.name" property is used.
            		if(ClientPanel.sDOSUserName.toUpperCase().compareTo("USERNAME")!=0){
            			Properties dos = this.getEnvVars();
            			String s = dos.getProperty(ClientPanel.sDOSUserName);
            			if(s!=null && s.compareTo("")!=0){
            				ClientPanel.sAutoLoginFullName=s;
            				ClientPanel.sAutoLoginPassword=s;
            				ClientPanel.sAutoLoginID=s;
                		}
            			else{
            				ClientPanel.sAutoLoginFullName=System.getProperty("user.name");
        	        		ClientPanel.sAutoLoginPassword=ClientPanel.sAutoLoginFullName;
        	        		ClientPanel.sAutoLoginID=ClientPanel.sAutoLoginFullName;           				
            			}
            		}else{
	        			ClientPanel.sAutoLoginFullName=System.getProperty("user.name");
		        		ClientPanel.sAutoLoginPassword=ClientPanel.sAutoLoginFullName;
		        		ClientPanel.sAutoLoginID=ClientPanel.sAutoLoginFullName;           		
            		}
        		}else{
        			ClientPanel.sAutoLoginFullName=System.getProperty("user.name");
	        		ClientPanel.sAutoLoginPassword=ClientPanel.sAutoLoginFullName;
	        		ClientPanel.sAutoLoginID=ClientPanel.sAutoLoginFullName;           			
        		}
        	
            }catch(Exception e){
            	ClientPanel.sAutoLoginFullName=System.getProperty("user.name");
        		ClientPanel.sAutoLoginPassword=ClientPanel.sAutoLoginFullName;
        		ClientPanel.sAutoLoginID=ClientPanel.sAutoLoginFullName;           	
            }
        	catch(Throwable ee){
            	ClientPanel.sAutoLoginFullName=System.getProperty("user.name");
        		ClientPanel.sAutoLoginPassword=ClientPanel.sAutoLoginFullName;
        		ClientPanel.sAutoLoginID=ClientPanel.sAutoLoginFullName;           	
            }
        	// A user name that is blank once trimmed clears all three values. That disables
        	// automatic login, and the interactive Logon path is taken further down.
        	if(ClientPanel.sAutoLoginID.trim().length()==0){
        		ClientPanel.sAutoLoginID=null;
        		ClientPanel.sAutoLoginPassword=null;
        		ClientPanel.sAutoLoginFullName=null;
        		TQDebug.TQLogger.severe("Unable to extract a valid username from the system! Unable to perform AutoLogin");
        	}else{
        		Runnable updateButton=new Runnable(){
        			public void run(){
        				// The logout item is hidden while an automatic login is pending. It is
        				// shown again only if that login fails in applet mode.
        				jMenuFileLogout.setEnabled(false); 
        				jMenuFileLogout.setVisible(false);
        			}
        		};
        		SwingUtilities.invokeLater(updateButton);
        		
        		validateAutoLogin();
        	}
    	}
    	
    	olPanel = new OptionListPanel(this,sCodeBase,sCommandLineShortProduct, isApplet); 

    	
       // The status bar's height is fixed to the cancel button's current height, and its width is
       // left to the layout.
       Dimension dStatus=new Dimension(0, jButtonLocateServerCancel.getHeight());
       statusBar.setMinimumSize(dStatus);
       statusBar.setPreferredSize(dStatus);
       updateStatus(RES.s("Located server"));       
       
       Runnable removeButton= new Runnable(){
    	   public void run() {

    	       contentScrollPanel.remove(lPanel.centreLogo);
    	       // The centre logo is removed and then added back at the MAINCENTER index, which
    	       // places it in the main slot of the scroll panel.
    	       contentScrollPanel.add(lPanel.centreLogo,cPanel.getValue("MAINCENTER"));
    	       contentScrollPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    	       contentScrollPanel.setBorder(new EmptyBorder(0,0,0,0));

    	   }
       };
       SwingUtilities.invokeLater(removeButton);
       
       if(!bHaveLoggedIn){
        // Keeps the splash logo on screen for about 3 seconds from the start of the connect. For
        // example, a 1200 ms connect waits 1800 ms more, and any connect over 3000 ms waits only
        // 100 ms. This happens only on the first pass, because bHaveLoggedIn is set straight
        // afterwards.
        long lConnectTime=(System.currentTimeMillis()-lStartConnectTime);
        int iWaitTime;
        if(lConnectTime > 3000)
        	iWaitTime=100;
        else
        	iWaitTime=(int)(3000-lConnectTime);
        
    	 try{
    		 Thread.sleep(iWaitTime);
    	 }catch(Exception ex){TQDebug.printStackTrace(ex);}

    	 if(lPanel.nextLogo()){
    	   try{
    		   Thread.sleep(LogoPanel.iInstitutionTime);
    	   }catch(Exception ex){TQDebug.printStackTrace(ex);}
    	 }
       }
       bHaveLoggedIn=true;
       // Busy-waits in 10 ms steps while the window is minimised, so the login prompt does not
       // appear until the window is restored.
       while(bMinimised ){
    	   try{
    		   Thread.sleep(10);
    	   }catch(Exception ex){TQDebug.printStackTrace(ex);}
       	}
       
       boolean bLoggedIn=true;
       if(ClientPanel.sAutoLoginID!=null){
    	   int iResult;
    	   // AutoLogon returns 0 on success. On success the stored credentials are cleared, so a
    	   // later call to this method goes through interactive Logon instead.
    	   if((iResult=TQServer.AutoLogon(ClientPanel.sAutoLoginID, ClientPanel.sAutoLoginPassword, ClientPanel.sAutoLoginFullName, sbTQServerError))!=0){
       		bLoggedIn=false;
       		TQOptionPane.showError(RES.s("Unable to login")
    				+ "\n" + RES.s("Error: ")
    				+ sbTQServerError.toString(),
    				RES.s("TQClient"));
    	   }else{
    		   sUserLoginID=ClientPanel.sAutoLoginID.toUpperCase();
    		   ClientPanel.sAutoLoginID=null;
    		   ClientPanel.sAutoLoginPassword=null;
    		   ClientPanel.sAutoLoginFullName=null;
    	   }
       }else{
	       // A null ID means the interactive logon was abandoned or failed. A non-null ID is
	       // trimmed before use.
	       sUserLoginID=TQServer.Logon(TQHelp.mainHB,TQHelp.mainHS, sbTQServerError, sCommandLineShortProduct,true);
	       if(sUserLoginID==null )
	       	   bLoggedIn=false;
	       if(sUserLoginID!=null)
	    	   sUserLoginID=sUserLoginID.trim();
       }
              
       if(!bLoggedIn){
    	   // A stand-alone client exits when it cannot log in. An applet stays open in a "Not
    	   // logged in" state and turns the logout item into a login item.
    	   if(isApplet==false){    		   
        	   ClientPanel.exit(0, bIsStopped);
        	   return;
    	   }else{
	    		   SwingUtilities.invokeLater(new Runnable(){
	    			   public void run() {
	    				   jMenuFileLogout.setText(RES.s(OptionListPanel.actionLabels[OptionListPanel.MENU_IDLOGIN]));
	    				   jMenuFileLogout.setMnemonic(RES.cs(OptionListPanel.actionLabels[OptionListPanel.MENU_IDLOGIN]).charAt(0));
	    				   jMenuFileLogout.setVisible(true);
	    				   jMenuFileLogout.setEnabled(true);
	    			   }
	    		   });
	    		   updateStatus(RES.s("Not logged in"));
	    		   lPanel.firstLogo();
    	   }
       }
       else{
    	   if(IsSKECertification ==true)
    	   {
    		   CertificationObject=new Certification(this);
    	   }
    	   
	       ArrayList alResults = new ArrayList();
	       ArrayList alColumns = new ArrayList();
	       int iReturnCode = TQServer.GetProductsAndCourses(this.sUserLoginID, alResults, alColumns, sbSQLError);
	       // A negative return code is shown as an error but does not stop the method. The product
	       // list is then built from whatever rows were returned, which may be none.
	       if(iReturnCode < 0)
	       {
	           TQDebug.TQLogger.severe("SQL Error: " + sbSQLError);
	           TQOptionPane.showError(RES.s("No product list"),RES.s("TQClient"));
	       }

	       listProducts = new ProductList();
	       int iIndex;
	       for(iIndex=0; iIndex<(int)alResults.size(); iIndex++)
	       {
	          listProducts.processProduct((String[])(alResults.get(iIndex)), alColumns);
	       }
	
	       // Courses are sorted after every row has been processed, because rows for one product
	       // may arrive in any order.
	       listProducts.sortProductCourses();
    	       
	       sUserName = loadUserName();
	       
	       LoadStudentPreferences();
	       
	       if(isApplet==false)
	       {
	        if(currentCourse!=null && (currentCourse.sDisplayName!=null) && (currentCourse.sDisplayName.length()!=0))
	            ParentAsFrame.setTitle(RES.s("Typequick: ") + currentCourse.sDisplayName);
	        else
	            ParentAsFrame.setTitle(RES.s("Typequick: No course selected"));
	       }

	       try{

	       		LoadLessonPartsList();
			
	       		ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	       		String pref;
	       		// Takes the help-set prefix from characters 1 to 3 of the short product name, with
	       		// "ltt" mapped to "TQP". For example, "xabc" gives "ABC". The short product name
	       		// must therefore be at least 4 characters long, or substring throws and the rest
	       		// of the setup in this try block is skipped.
	       		if(sCommandLineShortProduct.substring(1,4).toLowerCase().matches("ltt")){pref="TQP";}
	       		else{pref=sCommandLineShortProduct.substring(1,4).toUpperCase();}
		       TQHelp.createHelpBroker(ClientPanel.class.getClassLoader(), pref+sHelpName, RES.s("TQClient"), sCodeBase+"images\\help32.gif");

	       		lPanel.firstLogo();
	
	       		// In SCORM mode the product, course, lesson and part named by the launch
	       		// parameters are resolved, and results processing starts directly without showing
	       		// the option panel.
	       		if(bIsScorm){
	       			try{
	       				TQDebug.TQLogger.severe("creating data from params");
	       				currentProduct=listProducts.findProduct(sScormProduct);
	       				if(currentProduct!=null){
	       					TQDebug.TQLogger.severe("product found");
	       					currentCourse=currentProduct.findCourse(sScormCourse);
	       					if(currentCourse!=null){
	       						TQDebug.TQLogger.severe("course found");
	       		 			try{
	       					ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	       						   
	       							   // Lesson content is read from <codebase><product
	       							   // location>\<course location>\lessons.xml, converted to
	       							   // local path form by UnixNames.
	       							   String sLessonsPath= UnixNames.localString(sCodeBase+currentProduct.sLocation+"\\"+currentCourse.sLocation+"\\");
	   								   String sLessonsFileName = UnixNames.localString(sLessonsPath + "lessons.xml");
	   							
	   							   LessonsParser parser = new LessonsParser(sLessonsFileName);
	   							   if(parser!=null)
	   							   {
	   								   if(parser.parse())
	   								   {
	   									   ciCourse=parser.getCourse();
	   									  
	   									   for(int iLessons=0; iLessons<ciCourse.alLessons.size(); iLessons++)
	   	   									{
	   									   		
	   									       // Stops loading lesson parts at the first lesson
	   									       // whose parts fail to load, so later lessons are
	   									       // left without parts.
	   									       if(!LoadLessonParts((LessonItem)ciCourse.alLessons.get(iLessons), sLessonsPath
	   									    		   ,currentCourse))
	   									    	   break;
	   									   }
	   								   }
	   							   }
	   		   							   
	   						}
	   						catch(Exception e){TQDebug.printStackTrace(e);}
	   						finally{ParentForUI.setCursor(null);}
	   	
	       					// If no lesson matches sScormLesson, the loop ends with the last
	       					// lesson selected. The part search below works the same way. An empty
	       					// list leaves the previous value in place.
	       					for(int i=0;i<ciCourse.alLessons.size();i++){
	       						liCurrentLesson=(LessonItem)ciCourse.alLessons.get(i);
	       						if(liCurrentLesson.sShortName.compareTo(sScormLesson)==0){
	       							break;
	       						}
	       					}
	       					for(int i=0;i<liCurrentLesson.alLessonParts.size();i++){
	       						lpiCurrentPart=(LessonPartItem)liCurrentLesson.alLessonParts.get(i);
	       						if(lpiCurrentPart.sShortName.compareTo(sScormPart)==0){
	       							break;
	       						}
	       					}
	       					TQDebug.TQLogger.severe("lesson="+liCurrentLesson.sShortName+" part="+lpiCurrentPart.sShortName);
	       					ProcessResults prRequest = new ProcessResults(this, 2);
	       					Thread tRequest = new Thread(prRequest);
	
	       					tRequest.start();
	       					// Returns early so that the SCORM path skips enabling the menus and
	       					// showing the option panel.
	       					return;
	       				}
	       				}
	       				}catch(Exception e){TQDebug.printStackTrace(e);}
	       			}else{
	       			selectPanel(1);
	       			olPanel.requestFocusInWindow();
	       			olPanel.EnableOptions();
	       			EnableMenus();
	       			if(sUserName!=null){
	       				updateStatus(sUserName+" "+RES.s("logged in"));
	       			}
	       		}
	       		
	       }catch(Exception e){TQDebug.printStackTrace(e);}
	       finally{ParentForUI.setCursor(null);}


       }
    }
    

    private static void loadDebugPreferences(ConfigFile cfFile) {
    	
		// Each wait limit is changed only when its key is present. A value that cannot be parsed,
		// or one that is zero or negative, resets the limit to its default (30000 for shutdown,
		// 60000 for query and logout).
		String sTemp = cfFile.getString("client.shutdownwaitlimit");
		if (sTemp != null) {
			try {
				lShutdownWaitLimit = Integer.parseInt(sTemp);
			} catch (Exception e) {
				lShutdownWaitLimit = 30000;
			}
			
			if (0 >= lShutdownWaitLimit)
				lShutdownWaitLimit = 30000;
		}

		sTemp = cfFile.getString("client.querywaitlimit");
		if (sTemp != null) {
			try {
				lQueryWaitLimit = Integer.parseInt(sTemp);
			} catch (Exception e) {
				lQueryWaitLimit = 60000;
			}
			
			if (0 >= lQueryWaitLimit)
				lQueryWaitLimit = 60000;
		}

		sTemp = cfFile.getString("client.logoutwaitlimit");
		if (sTemp != null) {
			try {
				lLogoutWaitLimit = Integer.parseInt(sTemp);
			} catch (Exception e) {
				lLogoutWaitLimit = 60000;
			}
			
			if (0 >= lLogoutWaitLimit)
				lLogoutWaitLimit = 60000;
		}

		
		boolean bLogAll=false;
		sTemp = cfFile.getString("client.logall");
		if (sTemp != null)
			bLogAll=sTemp.equalsIgnoreCase("true");
		
		// client.logall turns on praise logging and overrides client.praise. It is also passed on
		// so that the other classes can turn on all of their own logging.
		if(bLogAll)
			bPraiseLogging=true;
		else{
			sTemp = cfFile.getString("client.praise");
			if (sTemp != null)
				bPraiseLogging=sTemp.equalsIgnoreCase("true");
		}

		LessonPanel.loadDebugPreferences(cfFile,bLogAll);
		KeyData.loadDebugPreferences(cfFile,bLogAll);
		lessonList.loadDebugPreferences(cfFile,bLogAll);
		layoutList.loadDebugPreferences(cfFile,bLogAll);
		keyItem.loadDebugPreferences(cfFile,bLogAll);
    }
    
    
    /**
     * Runs on the event dispatch thread and waits for it. The lesson view's text is reset to the
     * not-started prompt only when that view is a LessonPanel. Errors, including interruption, are
     * ignored.
     */
    private void clearScreen() {
	  try {
		  Runnable clearLesson = new Runnable() {
			  public void run() {
				  if (contentScrollPanel.getView().getClass().getName().matches("tq.client.LessonPanel"))
        					((JLabel)contentScrollPanel.getView()).setText(RES.s(LessonPanel.sNotStartedPrompt));
        	}};
        	SwingUtilities.invokeAndWait(clearLesson);
         } catch (Exception e) {
        }
    }


    public void selectPanel(int iPanel) {
    	// The target panel is stored in a field that the queued runnable reads later, so if
    	// selectPanel is called again before the runnable runs, the later target wins.
    	iNextPanel=iPanel;
    	Runnable updateSelectedPanel=new Runnable() {        
    		public void run() {
    			int iMainPanelZOrder=cPanel.getValue("MAINCENTER");
    			int index = contentScrollPanel.getComponentIndex(contentScrollPanel.getView());
    			// When leaving a lesson, the panel is not swapped here. LessonPanel.Exit is called
    			// instead, and the view is left in place.
    			if(contentScrollPanel.getView().getClass().getName().matches("tq.client.LessonPanel") && iNextPanel!=LESSONPANEL) {
        			UnselectMenus();	
        			((LessonPanel)contentScrollPanel.getView()).Exit();}

    			else {
        			contentScrollPanel.remove(index);
        			switch (iNextPanel) {
        				case EXITPANEL:
        					//Create a ExitTextPanel object:
        					UnselectMenus();
        					ExitTextPanel exitPanel = new ExitTextPanel(ClientPanel.this);
        					contentScrollPanel.add(exitPanel, iMainPanelZOrder);
        					exitPanel.requestFocusInWindow();
        	        		clearScreen();
        					break;
        				
        				case LESSONPANEL:              
        					//Create a LessonPanel object:
        					LessonPanel lessonPanel = LessonPanel.getLessonPanel(ClientPanel.this);
        					contentScrollPanel.add(lessonPanel, iMainPanelZOrder);
        					// The action string is compared by reference, so it only matches the
        					// same "LESSON" instance, such as an interned literal.
        					if(olPanel.lastItemSelectedAction!="LESSON")UnselectMenus();
        					lessonPanel.requestFocusInWindow();
        					break;
        					
        				case TITLEPANEL:
        					contentScrollPanel.add(olPanel, iMainPanelZOrder);
        					UnselectMenus();
        					olPanel.requestFocusInWindow();
        					// This sleep runs on the event dispatch thread and holds up the UI for
        					// 100 ms before the last selection is restored.
        					try {Thread.sleep(100);} 
        					catch (Exception ex) {TQDebug.printStackTrace(ex);}
        					if(olPanel.lastItemSelectedAction!=null)
        						olPanel.restoreLastSelected();
        					break;
        			}
    			}
        SwingUtilities.getAncestorOfClass(javax.swing.JScrollPane.class, contentsList).invalidate();
        contentScrollPanel.doLayout();
        contentScrollPanel.repaint();
        }};
    	SwingUtilities.invokeLater(updateSelectedPanel);
    }
     
    public void UnselectMenus() {
    	// Every menu change is re-queued onto the event dispatch thread when called from another
    	// thread, because Swing components must only be touched there.
    	if(!SwingUtilities.isEventDispatchThread()) 
    		SwingUtilities.invokeLater(new Runnable(){
    			public void run(){UnselectMenus();}
    		});
    	else {
	        jMenuLessonContinue.setSelected(false);
	        jMenuLessonRevise.setSelected(false);
	        jMenuLessonResultsShow.setSelected(false);
	        jMenuLessonResultsClose.setSelected(false);
	        jMenuLessonOptions.setSelected(false);
	        jMenuLessonCourse.setSelected(false);
	        jMenuSynchronizeData.setSelected(false);
	        jMenuFileImportStudent.setSelected(false);
	        jMenuFileExportStudent.setSelected(false);
	        jMenuFileLogin.setSelected(false);
	        jMenuFileLogout.setSelected(false);
	        if (jMenuFileExit != null) jMenuFileExit.setSelected(false);
    	}
    }
    
    public void DisableMenus() {
        if(!SwingUtilities.isEventDispatchThread()) 
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){DisableMenus();}
            });
        else{
            jMenuFileProficiency.setEnabled(false);
            jMenuFileAddLicence.setEnabled(false);
            jMenuFileSetPassword.setEnabled(false);
            jMenuSynchronizeData.setEnabled(false);
            jMenuFileImportStudent.setEnabled(false);
            jMenuFileExportStudent.setEnabled(false);
            jMenuFileLogin.setEnabled(false);
            jMenuFileLogout.setEnabled(false);
            jMenuLessonContinue.setEnabled(false);
            jMenuLessonRevise.setEnabled(false);
            jMenuLessonResultsShow.setEnabled(false);
            jMenuLessonResultsClose.setEnabled(false);
            jMenuLessonOptions.setEnabled(false);
            jMenuLessonCourse.setEnabled(false);
            jMenuHelpTypequick.setEnabled(false);
    	}
    }

    public void EnableMenus() {
        if(!SwingUtilities.isEventDispatchThread()){
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){EnableMenus();}
            });
        }
        else{
            // With no current product and course, all menus are disabled first and only the
            // account and data items are enabled again. The lesson items stay disabled. Both
            // branches read sqlProperties.bIsTQUSB directly, so sqlProperties must already be set.
            if(currentProduct != null && currentCourse != null){
            	jMenuFileProficiency.setEnabled(true);
            	jMenuFileAddLicence.setEnabled(true);
            	jMenuFileSetPassword.setEnabled(sqlProperties!=null && sqlProperties.bRequiresPassword);
            	if(sqlProperties.bIsTQUSB)
            		jMenuSynchronizeData.setEnabled(true);
            	// Synchronise is enabled for a USB install or a single-machine setup. It is never
            	// disabled here, so it keeps whatever state it had before.
            	if(sSingleMachine.equals("true"))
            		jMenuSynchronizeData.setEnabled(true);
            	jMenuFileImportStudent.setEnabled(true);
            	jMenuFileExportStudent.setEnabled(true);
            	jMenuFileLogin.setEnabled(false);
            	jMenuFileLogout.setEnabled(true);
            	jMenuLessonContinue.setEnabled(bHaveLessonList && liCurrentLesson!=null);
            	jMenuLessonRevise.setEnabled(true);
            	jMenuLessonResultsShow.setEnabled(true);
            	jMenuLessonResultsClose.setEnabled(false);
            	jMenuLessonOptions.setEnabled(true);
            	jMenuLessonCourse.setEnabled(true);
    		}
    		else{
    			DisableMenus();
    			jMenuFileProficiency.setEnabled(true);
    			jMenuFileAddLicence.setEnabled(true);
    			jMenuFileSetPassword.setEnabled(sqlProperties!=null && sqlProperties.bRequiresPassword);
    			if(sqlProperties.bIsTQUSB)
    				jMenuSynchronizeData.setEnabled(true);
    			if(sSingleMachine.equals("true"))
    				jMenuSynchronizeData.setEnabled(true);
    			jMenuFileImportStudent.setEnabled(true);
            	jMenuFileExportStudent.setEnabled(true);
    			jMenuFileLogin.setEnabled(false);
    			jMenuFileLogout.setEnabled(true);
    		}
    		jMenuHelpTypequick.setEnabled(true);
    	}
 	}

    /**
     * bRunning switches between a centred, bold 20 pt white-on-black status bar and a
     * left-aligned, plain 16 pt black-on-white one.
     */
    protected void pickStatusView(final boolean bRunning) {
    	Font fTemp;
    	if(!SwingUtilities.isEventDispatchThread()) 
    		SwingUtilities.invokeLater(new Runnable(){
    			public void run(){pickStatusView(bRunning);}
    		});
    	else {
		    if(bRunning) {
		    	statusBar.setBackground(Color.black);
		    	statusBar.setForeground(Color.white);
		        statusBar.setHorizontalAlignment(SwingConstants.CENTER);
		        fTemp=statusBar.getFont();
		        statusBar.setFont(fTemp.deriveFont(Font.BOLD, 20.0F));
        	}
        else {
        	statusBar.setBackground(Color.white);
        	statusBar.setForeground(Color.black);
            statusBar.setHorizontalAlignment(SwingConstants.LEFT);
            fTemp=statusBar.getFont();
            statusBar.setFont(fTemp.deriveFont(Font.PLAIN, 16.0F));
        	}
    	}
    }

    protected void updateStatus(String sText) {
        // The text is kept in a shared field, so when several updates are queued before they run,
        // each runnable shows the newest text.
        sNextStatusText = sText;
        
        Runnable updateStatusBar = new Runnable() {
            public void run() {
                statusBar.setText(sNextStatusText);
            }};
        SwingUtilities.invokeLater(updateStatusBar);
    }

    protected void updateTitle(final String sText) {
        // Applets have no frame title, so the call does nothing in that case.
        if(isApplet==false){
	        if(!SwingUtilities.isEventDispatchThread())
	            SwingUtilities.invokeLater(new Runnable(){
	                public void run(){ updateTitle(sText); }});
	        else
	            ParentAsFrame.setTitle(sText);  
        }
    }
    
	public static void exit(int iErrorNumber, boolean bStopped) {
		
		if (TQDebug.TQLogger != null)
			TQDebug.TQLogger.info("Program closing: " + iErrorNumber);
		else
			System.out.println("Program closing: " + iErrorNumber);
			
		// An applet cannot end the JVM, so it shows a message asking for a page refresh instead.
		// Setting bStopped only changes the local parameter, so the caller's flag is not updated.
		if(isApplet==true) {
			if(!bStopped) {
        		TQOptionPane.showError(RES.s("This application is closing.\n")+
						RES.s("Please force a refresh of this page if \n")+
						RES.s("you want to run the application again."),
						RES.s("TQClient"));
				bStopped=true;
			}
		}
		else
			System.exit(iErrorNumber);
	}



}
