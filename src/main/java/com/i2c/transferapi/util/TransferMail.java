/*
 * Builds and sends one plain-text email over SMTP from values stored through the setters. Callers
 * set the server, sender, TO list and optionally CC, BCC, subject and body, then call sendMail.
 * sendMail turns each address string into an InternetAddress, puts the body in a multipart and
 * hands the message to Transport. Any failure inside it is logged as a warning and rethrown as a
 * plain Exception whose text carries the cause.
 */
package com.i2c.transferapi.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class TransferMail{
	
	private String from="";
	/**
	 * Must be set before sendMail, because a null array fails on its length read and surfaces as
	 * the wrapped Exception.
	 */
	private String recipientsTO[];
	private String recipientsCC[];
	private String recipientsBCC[];
	private String subject="";
	private String message="";	
	private String fileName[];
	private String smtpServer="";
	private String titleFile = null;

	public TransferMail() {
		message="";
		from="";
		titleFile=null;
	}

	public void sendMail() throws Exception {

		try {
			new CommonUtilities();
			boolean debug = false;

			// Setup mail server
			Properties props = new Properties();
			// Only the host is configured and a null authenticator is passed below, so no login is
			// attempted.
			props.put("mail.smtp.host", smtpServer);

			CommonUtilities.log(TransferConstants.LOG_FINE, "SMTP Server : " + smtpServer);

			// Get a session of its own, so that each mail goes to its own SMTP server
			Session session =Session.getInstance(props, null);
			session.setDebug(debug);

			// Define message
			Message msg = new MimeMessage(session);

			// set the from address
			InternetAddress addressFrom = new InternetAddress(from);
			msg.setFrom(addressFrom);

			CommonUtilities.log(TransferConstants.LOG_FINE, "From Address : " + addressFrom);

			// set the to address
			InternetAddress[] addressTo = new InternetAddress[recipientsTO.length];
			for (int i = 0; i < recipientsTO.length; i++) {
				addressTo[i] = new InternetAddress(recipientsTO[i]);
				CommonUtilities.log(TransferConstants.LOG_FINE, "To addresse# + " + i + " : " + addressTo[i]);
			}

			// CC and BCC are optional, so a null or empty array leaves that header off entirely.
			if (recipientsCC!=null && recipientsCC.length>0) {
				// Set cc address
				InternetAddress[] addressCC = new InternetAddress[recipientsCC.length];
				for (int i = 0; i < recipientsCC.length; i++) {
					addressCC[i] = new InternetAddress(recipientsCC[i]);
					CommonUtilities.log(TransferConstants.LOG_FINE, "CC addresse# + " + i + "  : " + addressCC[i]);
				}
				msg.setRecipients(Message.RecipientType.CC, addressCC);
			}

			if (recipientsBCC!=null && recipientsBCC.length>0) {
				// Set bcc address
				InternetAddress[] addressBCC = new InternetAddress[recipientsBCC.length];
				for (int i = 0; i < recipientsBCC.length; i++) {
					addressBCC[i] = new InternetAddress(recipientsBCC[i]);
					CommonUtilities.log(TransferConstants.LOG_FINE, "BCC addresse# + " + i + "  : " + addressBCC[i]);
				}
				msg.setRecipients(Message.RecipientType.BCC, addressBCC);
			}

			msg.setRecipients(Message.RecipientType.TO, addressTo);

			// set Header
			msg.addHeader("MyHeaderName", "myHeaderValue");

			// set Subject
			msg.setSubject(subject);

			CommonUtilities.log(TransferConstants.LOG_FINE, "Subject : " + subject);

			// set message
			msg.setContent(message, "text/plain");

			CommonUtilities.log(TransferConstants.LOG_FINE, "Message : " + message);

			// The body text becomes the only part of the multipart that is set as the message
			// content.
			Multipart multipart = new MimeMultipart();

			// append message to multipart
			MimeBodyPart messagePart = new MimeBodyPart();
			messagePart.setText(message);
			multipart.addBodyPart(messagePart);

			msg.setContent(multipart);

			// Send message
			Transport.send(msg);
			CommonUtilities.log(TransferConstants.LOG_FINE, "Mail sent");
		} catch (Exception e) {
			CommonUtilities.log(TransferConstants.LOG_WARNING, "Error in Mail class :" + e);
			// The cause survives only as text and is not chained, so callers always receive a
			// generic Exception.
			throw new Exception("Error in sending Email -->" + e);
		}
	}

	public void setFileName(String attch[]) {
		fileName = attch;
	}

	public void setFileTitle(String title) {
		titleFile = title;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setMessage(String msg) {
		message = msg;
	}

	public void setRecipientsBCC(String toBcc[]) {
		recipientsBCC = toBcc;
	}

	public void setRecipientsCC(String toCC[]) {
		recipientsCC = toCC;
	}

	/**
	 * Stores the caller's array reference, so later edits to that array change who sendMail
	 * addresses.
	 */
	public void setRecipientsTO(String to[]) {
		recipientsTO = to;
	}

	public void setSMTPServer(String server) {
		smtpServer = server;
	}

	public void setSubject(String sub) {
		subject = sub;
	}

}
