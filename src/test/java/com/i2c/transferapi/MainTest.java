/*
 * Runs main with the database URL and login given as system properties. It then expects ACH row
 * 1368 to be completed and card 4000000000000001 to stand at 398.00; the test database must
 * already hold both rows.
 */
package com.i2c.transferapi;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import com.i2c.transferapi.util.DatabaseHandler;

class MainTest {

	@Test
	void mainProcessesAndConfirmsAch1368() throws Exception {
		System.setProperty("db.url", "jdbc:informix-sqli://localhost:5432/cards");
		System.setProperty("db.user", "root");
		System.setProperty("db.password", "DB_PASSWORD");
		TransferAPI.main(new String[0]);
		Connection conn = DatabaseHandler.getConnection();
		assertEquals("C", TestDb.value(conn, "select status_id from transfer_achs where trans_id=1368"));
		assertEquals("398.00", TestDb.value(conn, "select card_balance from card_funds where card_no='4000000000000001'"));
	}
}
