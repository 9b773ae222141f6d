/*
 * Sends TransferMail messages to a GreenMail SMTP server on localhost port 25, started before each
 * test and stopped after it. It checks delivery to every recipient and the error for a bad
 * address.
 */
package com.i2c.transferapi.util;

import static org.junit.jupiter.api.Assertions.*;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class TransferMailTest {
	private GreenMail smtp;

	@BeforeEach
	void start() {
		smtp = new GreenMail(new ServerSetup(25, "localhost", "smtp"));
		smtp.start();
	}

	@AfterEach
	void stop() {
		smtp.stop();
	}

	/**
	 * Fills every field sendMail uses, with the given addresses as TO recipients.
	 */
	private TransferMail mail(String... to) {
		TransferMail mail = new TransferMail();
		mail.setSMTPServer("localhost");
		mail.setFrom(TransferConstants.MAIL_FROM);
		mail.setRecipientsTO(to);
		mail.setSubject("Transfer failed");
		mail.setMessage("Details of the failure");
		return mail;
	}

	@Test
	void sendMailDeliversToEachRecipient() throws Exception {
		mail("admin@bank.test", "ops@bank.test").sendMail();
		MimeMessage[] got = smtp.getReceivedMessages();
		// Two addresses give two delivered copies, each listing both recipients.
		assertEquals(2, got.length);
		assertEquals("Transfer failed", got[0].getSubject());
		assertTrue(GreenMailUtil.getBody(got[0]).contains("Details of the failure"));
		assertEquals(2, got[0].getAllRecipients().length);
	}

	@Test
	void invalidAddressFails() {
		Exception ex = assertThrows(Exception.class, () -> mail("not an address").sendMail());
		// The failure comes back as an exception whose message starts with Error in sending Email.
		assertTrue(ex.getMessage().startsWith("Error in sending Email"));
	}
}
