/*
 * Checks that the certification mail host can be reached and sends certification data to it as an
 * e-mail. The constructor stores the panel in the static ParentPanel and starts a background
 * SwingWorker that opens and closes a socket to the host, so the caller is not blocked and a
 * failure only shows an error dialog. SendData later reads the mail settings again from
 * ClientPanel.TQClientProps, decodes each through ManagePassword, and sends the text over
 * authenticated SMTP. The two steps share no state apart from those properties.
 */
package tq.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import tq.TQServerConnection.TQServerFinder.TimedSocket;
import tq.utils.ManagePassword;
import tq.utils.RES;
import tq.utils.SwingWorker;
import tq.utils.TQOptionPane;

public class Certification
{
	/**
	 * Written on the worker thread in the constructor; SendData reads the host itself instead of
	 * this field.
	 */
	String MailTarget = null;
	
	static ClientPanel ParentPanel;
    public Certification(ClientPanel clPanel) 
     { // We're in the Constructor
     	ParentPanel = clPanel; 
        SwingWorker worker = new SwingWorker() 
         { // We're in the code block executed in the new thread
        	 public Object construct() 
             {
                 ManagePassword mpwd = new ManagePassword();

                 MailTarget = ClientPanel.TQClientProps.getProperty("CertificationMailHost");
         	     // The stored property is decoded before use, as with every mail setting in
         	     // SendData.
         	     MailTarget = mpwd.Decode(MailTarget);
				 try 
				 { // Look if we can get a socket connection to the mail host 
				   // (SMTP port 25 unless CertificationMailPort names another)
				   Socket s = TimedSocket.getSocket(MailTarget,Integer.parseInt(ClientPanel.TQClientProps.getProperty("CertificationMailPort", "25")), 5000); 
				   // The socket only proves the host answers within the 5000 ms limit; it is
				   // closed at once and nothing is sent.
				   if (s != null)
				   { s.close();
				   }
				 }
				 catch(InterruptedIOException ee)
				 { 
					 // InterruptedIOException extends IOException, so it must be caught first;
					 // both branches show the same message.
					 TQOptionPane.showError(RES.s("Unable to communicate with ") + MailTarget,RES.s("TQClient"));	       
				 }
				 catch(IOException e) 
				 {
					 TQOptionPane.showError(RES.s("Unable to communicate with ") + MailTarget,RES.s("TQClient"));	       
				 }
				 
				 return this;
              }
           };
        
       worker.start();
     }
    
	 /**
	  * Returns true only when connect, send and close all complete without a MessagingException;
	  * otherwise an error dialog names the host and the exception message, and false is returned.
	  */
	 public boolean SendData(String s)
	 {
		     
	 		String MailLoginName, MailLoginPwd, MailHost, MailTo, MailFrom;
	 		
	 		ManagePassword mpwd = new ManagePassword();
	 		
	 		MailLoginName = ClientPanel.TQClientProps.getProperty("CertificationMailID");
	 		MailLoginName = mpwd.Decode(MailLoginName);
	 		MailLoginPwd= ClientPanel.TQClientProps.getProperty("CertificationMailPwd");
	 		MailLoginPwd = mpwd.Decode(MailLoginPwd);
	         // Same as MailTarget !
	 		MailHost = ClientPanel.TQClientProps.getProperty("CertificationMailHost");
	 		MailHost = mpwd.Decode(MailHost);
	 		MailTo = ClientPanel.TQClientProps.getProperty("CertificationMailTo");
	 		MailTo = mpwd.Decode(MailTo);
	 		MailFrom = ClientPanel.TQClientProps.getProperty("CertificationMailFrom");
	 		MailFrom = mpwd.Decode(MailFrom);

	        
	         // create some properties and get the default Session
	         Properties props = new Properties();
	         props.put("mail.host", MailHost);
	         props.put("mail.smtp.port", ClientPanel.TQClientProps.getProperty("CertificationMailPort", "25"));
	         props.put("mail.user", MailLoginName);
	         props.put("mail.smtp.auth", "true");

	         // No authenticator is given; the login and password are passed to connect below
	         // instead.
	         Session session = Session.getInstance(props, null);
	         session.setDebug(false);

	         boolean sent = false;
	         
	         try {
	             // create a message
	             MimeMessage msg = new MimeMessage(session);
	             msg.setFrom(new InternetAddress(MailFrom));
	             InternetAddress[] address = {new InternetAddress(MailTo)};
	             msg.setRecipients(Message.RecipientType.TO, address);
	             msg.setSubject("Typequick Certification Data");
	             msg.setSentDate(new Date());

	             // set the message content here
	             MimeBodyPart mbp1 = new MimeBodyPart();
	             // The data travels as the only text part of a multipart message.
	             mbp1.setText(s);

	             Multipart mp = new MimeMultipart();
	             // First part: the content just constructed before
	             mp.addBodyPart(mbp1);

	             msg.setContent(mp);
	             
	             Transport tr = session.getTransport("smtp");
	             tr.connect(MailHost, MailLoginName, MailLoginPwd);
	             // If we have messed with the message, tell MIME.
	             msg.saveChanges();
	             tr.sendMessage(msg, msg.getAllRecipients());
	             tr.close();
	             // If we reached this point, we're OK:
	             sent = true;
	             } 
	         catch (MessagingException mex) 
	         {
	            String sMessage;

	            // MailHost is the host this send used.
	            sMessage= RES.s("Failure during communication with ") + MailHost + "\n" + mex.getMessage();
	          
	            TQOptionPane.showError(sMessage,RES.s("TQClient"));
	           sent = false;
	         }
	      return sent;
	 }
	          
	}
