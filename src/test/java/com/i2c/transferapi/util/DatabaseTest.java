/*
 * Tests DatabaseHandler's connection pool and CommonUtilities' database reads and alert mail,
 * using the test database and a GreenMail SMTP server on localhost port 25.
 */
package com.i2c.transferapi.util;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.i2c.transferapi.TestDb;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class DatabaseTest {

	@Test
	void poolLendsFreesAndDestroysConnections() throws Exception {
		Connection lent = TestDb.connect();
		DatabaseHandler.returnConnection(lent);
		// A returned connection is the next one lent from the default pool.
		assertSame(lent, DatabaseHandler.getConnection());
		// The pool named test lends a different connection.
		Connection other = DatabaseHandler.getConnection("test");
		assertNotSame(lent, other);
		DatabaseHandler.checkConnection(lent);
		DatabaseHandler.returnConnection(other, "test");
		new DatabaseHandler().destroy();
		// After destroy, the lent connection fails checkConnection with Invalid Connection.
		SQLException ex = assertThrows(SQLException.class, () -> DatabaseHandler.checkConnection(lent));
		assertEquals("Invalid Connection", ex.getMessage());
	}

	@Test
	void systemVariablesAndAlertEmail() throws Exception {
		Connection conn = TestDb.connect();
		assertEquals("MCP", CommonUtilities.getInstanceName(conn));
		assertEquals("localhost", CommonUtilities.getValue("select smtp_server from system_variables", conn));
		// A query with no rows gives the empty string.
		assertEquals("", CommonUtilities.getValue("select smtp_server from system_variables where 1=0", conn));
		GreenMail smtp = new GreenMail(new ServerSetup(25, "localhost", "smtp"));
		smtp.start();
		try {
			CommonUtilities.sendEmail(conn, new Exception("switch down"));
			MimeMessage[] got = smtp.getReceivedMessages();
			// GreenMail keeps one copy per recipient, so two messages mean the alert went to two
			// addresses.
			assertEquals(2, got.length);
			assertEquals(TransferConstants.MAIL_SUBJECT, got[0].getSubject());
			String body = GreenMailUtil.getBody(got[0]);
			// The body carries the instance name read above and the exception's message.
			assertTrue(body.contains("Instance Name: MCP") && body.contains("switch down"));
		} finally {
			smtp.stop();
		}
		DatabaseHandler.returnConnection(conn);
	}
}
